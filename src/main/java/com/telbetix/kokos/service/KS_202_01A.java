/*
 * Serves an editable data table over the instances of one entity type, which is chosen by the
 * first function object. Both init and update open an EntityManager on that type and write columns
 * from the definition's attributes, then rows from the matching entities, then a setup that allows
 * insert, update and delete. Before rewriting the rows, update applies each payload in order as an
 * insert, update or delete, keyed on the definition's id attribute. The first failure skips the
 * remaining payloads and is reported as an error message, yet the table is still rewritten. Values
 * of type D8 are shown as yyyy-MM-dd.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetupOperation;
import com.telbetix.kokos.sdk.updatedatatable.KokosUpdateDataTableService;
import com.telbetix.kokos.sdk.updatedatatable.UpdateDataTablePayload;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.TelbetixSetupBuilder;
import com.telbetix.kokos.sdk.util.UpdatePayloadOperation;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KS_202_01A is a class that extends KokosUpdateDataTableService and provides services
 * to manage entities through CRUD operations. This class requires an object in the functional
 * code (OBJ1) with type 'OG' and no parameters to initialize the service.
 *
 * <p>The class uses the SLF4J logging framework for logging.
 */
@DocsService(name = "KS_202_01A", description = "Service to handle an entity through CRUD operations")
public class KS_202_01A extends KokosUpdateDataTableService {

    protected static final Logger LOGGER = LoggerFactory.getLogger(KS_202_01A.class);

    @Override
    public void init(Fun fun, ExecutionContext executionContext) throws Exception {

        final var tp = getEntityTypeParamFromOGInstance(fun.getObj1());

        try (EntityManager entityManager = new EntityManager(executionContext, tp[0], tp[1])) {
            writeColumns(entityManager);
            writeRows(fun, entityManager);
            writeOperations();
        }
    }

