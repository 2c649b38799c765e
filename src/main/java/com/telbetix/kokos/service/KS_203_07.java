/*
 * Builds tooltip content for one entity named by the fun's first object. It turns that object's
 * type, parameter and code into a lookup, loads the entity through an EntityManager, and writes an
 * ID column plus one column per attribute, then a single row whose cells use the same names.
 * MAT.ALL also writes one button per entity action. MAT.PRI writes the same table with a
 * fixed-width ID column and no buttons. If no entity is found, both write an error message naming
 * the object instead.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityAction;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.List;

public class KS_203_07 extends KokosService {

    /**
     * Show tooltip content
     *
     * @param fun parent fun
     * @param ctx context
     */
    @ServiceMethod("MAT.ALL")
    public void buildTooltipContent(Fun fun, ExecutionContext ctx) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();
        // For type "OG" the parameter is folded into the code and cleared: parameter "X1" and code
        // "42" become code "X142" with an empty parameter. Both the manager and the lookup use
        // this form. The type must not be null, since equals is called on it.
        if (type.equals("OG")) {
            code = parameter + code;
            parameter = "";
        }
        // try-with-resources closes the manager on every exit, including the exception thrown for
        // an undefined attribute.
        try (EntityManager em = new EntityManager(ctx, type, parameter)) {
            EntityDefinition definition = em.getEntityDefinition();
            Entity telbetixEntity = em.findById(new EntityContext(), code);
            // A null result means the object does not exist and leads to the error message in the
            // else branch.
            if (telbetixEntity != null) {
                writeDataColumn(TelbetixDataColumnBuilder.builder()
                        .name("OBJ")
                        .title("ID")
                        .obj(telbetixEntity.getType() + telbetixEntity.getParameter())
                        .build());
                // Each attribute on the entity must also exist in the definition, because its
                // description becomes the column title. The first missing one aborts the call,
                // although the columns already written stay written.
                for (String oavName : telbetixEntity.getOavs().keySet()) {
                    EntityOav oav = telbetixEntity.getOavs().get(oavName);
                    if (definition.getOavs().get(oavName) == null) {
                        throw new Exception("Oav " + oavName + " isn't defined in file definition");
                    }
                    writeDataColumn(TelbetixDataColumnBuilder.builder()
                            .name(oavName)
                            .obj(oav.getType())
                            .title(definition.getOavs().get(oavName).getDescription())
                            .build());
                }
                TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
                // The ID cell carries type, parameter and code separately, while its column's obj
                // at the top joins only type and parameter.
                rowBuilder.cell("OBJ", TelbetixDataCellBuilder.builder().obj(telbetixEntity.getType(), telbetixEntity.getParameter(), telbetixEntity.getCode()).build());
                for (String oavName : telbetixEntity.getOavs().keySet()) {
                    EntityOav oav = telbetixEntity.getOavs().get(oavName);
                    // Each attribute value must be non-null, because toString is called on it.
                    rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().obj(oav.getType(), oav.getParameter(), oav.getValue().toString()).build());
                }
                writeDataRow(rowBuilder.build());
                if (!telbetixEntity.getActions().isEmpty()) {
                    for (String actionName : telbetixEntity.getActions().keySet()) {
                        EntityAction action = telbetixEntity.getActions().get(actionName);
                        // Each action is sent as its own one-element button list. Its node points
                        // at the requested object, after the OG rewrite, rather than at the
                        // entity's own fields.
                        writeButtons(List.of(TelbetixDataNodeBuilder.builder().obj(type, parameter, code).value(action.getDescription()).fun(action.getExec()).icon(action.getI()).build()));
                    }
                }
            } else {
                // The text uses the rewritten values, so for OG the parameter shows empty and the
                // code includes it.
                writeMessage(TelbetixMessageBuilder.builder().message("Object " + type + ";" + parameter + ";" + code + " not found").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).build());
            }
        }
    }

    /**
     * Show tooltip content
     *
     * @param fun parent fun
     * @param ctx context
     */
    @ServiceMethod("MAT.PRI")
    public void buildTooltipContentSecondary(Fun fun, ExecutionContext ctx) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();
        // Same OG rewrite as in MAT.ALL, so both methods resolve identical input to the same
        // entity.
        if (type.equals("OG")) {
            code = parameter + code;
            parameter = "";
        }
        try (EntityManager em = new EntityManager(ctx, type, parameter)) {
            EntityDefinition definition = em.getEntityDefinition();
            Entity telbetixEntity = em.findById(new EntityContext(), code);
            if (telbetixEntity != null) {
                // This differs from MAT.ALL only in the fixed ID column length and the absence of
                // action buttons.
                writeDataColumn(TelbetixDataColumnBuilder.builder()
                        .name("OBJ")
                        .title("ID")
                        .length(15)
                        .obj(telbetixEntity.getType() + telbetixEntity.getParameter())
                        .build());
                for (String oavName : telbetixEntity.getOavs().keySet()) {
                    EntityOav oav = telbetixEntity.getOavs().get(oavName);
                    // An attribute missing from the definition aborts the call, as in MAT.ALL.
                    if (definition.getOavs().get(oavName) == null) {
                        throw new Exception("Oav " + oavName + " isn't defined in file definition");
                    }
                    writeDataColumn(TelbetixDataColumnBuilder.builder()
                            .name(oavName)
                            .obj(oav.getType())
                            .title(definition.getOavs().get(oavName).getDescription())
                            .build());
                }
                TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
                rowBuilder.cell("OBJ", TelbetixDataCellBuilder.builder().obj(telbetixEntity.getType(), telbetixEntity.getParameter(), telbetixEntity.getCode()).build());
                for (String oavName : telbetixEntity.getOavs().keySet()) {
                    EntityOav oav = telbetixEntity.getOavs().get(oavName);
                    rowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().obj(oav.getType(), oav.getParameter(), oav.getValue().toString()).build());
                }
                // Nothing follows the row here, because this variant writes no action buttons.
                writeDataRow(rowBuilder.build());
            } else {
                writeMessage(TelbetixMessageBuilder.builder().message("Object " + type + ";" + parameter + ";" + code + " not found").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).build());
            }
        }
    }
}
