/*
 * Turns one '::Sez' line into a TelbetixLayoutSection, taking 'pos' as the section id and the
 * other recognised attributes as section arguments. The filled arguments stay available through
 * getSectionArgs for LayoutConverter's section context.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverterArgs;

import java.util.Map;

public class SectionConverter {

	private String id;

	private final LegacyTelbetixLayoutSectionConverterArgs sectionArgs;

	public SectionConverter() {
		this.sectionArgs = new LegacyTelbetixLayoutSectionConverterArgs();
	}

	public TelbetixLayoutSection parseSection(String line) throws Exception {
		// Drops the five-character '::Sez' prefix. Keys compare case-insensitively and unknown
		// ones are ignored; without 'pos', the id passed on stays null.
		String lineParams = line.substring(5);

		Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(lineParams);

		attributes.forEach((key, value) -> {
			switch (key.toLowerCase()) {
			case "pos" -> id = value;
			case "dim" -> sectionArgs.setDim(value);
			case "sty" -> sectionArgs.setSty(value);
			case "columns" -> sectionArgs.setColumns(value);
			case "col" -> sectionArgs.setCol(value);
			case "row" -> sectionArgs.setRow(value);
			case "wid" -> sectionArgs.setWid(value);
			case "hei" -> sectionArgs.setHei(value);
			default -> {
			}
			}
		});

		return LegacyTelbetixLayoutSectionConverter.convert(id, sectionArgs);
	}

	public LegacyTelbetixLayoutSectionConverterArgs getSectionArgs() {
		return sectionArgs;
	}
}
