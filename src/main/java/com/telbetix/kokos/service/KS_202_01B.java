/*
 * Serves entity details as table data. OAV.ROW, and its older name RIS.OAV, writes one column per
 * OAV of the entity definition and then one row of values for the entity found by code. OAV.GRI
 * writes the same kind of columns with one row of empty-coded, typed cells. Each method opens an
 * EntityManager for a type and parameter, reads the Nk01 argument, and writes its columns before
 * its row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.program.Bua3K04G;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.TreeMap;

/**
 * For a generic entity gets the details.
 *
 */
@DocsService(name = "KS_202_01B", description = "Entity Details")
public class KS_202_01B extends KokosService {

	/**
	 * Input argument key that, when its value is 1, leaves the OBJ column's fill unset.
	 */
	public static final String NK01_ARGUMENT = "Nk01";

	/**
	 * The identifier OAV yields two columns: a visible OBJ column filled as K01 and a hidden
	 * column under its own name. The description OAV's column takes the entity's own type and
	 * parameter as object, and each other column takes the type and parameter from its OAV
	 * definition.
	 */
	@DocsServiceMethod(component = "EXB", function = "OAV.ROW", obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"), description = "Return a table contained all'entity OAV")
	@ServiceMethod("OAV.ROW")
	public void getObjectDetails(Fun fun, ExecutionContext executionContext) throws Exception {
		String entityType = fun.getObj1().getT();
		String entityParameter = fun.getObj1().getP();
		String entityCode = fun.getObj1().getK();
		// A case-insensitive map lets the Nk01 key match in any case, but the value test below is
		// case-sensitive and needs exactly 1.
		TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
		boolean unsetK01 = args.containsKey(NK01_ARGUMENT) && args.get(NK01_ARGUMENT).equals("1");
		try (EntityManager em = new EntityManager(executionContext, entityType, entityParameter)) {
			EntityDefinition def = em.getEntityDefinition();
			for (String oavName : def.getOavs().keySet()) {
				OavDefinition oavDef = def.getOavs().get(oavName);
				if (oavName.equals(def.getIdOav())) {
					writeDataColumn(TelbetixDataColumnBuilder.builder().name("OBJ").fill(unsetK01 ? null : "K01")
							.title("ID").obj(entityType + entityParameter).build());
					writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).title(oavDef.getDescription())
							.obj(entityType + entityParameter).visible(false).fill(oavName).build());
				} else if (oavName.equals(def.getDescriptionOav())) {
					writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).title(oavDef.getDescription())
							.obj(entityType + entityParameter).fill(oavName).build());
				} else {
					writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).title(oavDef.getDescription())
							.obj(oavDef.getEntityType() + oavDef.getEntityParameter()).fill(oavName).build());
				}
			}
			// Loads the entity by code with a fresh context; row cells follow the entity's own OAV
			// keys, each matched to its definition by the same name.
			Entity entity = em.findById(new EntityContext(), entityCode);
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
			for (String oavName : entity.getOavs().keySet()) {
				EntityOav oav = entity.getOavs().get(oavName);
				OavDefinition oavDef = def.getOavs().get(oavName);
				// Tooltip flag comes from field £K04O_TT of £K04DO in the program entry for this
				// OAV definition, compared after trimming, so " 1 " also counts as on.
				boolean isTooltipEnabled = Bua3K04G.getProgramEntry(this, oavDef).getFieldValue("£K04DO", "£K04O_TT")
						.asString().getValue().trim().equals("1");
				// There is no else here: the identifier OAV gets this OBJ cell for the entity
				// itself and then also gets one of the cells below under its own name.
				if (oavName.equals(def.getIdOav())) {
					rowBuilder.cell("OBJ",
							TelbetixDataCellBuilder.builder().obj(entity.getType(), entity.getParameter(), entity.getCode())
									.tooltip(true).build());
				}
				// The description cell names the entity itself as object and shows the value as
				// text, or an empty string when the value is null.
				if (oavName.equals(def.getDescriptionOav())) {
					rowBuilder.cell(oavName,
							TelbetixDataCellBuilder.builder().obj(entity.getType(), entity.getParameter(), entity.getCode())
									.value(oav.getValue() != null ? oav.getValue().toString() : "").tooltip(true)
									.build());
				} else {
					// Other OAVs become object cells whose code is the value as text; a null value
					// gives an empty code.
					rowBuilder.cell(oavName,
							TelbetixDataCellBuilder.builder().obj(oav.getType(), oav.getParameter(),
									oav.getValue() != null ? oav.getValue().toString() : "")
									.tooltip(isTooltipEnabled).build());
				}
			}
			// All cells go into one row, written once after the loop.
			writeDataRow(rowBuilder.build());
		}
	}

	/**
	 * Produces the same output as OAV.ROW, then appends a warning message after the data.
	 */
	@ServiceMethod("RIS.OAV")
	public void getObjectDetailsDeprecated(Fun fun, ExecutionContext executionContext) throws Exception {
		getObjectDetails(fun, executionContext);
		writeMessage(TelbetixMessageBuilder.builder()
				.gravity(TelbetixMessage.TelbetixMessageGravity.WARNING)
				.mode(TelbetixMessage.TelbetixMessageMode.PM)
				.message("RIS.OAV is deprecated. You should use OAV.ROW instead")
				.build());
	}

	/**
	 * obj1's K holds the class: its first two characters are the type and the rest is the
	 * parameter. So "ABXYZ" gives AB and XYZ, "AB" gives AB and an empty parameter, and a
	 * one-character class is used whole as the type.
	 */
	@DocsServiceMethod(component = "EXB", function = "OAV.GRI", obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"), description = "Return an empty table contained all'entity OAV")
	@ServiceMethod("OAV.GRI")
    public void getEntityGrid(Fun fun, ExecutionContext executionContext) throws Exception {
        String entityClass = fun.getObj1().getK();
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
		TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
		boolean unsetK01 = args.containsKey(NK01_ARGUMENT) && args.get(NK01_ARGUMENT).equals("1");
		try (EntityManager em = new EntityManager(executionContext, entityType, entityParameter)) {
            EntityDefinition def = em.getEntityDefinition();
			TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
			for (String oavName : def.getOavs().keySet()) {
				OavDefinition oavDef = def.getOavs().get(oavName);
				boolean isTooltipEnabled = Bua3K04G.getProgramEntry(this, oavDef).getFieldValue("£K04DO", "£K04O_TT")
						.asString().getValue().trim().equals("1");
				if (oavName.equals(def.getIdOav())) {
					// Unlike OAV.ROW, the OBJ column is hidden here and the identifier's own
					// column is shown.
					writeDataColumn(TelbetixDataColumnBuilder.builder().name("OBJ").fill(unsetK01 ? null : "K01")
							.title("ID").obj(entityType + entityParameter).visible(false).build());
					writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).title(oavDef.getDescription())
							.obj(entityType + entityParameter).fill(oavName).build());
					// Identifier cells carry the definition's type and parameter with an empty
					// code and are not editable; every other cell is editable.
					rowBuilder.cell("OBJ",
							TelbetixDataCellBuilder.builder().obj(def.getType(), def.getParameter(), "")
									.tooltip(true).editable(false).build());
					rowBuilder.cell(oavName,
							TelbetixDataCellBuilder.builder().obj(def.getType(), def.getParameter(), "")
									.tooltip(true).editable(false).build());
				} else {
					writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).title(oavDef.getDescription())
							.obj(oavDef.getEntityType() + oavDef.getEntityParameter()).fill(oavName).build());
					rowBuilder.cell(oavName,
							TelbetixDataCellBuilder.builder()
									.obj(oavDef.getEntityType(), oavDef.getEntityParameter(), "")
									.tooltip(isTooltipEnabled)
                                    .editable(true)
									.build());
				}
			}
			writeDataRow(rowBuilder.build());
		}
    }

}
