/*
 * Lists the entities of one type through an EntityManager for two service functions. ELK.COM
 * returns a code and description per entity, optionally narrowed by a K value matched with
 * "contains" against the ID and description attributes. The default function returns every defined
 * attribute, with filter, order-by and projection arguments parsed from INPUT. Both parse
 * bracketed key-value arguments into a case-insensitive map and open the EntityManager in
 * try-with-resources. Both write columns plus rows, or tree nodes when the component is TRE, stop
 * at rows-per-page (default 3000) and warn when that cap is reached.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.program.Bua3K04G;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@DocsService(name = "KS_202_01E")
public class KS_202_01E extends KokosService {
	/*
	 * Column properties related to entity ID and description
	 */
	public static final String ID_COLUMN_NAME = "ID_LI";
	public static final String DESCR_COLUMN_NAME = "ID_DE";
	/*
	 * Default attributes for attributes with type "Acp" or "Cmb"
	 */
	public static final Map<String, Object> DFT_ACP_EXT = new HashMap<>();
	/**
	 * Both maps are filled once in the static block and the same instance is attached to every
	 * matching cell, so a change to them affects all later cells.
	 */
	public static final Map<String, Object> DFT_CMB_EXT = new HashMap<>();

	/*
	 * Default values
	 */
	public static final int DFT_ROWS_PER_PAGE = 3000;

	/*
	 * Service parameter names
	 */
	public static final String NK01_ARGUMENT = "Nk01";
	/**
	 * Argument keys are looked up in a case-insensitive TreeMap, so "filter", "Filter" or "FILTER"
	 * all match.
	 */
	public static final String FILTER_FUN_ARGUMENT = "Filter";
	public static final String ORDER_BY_FUN_ARGUMENT = "Order_By";
	public static final String LEGACY_PROJECTION_FUN_ARGUMENT = "Ele";
	public static final String PROJECTION_FUN_ARGUMENT = "TelbetixOav";
	public static final String OAV_CODE_AS_DESC_ARGUMENT = "OavCodeAsDesc";
	/**
	 * Read by both functions and parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException before any output is written.
	 */
	public static final String ROWS_PER_PAGE_ARGUMENT = "RPa";
	public static final String K_ARGUMENT = "K";

	static {
		// Any exception while filling the maps is rethrown unchecked, which makes class
		// initialization fail instead of leaving half-filled defaults.
		try {
			DFT_ACP_EXT.put(TelbetixDataCellShapeSettingsKeys.MINIMUM_CHARS.getAttributeName(), 0);
			DFT_ACP_EXT.put(TelbetixDataCellShapeSettingsKeys.DISPLAY_MODE.getAttributeName(),
					"DescOnly");

			DFT_CMB_EXT.put(TelbetixDataCellShapeSettingsKeys.DISPLAY_MODE.getAttributeName(),
					"DescOnly");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@DocsServiceMethod(
			component = "EXB",
			function = "ELK.COM",
			obj1 = @DocsServiceParam(param = "[T1];[P1];"),
			p = {
					@DocsServiceParam(param = "K([FILTER VALUE])", optional = true),
					@DocsServiceParam(param = "RPa([ROWS PER PAGE])", optional = true),
			},
			description = "")
	@ServiceMethod(value = "ELK.COM")
	public void getObjectDetails(Fun fun, ExecutionContext context) throws Exception {
		String entityType = fun.getObj1().getT();
		String entityParameter = fun.getObj1().getP();

		// The TreeMap uses CASE_INSENSITIVE_ORDER, so argument names from P match the constants
		// regardless of case; here arguments come from P, while the default function reads INPUT.
		TreeMap<String, String> args = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getP()));
		// For example P "RPa(50)" gives 50 rows at most; without RPa the limit is
		// DFT_ROWS_PER_PAGE.
		int rowsPerPage = args.containsKey(ROWS_PER_PAGE_ARGUMENT) ?
				Integer.parseInt(args.get(ROWS_PER_PAGE_ARGUMENT)) :
				DFT_ROWS_PER_PAGE;
		String autocompleteFilterValue = args.getOrDefault(K_ARGUMENT, null);

		// The EntityManager is closed when the block ends, after all rows or nodes and the warning
		// have been written.
		try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {

			/*
			 * Build filters
			 */
			List<RawFilterModel> autocompleteFilters = new ArrayList<>();

			// A missing or blank K leaves the filter list empty, so find returns entities without
			// narrowing.
			if (autocompleteFilterValue != null && !autocompleteFilterValue.isBlank()) {
				/*
				 * filter for entity ID
				 */
				RawFilterModel codeFilter = new RawFilterModel();
				codeFilter.setOav(em.getEntityDefinition().getIdOav());
				codeFilter.setOperator(FilterModel.Operator.contains.getRawValue());
				codeFilter.setValue(autocompleteFilterValue);
				// OR joins the two filters, so an entity matches when either its code or its
				// description contains the K value.
				codeFilter.setLogicalOperator(FilterModel.LogicalOperator.OR.getValue());
				autocompleteFilters.add(codeFilter);
				/*
				 * filter for entity description
				 */
				if (em.getEntityDefinition().getDescriptionOav() != null &&
						!em.getEntityDefinition().getDescriptionOav().isBlank()) {
					RawFilterModel descriptionFilter = new RawFilterModel();
					descriptionFilter.setOav(em.getEntityDefinition().getDescriptionOav());
					descriptionFilter.setOperator(FilterModel.Operator.contains.getRawValue());
					descriptionFilter.setValue(autocompleteFilterValue);
					descriptionFilter.setLogicalOperator(FilterModel.LogicalOperator.OR.getValue());
					autocompleteFilters.add(descriptionFilter);
				}
			}

			/*
			 * Define metadata
			 */
			if (!fun.getComponent().equals("TRE")) {
				// Both grid columns carry the entity type plus parameter as their object, so cells
				// in either column refer to the listed entity.
				writeDataColumn(TelbetixDataColumnBuilder.builder()
						.name(ID_COLUMN_NAME)
						.title("Code")
						.obj(entityType + entityParameter)
						.build());
				writeDataColumn(TelbetixDataColumnBuilder.builder()
						.name(DESCR_COLUMN_NAME)
						.title("Description")
						.obj(entityType + entityParameter)
						.build());

				// No order-by is passed (null), and a fresh EntityContext is used for this single
				// query.
				Iterator<Entity> it = em.find(new EntityContext(), autocompleteFilters, null);
				int i;
				// The counter is declared outside the loop so its final value can be compared with
				// the limit afterwards.
				for (i = 0; it.hasNext() && i < rowsPerPage; i++) {
					Entity entity = it.next();

					// Both cells carry the same type, parameter and code triple; only the
					// description cell adds a value, with a null description written as "".
					writeDataRow(TelbetixDataRowBuilder.builder()
							.cell(ID_COLUMN_NAME,
									TelbetixDataCellBuilder.builder().obj(entity.getType(), entity.getParameter(), entity.getCode()).build())
							.cell(DESCR_COLUMN_NAME,
									TelbetixDataCellBuilder.builder().obj(entity.getType(), entity.getParameter(), entity.getCode())
											.value(entity.getDescription() != null ? entity.getDescription() : "").build())
							.build());
				}
				// The warning fires whenever the limit is reached, even if no entity remains: with
				// RPa(3) and exactly 3 matches, i ends at 3 and the message still appears.
				if (i == rowsPerPage) {
					TelbetixMessage message = new TelbetixMessage();
					message.setGravity(TelbetixMessage.TelbetixMessageGravity.WARNING);
					message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
					message.setMessage("Data can be truncated, " + i + " records loaded!");
					writeMessage(message);
				}
			} else {
				// For the TRE component no columns are written; each entity becomes a node whose
				// value is its description.
				Iterator<Entity> it = em.find(new EntityContext(), autocompleteFilters, null);
				int i;
				for (i = 0; it.hasNext() && i < rowsPerPage; i++) {
					Entity entity = it.next();
					writeDataNode(TelbetixDataNodeBuilder.builder()
							.obj(entity.getType(), entity.getParameter(), entity.getCode())
							.value(entity.getDescription() != null? entity.getDescription() : "")
							.build(), false);
				}
				if (i == rowsPerPage) {
					TelbetixMessage message = new TelbetixMessage();
					message.setGravity(TelbetixMessage.TelbetixMessageGravity.WARNING);
					message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
					message.setMessage("Data can be truncated, " + i + " records loaded!");
					writeMessage(message);
				}
			}
		}
	}

	@DocsServiceMethod(
			component = "EXB",
			function = "",
			obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
			input = {
					@DocsServiceParam(param = "FILTER([FILTER])", optional = true),
					@DocsServiceParam(param = "ORDER_BY([ORDER_BY])", optional = true),
					@DocsServiceParam(param = "Ele([CODE1;CODE2...])", optional = true),
					@DocsServiceParam(param = "TelbetixOav([INCLUDE|EXCLUDE]([CODE1;CODE2...]))", optional = true,
							description = "Exclusive use with 'Ele'")},
			description = "")
	@ServiceMethod(value = "")
	public void listObjectsDefault(Fun fun, ExecutionContext context) throws Exception {
		// The entity class is taken from K of obj1: its first two characters are the type and the
		// rest the parameter, e.g. "XYABC" gives type "XY" and parameter "ABC", "XY" gives
		// parameter "", and "X" gives type "X".
		String entityClass = fun.getObj1().getK();
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
		String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

		TreeMap<String, String> args = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

		// Absent FILTER or ORDER_BY arguments are passed to find as null.
		List<RawFilterModel> filters = args.containsKey(FILTER_FUN_ARGUMENT) ?
				RawFilterModel.fromString(args.get(FILTER_FUN_ARGUMENT)) :
				null;
		List<RawOrderByModel> orderByOavs = args.containsKey(ORDER_BY_FUN_ARGUMENT) ?
				RawOrderByModel.fromString(args.get(ORDER_BY_FUN_ARGUMENT)) :
				null;
		// When both Ele and TelbetixOav are given, Ele wins and TelbetixOav is ignored.
		List<ProjectionModel> projectOavs = args.containsKey(LEGACY_PROJECTION_FUN_ARGUMENT) ?
				ProjectionModel.fromLegacyString(args.get(LEGACY_PROJECTION_FUN_ARGUMENT)) :
				args.containsKey(PROJECTION_FUN_ARGUMENT) ?
						ProjectionModel.fromString(args.get(PROJECTION_FUN_ARGUMENT)) :
						null;
		// Include mode holds only when some attributes are included and none are excluded.
		// INCLUDE(A;B) shows only A and B besides ID and description; EXCLUDE(C) shows all but C.
		// A mix of both is not include mode, so every non-excluded attribute is shown. With no
		// projection both sets are empty and all attributes are shown.
		boolean isIncludeProjection = false;
		Set<String> includedOavs = new HashSet<>();
		Set<String> excludedOavs = new HashSet<>();
		if (projectOavs != null) {
			includedOavs = ProjectionModel.getIncludedOavsSet(projectOavs);
			excludedOavs = ProjectionModel.getExcludedOavsSet(projectOavs);

			isIncludeProjection = excludedOavs.isEmpty() && !includedOavs.isEmpty();
		}
		// With OavCodeAsDesc(yes), in any case, the attribute's secondary name replaces its name
		// as column and cell key.
		boolean oavCodeAsDesc = args.containsKey(OAV_CODE_AS_DESC_ARGUMENT) &&
				args.get(OAV_CODE_AS_DESC_ARGUMENT).equalsIgnoreCase("yes");
		// Nk01 must be exactly "1"; it removes the K01 fill from the OBJ column.
		boolean unsetK01 = args.containsKey(NK01_ARGUMENT) && args.get(NK01_ARGUMENT).equals("1");
		int rowsPerPage = args.containsKey(ROWS_PER_PAGE_ARGUMENT) ?
				Integer.parseInt(args.get(ROWS_PER_PAGE_ARGUMENT)) :
				DFT_ROWS_PER_PAGE;

		try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
			EntityContext entityContext = new EntityContext();

			if (!fun.getComponent().equals("TRE")) {
				/*
				 * Define metadata
				 */
				EntityDefinition def = em.getEntityDefinition();
				// Columns follow the key order of the definition's attribute map, one program call
				// per attribute to read its shape field.
				for (String oavName : def.getOavs().keySet()) {
					OavDefinition oavDef = def.getOavs().get(oavName);
					RpgProgramHelper.ProgramEntry outputEntry = Bua3K04G.getProgramEntry(this, oavDef);

					String shape = outputEntry.getFieldValue("\u00a3K04DO", "\u00a3K04O_FG").asString().getValue()
							.trim();

					// The ID attribute yields two columns: a visible OBJ column for the entity
					// itself and a hidden column holding the raw attribute value.
					if (oavName.equals(def.getIdOav())) {
						writeDataColumn(TelbetixDataColumnBuilder.builder()
								.name("OBJ")
								.fill(unsetK01 ? null : "K01")
								.title("ID")
								.obj(entityClass)
								.build());

						writeDataColumn(TelbetixDataColumnBuilder.builder()
								.name(oavCodeAsDesc ? oavDef.getSecondaryName() : oavName)
								.title(oavDef.getDescription())
								.obj(entityClass)
								.visible(false)
								.fill(oavName)
								.build());
					} else if (oavName.equals(def.getDescriptionOav())) {
						// The description column gets no shape and refers to the listed entity
						// class rather than the attribute's own type.
						writeDataColumn(TelbetixDataColumnBuilder.builder()
								.name(oavCodeAsDesc ? oavDef.getSecondaryName() : oavName)
								.title(oavDef.getDescription())
								.obj(entityClass)
								.fill(oavName)
								.build());
					} else if (isIncludeProjection && includedOavs.contains(oavName)) {
						writeDataColumn(TelbetixDataColumnBuilder.builder()
								.name(oavCodeAsDesc ? oavDef.getSecondaryName() : oavName)
								.title(oavDef.getDescription())
								.obj(oavDef.getEntityType() + oavDef.getEntityParameter())
								.shape(shape)
								.fill(oavName)
								.build());
					} else if (!isIncludeProjection && !excludedOavs.contains(oavName)) {
						// An attribute matching no branch, such as one outside INCLUDE or inside
						// EXCLUDE, gets no column.
						writeDataColumn(TelbetixDataColumnBuilder.builder()
								.name(oavCodeAsDesc ? oavDef.getSecondaryName() : oavName)
								.title(oavDef.getDescription())
								.obj(oavDef.getEntityType() + oavDef.getEntityParameter())
								.shape(shape)
								.fill(oavName)
								.build());
					}
				}

				Iterator<Entity> it = em.find(entityContext, filters, orderByOavs, projectOavs);
				int i;
				for (i = 0; it.hasNext() && i < rowsPerPage; i++) {
					Entity entity = it.next();
					TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

					// Cells are built from the entity's own attributes, not from the columns
					// written above, so an attribute returned by find gets a cell even when it has
					// no column.
					for (String oavName : entity.getOavs().keySet()) {
						EntityOav oav = entity.getOavs().get(oavName);
						OavDefinition oavDef = def.getOavs().get(oavName);
						// The program is called again for each attribute of each row, so the call
						// count is rows times attributes.
						RpgProgramHelper.ProgramEntry outputEntry = Bua3K04G.getProgramEntry(this, oavDef);

						String shape = outputEntry.getFieldValue("\u00a3K04DO", "\u00a3K04O_FG").asString().getValue()
								.trim();
						// Tooltips are enabled only when the tooltip field, trimmed, equals "1".
						boolean isTooltipEnabled =
								outputEntry.getFieldValue("\u00a3K04DO", "\u00a3K04O_TT").asString().getValue()
										.trim().equals("1");
						// Shape codes "Acp" and "Aml" get the ACP defaults, "Cmb" and "Cml" the
						// CMB defaults; any other shape attaches no extra data.
						Map<String, Object> ext = switch (shape) {
							case "Acp", "Aml" -> DFT_ACP_EXT;
							case "Cmb", "Cml" -> DFT_CMB_EXT;
							default -> null;
						};

						// The ID attribute adds an OBJ cell with the tooltip always on, and then
						// also gets its own cell through the else branch below.
						if (oavName.equals(def.getIdOav())) {
							rowBuilder.cell("OBJ",
									TelbetixDataCellBuilder.builder().obj(entity.getType(), entity.getParameter(), entity.getCode())
											.tooltip(true).build());
						}
						// The description cell refers to the entity and shows the description
						// text; any other cell refers to the attribute's type and parameter with
						// its value, or "" for null, as code.
						if (oavName.equals(def.getDescriptionOav())) {
							rowBuilder.cell(oavCodeAsDesc ? def.getOavs().get(oavName).getSecondaryName() : oavName,
									TelbetixDataCellBuilder.builder().obj(entity.getType(), entity.getParameter(), entity.getCode())
											.value(oav.getValue() != null ? oav.getValue().toString() : "").tooltip(true).data(ext)
											.build());
						} else {
							rowBuilder.cell(oavCodeAsDesc ? def.getOavs().get(oavName).getSecondaryName() : oavName,
									TelbetixDataCellBuilder.builder().obj(oav.getType(), oav.getParameter(),
											oav.getValue() != null ? oav.getValue().toString() : "").tooltip(isTooltipEnabled)
											.data(ext).build());
						}
					}

					writeDataRow(rowBuilder.build());
				}
				if (i == rowsPerPage) {
					TelbetixMessage message = new TelbetixMessage();
					message.setGravity(TelbetixMessage.TelbetixMessageGravity.WARNING);
					message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
					message.setMessage("Data can be truncated, " + i + " records loaded!");
					writeMessage(message);
				}
			} else {
				// Tree nodes use only code and description, although the projection is still
				// passed to find.
				Iterator<Entity> it = em.find(entityContext, filters, orderByOavs, projectOavs);
				int i;
				for (i = 0; it.hasNext() && i < rowsPerPage; i++) {
					Entity entity = it.next();
					writeDataNode(TelbetixDataNodeBuilder.builder()
							.obj(entity.getType(), entity.getParameter(), entity.getCode())
							.value(entity.getDescription() != null ? entity.getDescription() : "").build(), false);
				}

				if (i == rowsPerPage) {
					TelbetixMessage message = new TelbetixMessage();
					message.setGravity(TelbetixMessage.TelbetixMessageGravity.WARNING);
					message.setMode(TelbetixMessage.TelbetixMessageMode.TN);
					message.setMessage("Data can be truncated, " + i + " records loaded!");
					writeMessage(message);
				}
			}
		}
	}
}
