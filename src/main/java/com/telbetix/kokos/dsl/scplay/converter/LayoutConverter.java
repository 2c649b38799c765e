/*
 * Builds a TelbetixLayout from the lines of a layout script. '::Fmt' lines start a new layout
 * node, '::Sez' lines add sections nested by id prefix, and '::Fld' lines add fields to the most
 * recent section. The arguments behind each section and field are recorded in a LayoutContext that
 * persists across calls on the same converter. With no '::Fmt' line the single layout is returned;
 * otherwise the nodes are merged.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.DataStructureUtil;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LayoutConverter {

	private static final String SECTION_STMT = "::Sez";
	private static final String FIELD_STMT = "::Fld";
	private static final String FORMAT_STMT = "::Fmt";

	private final LayoutContext context = new LayoutContext();
	
	public TelbetixLayout parseLayout(List<String> lines, Fun fun) throws Exception {

		TelbetixLayout lay = new TelbetixLayout();
		String lastSectionId = null;
		List<LayoutNode> layoutList = new ArrayList<>();
		
		for (String line : lines) {

			line = line.trim();

			if (line.startsWith(FORMAT_STMT)) {
				// Later sections and fields attach to this fresh layout. The previous layout
				// survives only through its node in layoutList.
				lay = new TelbetixLayout();
				LayoutNode node = new LayoutNode();
				Map<String, String> layoutAttributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(5));

				node.setLayout(lay);

				layoutAttributes.forEach((key, value) -> {
					switch (key.toLowerCase()) {
						case "nam" -> node.setName(value);
						case "txt" -> node.setTitle(value);
						case "tabicon" -> node.setIcon(value);
					}
				});

				layoutList.add(node);
			}

			if (line.startsWith(SECTION_STMT)) {
				
				SectionConverter sectionConverter = new SectionConverter();
				
				TelbetixLayoutSection section = sectionConverter.parseSection(line);
				
				context.getSectionContextMap().put(section.getId(), new LayoutSectionContext(sectionConverter.getSectionArgs()));
				
				lastSectionId = section.getId();

				boolean horizontal = false;

				try {
					// The last character of the id sets the orientation of its container: a digit
					// gives vertical and anything else horizontal. So 'A1' makes section A
					// vertical and 'AB' makes it horizontal, and the most recent sibling decides.
					Integer.parseInt(String.valueOf(section.getId().charAt(section.getId().length() - 1)));
				} catch (NumberFormatException e) {
					horizontal = true;
				}

				// A one-character id is a top-level section of the current layout. A longer id is
				// a child of the id without its last character.
				if (section.getId().length() == 1) {
					lay.setHorizontal(horizontal);
					lay.getSections().add(section);
				} else {

					// It gets the parent id of a sub-section id
					String parentId = lastSectionId.substring(0, lastSectionId.length() - 1);
					TelbetixLayoutSection parentSection = getSectionById(lay.getSections(), parentId);
					parentSection.setHorizontal(horizontal);
					parentSection.getSections().add(section);
				}

				continue;
			}

			if (line.startsWith(FIELD_STMT)) {
				
				FieldConverter fieldConverter = new FieldConverter();
				
				TelbetixLayoutField field = fieldConverter.parseField(line);
				
				// This requires a section line earlier in the script. A field id repeated within
				// one section replaces the arguments stored before.
				context.getSectionContextMap().get(lastSectionId).getCellConverterArgsMap().put(field.getId(), fieldConverter.getCellArgs());
				context.getSectionContextMap().get(lastSectionId).getFieldConverterArgsMap().put(field.getId(),fieldConverter.getLayoutFieldArgs());
				

				getSectionById(lay.getSections(), lastSectionId).getContent().add(field);

				continue;
			}

		}
		
		if (layoutList.isEmpty()) {
			return lay;
		}

		return DataStructureUtil.mergeLayouts(layoutList);
	}

	/**
	 * Descends into the first child whose id is a prefix of the target, so 'AB1' is found via 'A'
	 * and then 'AB'. It never tries the other siblings, and it throws when no child at some level
	 * matches.
	 */
	private static TelbetixLayoutSection getSectionById(List<TelbetixLayoutSection> sections, String sectionId) throws Exception {
		for (TelbetixLayoutSection child : sections) {
			if (sectionId.startsWith(child.getId())) {
				if (child.getId().equals(sectionId)) {
					return child;
				} else {
					return getSectionById(child.getSections(), sectionId);
				}
			}
		}
		throw new Exception(sectionId + " not found");
	}

	public LayoutContext getLayoutContext() {
		return context;
	}
}