    @Override
    public void update(Fun fun, ExecutionContext executionContext, List<UpdateDataTablePayload> resultList) throws Exception {
        // The error flag only suppresses the success message; the rows and the setup are written
        // either way.
        var error = false;
        final var tp = getEntityTypeParamFromOGInstance(fun.getObj1());
        try (EntityManager entityManager = new EntityManager(executionContext, tp[0], tp[1])) {
            writeColumns(entityManager);

            try {
                var def = entityManager.getEntityDefinition();
                for (var payload : resultList) {
                    // A payload that carries no operation is treated as UPDATE.
                    var op = payload.getOperation() == null ? UpdatePayloadOperation.UPDATE : payload.getOperation();
                    switch (op) {
                        case INSERT -> insertRow(entityManager, def, payload);
                        case UPDATE -> updateRow(entityManager, def, payload);
                        case DELETE -> deleteRow(entityManager, def, payload);
                        default ->
                                throw new UnsupportedOperationException(String.format("Operation %s unsupported", payload.getOperation()));
                    }
                }
            } catch (Exception e) {
                // The catch surrounds the whole loop, so payloads already applied stay applied and
                // later ones are not attempted; nothing is undone here.
                error = true;
                LOGGER.error("Error during update operation", e);
                writeMessage(TelbetixMessageBuilder.builder().message(String.format("Error verified - %s", e)).gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).build());
            }

            // Rows are read again after the changes, so the client receives what the EntityManager
            // now returns.
            writeRows(fun, entityManager);
            writeOperations();

            if (!error) {
                writeMessage(TelbetixMessageBuilder.builder().message("Operation executed successfully").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build());
            }

        }
    }

    /**
     * Writes one column per attribute, in the iteration order of the definition's map. The id
     * attribute is flagged as key and used as "Key", and obj is the attribute's type concatenated
     * with its parameter. Checked exceptions are wrapped because the forEach lambda cannot throw
     * them.
     */
    private void writeColumns(EntityManager entityManager) throws Exception {
        var def = entityManager.getEntityDefinition();
        def.getOavs().forEach((oavName, oavDef) -> {
            try {
                writeDataColumn(
                        TelbetixDataColumnBuilder
                                .builder()
                                .name(oavName)
                                .title(oavDef.getDescription())
                                .obj(oavDef.getEntityType() + oavDef.getEntityParameter())
                                .visible(true)
                                .editable(true)
                                .key(def.getIdOav().equals(oavName))
                                .useAs(def.getIdOav().equals(oavName) ? "Key" : null)
                                .build()
                );
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Row ids are zero-based positions in the find result ("0", "1", ...), so they identify rows
     * only within this one output.
     */
    private void writeRows(Fun fun, EntityManager entityManager) throws Exception {
        var def = entityManager.getEntityDefinition();
        var it = entityManager.find(new EntityContext(), getFilters(fun), null);
        int rowCount = 0;
        while (it.hasNext()) {
            var entity = it.next();
            writeRow(entity, def, rowCount++);
        }
    }

    private void writeRow(Entity entity, EntityDefinition def, int rowCount) throws Exception {
        var map = new HashMap<String, String>();
        // Converts only the attributes the entity actually holds; a null or blank date value is
        // stored as null.
        entity.getOavs().forEach((oavName, oav) -> {
            var oavDefinition = def.getOavs().get(oavName);
            try {
                var writtenValue = getStringToWrite(oavDefinition, oav);
                map.put(oavName, writtenValue);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // This overload walks the definition's attributes, so an attribute missing from the entity
        // still gets a cell, holding a null value.
        writeRow(map, def, rowCount);
    }

    /**
     * Returns null for a null value, and also for a blank D8 value. A D8 value is parsed as
     * yyyyMMdd and reformatted as yyyy-MM-dd, and text that cannot be parsed throws ParseException
     * to the caller. Every other type is written through toString.
     */
    private String getStringToWrite(OavDefinition oavDefinition, EntityOav oav) throws Exception {
        String writtenValue = null;
        if (oav.getValue() == null) return writtenValue;
        if (oav.getType().equals("D8")) {  // manage date
            if (oav.getValue().toString().isBlank()) {
                return writtenValue;
            }
            // The formatters are created per call so that SimpleDateFormat instances, which are
            // not thread-safe, are never shared.
            var formatWebup = new SimpleDateFormat("yyyyMMdd");
            var formatISO = new SimpleDateFormat("yyyy-MM-dd");
            writtenValue = formatISO.format(formatWebup.parse(oav.getValue().toString()));
        } else {
            writtenValue = oav.getValue().toString();
        }
        return writtenValue;
    }

    private void writeRow(Map<String, String> entity, EntityDefinition def, int rowCount) throws Exception {
        var rowBuilder = TelbetixDataRowBuilder.builder().rowId(String.valueOf(rowCount));
        def.getOavs().forEach((oavName, oavDef) -> {
            // The cell is editable unless the EntityOav built from the attribute's type, parameter
            // and value reports read-only; only the id attribute is marked mandatory.
            var oav = new EntityOav(oavDef.getEntityType(), oavDef.getEntityParameter(), entity.get(oavName));
            var locked = oav.isReadOnly();
            var mandatory = oavName.equals(def.getIdOav());
            var cellBuilder = TelbetixDataCellBuilder.builder()
                    .obj(oav.getType(), oav.getParameter(), entity.get(oavName))
                    .editable(!locked)
                    .mandatory(mandatory);
            rowBuilder.cell(oavName, cellBuilder.build());
        });
        writeDataRow(rowBuilder.build());
    }

    /**
     * Requires type "OG" after trimming, an empty parameter, and a code of at least two
     * characters. The code is split into a two-character entity type and the remaining parameter:
     * code "ABXYZ" gives ["AB", "XYZ"], while a two-character code gives an empty parameter.
     */
    private String[] getEntityTypeParamFromOGInstance(FunObject obj) {
        if (!obj.getT().trim().equals("OG") || !obj.getP().isEmpty() || obj.getK().isBlank() || obj.getK().length() < 2) {
            throw new IllegalArgumentException("First object must be specified with type 'OG', parameter empty, and code length >= 2");
        }
        return new String[]{obj.getK().substring(0, 2), obj.getK().substring(2)};
    }

    private void deleteRow(EntityManager entityManager, EntityDefinition def, UpdateDataTablePayload payload) throws Exception {
        // Deletion uses the id taken from the row's before image.
        var id = getId(def, payload.getBefore());
        entityManager.delete(new EntityContext(), id);
    }

    /**
     * If the after image has no id, the old id is put into it, which changes the payload's map.
     * When the two ids differ, the entity is deleted and recreated under the new id from the after
     * values alone; otherwise it is updated in place.
     */
    private void updateRow(EntityManager entityManager, EntityDefinition def, UpdateDataTablePayload payload) throws Exception {
        var entityContext = new EntityContext();
        var id = getId(def, payload.getBefore());
        payload.getAfter().putIfAbsent(def.getIdOav(), id);  // force key of changed row
        var idAfter = getId(def, payload.getAfter());
        if (!id.equals(idAfter)) {
            entityManager.delete(entityContext, id);
            entityManager.create(entityContext, idAfter, payload.getAfter());
        } else {
            entityManager.update(new EntityContext(), id, payload.getAfter());
        }

    }

    private void insertRow(EntityManager entityManager, EntityDefinition def, UpdateDataTablePayload payload) throws Exception {
        // The new entity is keyed by the id attribute's value in the after image.
        var id = getId(def, payload.getAfter());
        entityManager.create(new EntityContext(), id, payload.getAfter());

    }

    /**
     * Returns null when the values do not contain the definition's id attribute.
     */
    private String getId(EntityDefinition def, Map<String, String> values) {
        return values.get(def.getIdOav());
    }

    /**
     * Sets all three operation flags, so the client may insert, edit and delete rows.
     */
    private void writeOperations() {
        var operations = new TelbetixSetupOperation();
        operations.setInsert(true);
        operations.setUpdate(true);
        operations.setDelete(true);
        writeSetup(TelbetixSetupBuilder.builder().operations(operations).build());
    }

    /**
     * The FILTER key is matched case-insensitively among the P arguments; when it is absent, null
     * is returned and passed to find as the filter list.
     */
    private List<RawFilterModel> getFilters(Fun fun) throws Exception {
        final String FILTER_FUN_ARGUMENT = "FILTER";
        Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getP()));
        return args.containsKey(FILTER_FUN_ARGUMENT)? RawFilterModel.fromString(args.get(FILTER_FUN_ARGUMENT)): null;
    }

}
