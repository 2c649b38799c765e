/*
 * Serves three functions over entity definitions that are flagged as externally defined. GET.DSL
 * and DEL.DSL resolve the definition from the key of object 1, which holds the type in its first
 * two characters and the parameter in the rest. GET.DSL writes the definition as JSON, either as
 * one cell in a one-column grid or as a data node. SET.DSL reads a Base64 JSON definition from
 * DATA(...) in the INPUT and stores it. DEL.DSL removes it from the Mongo store for the caller's
 * app and reports the outcome as a message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.entities.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.entities.dao.document.MongoExternalEntityDefinitionDAO;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KS_202_04 extends KokosService {

    /**
     * Used both as the column name and as the cell key of the single row, so the two must stay
     * equal for the cell to land in the column.
     */
    private static final String COL_ID = "DSL";

    @ServiceMethod("GET.DSL")
    public void importDSL(Fun fun, ExecutionContext context) throws Exception {
        // All three calls check the same object 1, and the component only changes the usage text,
        // so a bad object always fails on the first call with the EXB form.
        validateFun(fun, "EXB", "GET.DSL");
        validateFun(fun, "HTM", "GET.DSL");
        validateFun(fun, "TRE", "GET.DSL");

        EntityDefinition entityDefinition = getEntityDefinition(fun, context);
        // The same mapper parses SET.DSL input, so JSON returned here can be Base64-encoded and
        // sent back to SET.DSL.
        String json = KokosTelbetixEntityConfiguration.getInstance().getJsonEntityDefinitionMapper().writeValueAsString(entityDefinition);

        switch (fun.getComponent()) {
            case "EXB":
                // The column length is the JSON length, so the whole string fits in the one cell.
                writeDataColumn(TelbetixDataColumnBuilder.builder().name(
                        COL_ID).title("JSON entity definition").length(json.length()).build());
                writeDataRow(TelbetixDataRowBuilder.builder().cell(
                        COL_ID, TelbetixDataCellBuilder.builder().objK(json).build()).build());
                break;
            case "TRE":
            case "HTM":
                writeDataNode(TelbetixDataNodeBuilder.builder().value(json).build(), false);
                break;
            default:
                throw new IllegalArgumentException("Component " + fun.getComponent() + " unsupported");
        }
    }

    @ServiceMethod("SET.DSL")
    public void exportDSL(Fun fun, ExecutionContext context) throws Exception {
        validateFun(fun, "FBK", "SET.DSL");
        EntityDefinition newEntityDefinition = getEntityDefinitionByFUNInput(fun.getINPUT());
        EntityDefinitionManager.storeEntityDefinition(context, newEntityDefinition);

        String message = "Successfully updated entity definition";
        TelbetixMessage.TelbetixMessageGravity gravity = TelbetixMessage.TelbetixMessageGravity.INFO;
        writeMessage(TelbetixMessageBuilder.builder().message(message).gravity(gravity).build());
    }

    @ServiceMethod("DEL.DSL")
    public void deleteDSL(Fun fun, ExecutionContext context) throws Exception {
        validateFun(fun, "FBK", "DEL.DSL");
        EntityDefinition entityDefinition = getEntityDefinition(fun, context);
        String app = context.getUser().getApp();
        // The count of removed documents decides the message gravity below.
        long aff = new MongoExternalEntityDefinitionDAO().delete(app, entityDefinition.getType(), entityDefinition.getParameter());


        String message = "Deleted entity definition";
        TelbetixMessage.TelbetixMessageGravity gravity = TelbetixMessage.TelbetixMessageGravity.INFO;

        // More than one removed document gives a WARNING, while zero removed still reports INFO
        // with the same text.
        if (aff > 1) {
            gravity = TelbetixMessage.TelbetixMessageGravity.WARNING;
        }

        writeMessage(TelbetixMessageBuilder.builder().message(message).gravity(gravity).build());
    }

    /**
     * Object 1 must have type OG in any case, an empty parameter and a non-empty key; a null T, P
     * or K raises NullPointerException from equalsIgnoreCase instead of the usage message.
     */
    private void validateFun(Fun fun, String comp, String method) {
        FunObject funObj = fun.getObj1();

        if (funObj == null
                || !funObj.getT().equalsIgnoreCase("OG")
                || !funObj.getP().equalsIgnoreCase("")
                || funObj.getK().equalsIgnoreCase("")) {
            throw new IllegalArgumentException(
                    String.format("FUN specified is not right, please usage: F(%s;%s;%s) 1(OG;;<entityName>)", comp, this.getClass().getSimpleName(), method)
            );
        }
    }


    private EntityDefinition getEntityDefinition(Fun fun, ExecutionContext context) throws Exception {
        FunObject funObj = fun.getObj1();

        // Padding to two characters keeps substring(0, 2) in range: key "A" becomes "A ", giving
        // type "A" and an empty parameter, while "ARCLI" gives type "AR" and parameter "CLI".
        String typeParameter = String.format("%-2s", funObj.getK());
        EntityDefinition entityDefinition = EntityDefinitionManager.getDefinition(
                typeParameter.substring(0, 2).trim().toUpperCase(),
                typeParameter.substring(2).trim().toUpperCase(),
                context);

        // Only definitions marked as externally defined can be read or deleted here.
        if (!entityDefinition.isExternalDefined()) {
            throw new IllegalArgumentException("Unable to handle entity definition, cause: missing @ExternalDefinitionEntity");
        }

        return entityDefinition;
    }


    private EntityDefinition getEntityDefinitionByFUNInput(
            String input) throws Exception {

        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException("INPUT parameter in FUN is empty or missing");
        }

        // The lazy group stops at the first closing parenthesis, and only the first DATA(...) in
        // the INPUT is used.
        Pattern pattern = Pattern.compile("DATA\\s*\\((.*?)\\)", Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String base64 = matcher.group(1).trim();
            if (base64.isEmpty()) {
                throw new IllegalArgumentException("Content of DATA variable is empty");
            }
            // The Base64 text is decoded as UTF-8 before JSON parsing; invalid Base64 makes the
            // decoder throw IllegalArgumentException.
            return KokosTelbetixEntityConfiguration.getInstance().getJsonEntityDefinitionMapper().readValue(
                    new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8),
                    EntityDefinition.class);
        } else {
            throw new IllegalArgumentException("Missing DATA variable in INPUT parameter");
        }

    }
}
