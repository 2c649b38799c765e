/*
 * Supplies extra attribute columns for an entity class. LIS.GER lists every attribute definition
 * as a leaf node, LIS.FLT lists only those whose description contains the FLT text, and GET.GER
 * builds a code/description grid for a pipe-separated list of ids. All three derive the entity
 * type and parameter from obj1 in the same way. Each opens an EntityManager in try-with-resources,
 * so it is closed when the method ends, even when it throws.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.program.Bua3K04G;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


public class KS_203_06 extends KokosService {

    /**
     * Column names shared by GET.GER's column declarations and its row cells.
     */
    public static final String COLUMN_CODE = "CODICE";
    public static final String COLUMN_DESCRIPTION = "DESCRI";

    @ServiceMethod("LIS.GER")
    public void addedColumnsList(Fun fun, ExecutionContext context) throws Exception {
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();

        String entityType;
        String entityParameter;

        // A non-blank obj1 P is taken as the type, with K as the parameter. Otherwise K is split
        // into its first two characters and the remainder; for example, K "CNCLI" gives type "CN"
        // and parameter "CLI", and K "C" gives type "C" and parameter "".
        if (parameter != null && !parameter.isBlank()) {
            entityType = parameter;
            entityParameter = code;
        } else {
            entityType = code.length() > 1 ? code.substring(0, 2) : code;
            entityParameter = code.length() > 2 ? code.substring(2) : "";
        }

        try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
            EntityDefinition def = em.getEntityDefinition();
            for (String oavKey : def.getOavs().keySet()) {
                OavDefinition oav = def.getOavs().get(oavKey);
                // Each node's object is type "OA", parameter set to the attribute's own entity
                // type plus parameter, and code set to the attribute key, with the description as
                // the visible text.
                writeDataNode(
                    TelbetixDataNodeBuilder
                        .builder()
                        .obj("OA", oav.getEntityType() + oav.getEntityParameter(), oavKey)
                        .value(oav.getDescription())
                        .forcedLeaf(true)
                        .build(), false);
            }
        }
    }

    @ServiceMethod("GET.GER")
    public void addedColumnsResponse(Fun fun, ExecutionContext context) throws Exception {
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();
        String entityType;
        String entityParameter;

        if (parameter != null && !parameter.isBlank()) {
            entityType = parameter;
            entityParameter = code;
        } else {
            entityType = code.length() > 1 ? code.substring(0, 2) : code;
            entityParameter = code.length() > 2 ? code.substring(2) : "";
        }

        String entityClass = entityType + entityParameter;
        String oavName = fun.getObj2().getK();

        // Ids come from INPUT split on "|"; blank pieces are dropped and the rest are trimmed, so
        // "A| B||" gives [A, B].
        List<String> ids = Arrays.stream(fun.getINPUT().split("\\|")).filter(c -> !c.isBlank()).map(String::trim).collect(Collectors.toList());

        try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
            EntityDefinition def = em.getEntityDefinition();
            OavDefinition oavDef = def.getOavs().get(oavName);
            // Stops with an exception before any column is written if the requested attribute is
            // not defined for this class.
            if (oavDef == null) throw new Exception(oavName + " not exist for " + entityClass);

            writeDataColumn(TelbetixDataColumnBuilder.builder().name(COLUMN_CODE).title("Code").obj(oavDef.getEntityType() + oavDef.getEntityParameter()).build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name(COLUMN_DESCRIPTION).title(oavDef.getDescription()).obj(oavDef.getEntityType() + oavDef.getEntityParameter()).build());

            Map<String, EntityOav> oavMap = new LinkedHashMap<>();
            EntityContext entityContext = new EntityContext();
            // Fetches only the id attribute and the requested attribute for all ids in one call.
            // The results are keyed by trimmed code so they match the trimmed input ids.
            Iterator<Entity> it =
                em.findMany(
                    entityContext,
                    ids,
                    null,
                    List.of(new ProjectionModel(def.getIdOav(), true), new ProjectionModel(oavName, true)));
            while (it.hasNext()) {
                Entity entity = it.next();
                oavMap.put(entity.getCode().trim(), entity.getOavs().get(oavName));
            }
            // Rows follow the input order of ids rather than fetch order, so an id not found still
            // gets a row with its code and an empty description object.
            for (String id : ids) {
                EntityOav oav = oavMap.get(id);
                if (oav == null) {
                    writeDataRow(
                        TelbetixDataRowBuilder
                            .builder()
                            .cell(COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(entityType, entityParameter, id).build())
                            .cell(COLUMN_DESCRIPTION, TelbetixDataCellBuilder.builder().obj("", "", "").build())
                            .build());
                } else {
                    TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
                    rowBuilder.cell(COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(entityType, entityParameter, id).tooltip(true).build());
                    // When the requested attribute is the entity's own description, the value is
                    // shown as text on the entity itself, with tooltip on. Otherwise the cell
                    // carries the attribute's typed value object, and its tooltip is on only when
                    // program Bua3K04G's £K04O_TT field reads "1" after trimming.
                    if (oavName.equals(def.getDescriptionOav())) {
                        rowBuilder.cell(
                            COLUMN_DESCRIPTION,
                            TelbetixDataCellBuilder.builder().obj(entityType, entityParameter, id).value(oav.getValue().toString()).tooltip(true).build());
                    } else {
                        RpgProgramHelper.ProgramEntry outputEntry = Bua3K04G.getProgramEntry(this, oavDef);
                        boolean isTooltipEnabled = outputEntry.getFieldValue("£K04DO", "£K04O_TT").asString().getValue().trim().equals("1");
                        rowBuilder.cell(
                            COLUMN_DESCRIPTION,
                            TelbetixDataCellBuilder.builder().obj(oav.getType(), oav.getParameter(), oav.getValue().toString()).tooltip(isTooltipEnabled).build());
                    }
                    writeDataRow(rowBuilder.build());
                }
            }
        }
    }

    @ServiceMethod("LIS.FLT")
    public void filterColumns(Fun fun, ExecutionContext context) throws Exception {
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();
        // Filter text comes from FLT([...]) in INPUT. The match is a case-insensitive substring
        // test on the description, so an empty FLT lists every attribute.
        final String text = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("FLT");

        String entityType;
        String entityParameter;

        if (parameter != null && !parameter.isBlank()) {
            entityType = parameter;
            entityParameter = code;
        } else {
            entityType = code.length() > 1 ? code.substring(0, 2) : code;
            entityParameter = code.length() > 2 ? code.substring(2) : "";
        }

        // The same walk as LIS.GER, writing the same node shape but only for attributes whose
        // description passes the filter.
        try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
            EntityDefinition def = em.getEntityDefinition();
            for (String oavKey : def.getOavs().keySet()) {
                OavDefinition oav = def.getOavs().get(oavKey);
                if (oav.getDescription().toLowerCase().contains(text.toLowerCase())) {
                    writeDataNode(
                        TelbetixDataNodeBuilder
                            .builder()
                            .obj("OA", oav.getEntityType() + oav.getEntityParameter(), oavKey)
                            .value(oav.getDescription())
                            .forcedLeaf(true)
                            .build(), false);
                }
            }
        }
    }
}
