/*
 * Looks up an entity's description from its type, parameter and code, and writes it back into the
 * RPG program parameters. The incoming params are wrapped by the B£DEC0 helper, read, updated in
 * place and returned. Any failure is logged and reported by setting both error flags to "1"
 * instead of throwing.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(copy = "£DEC", description = "Decode code given a *CNTT type", changed = false)
public class Bua3DEC0 extends KokosProgram {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3DEC0.class.getName());

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper("B£DEC0");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);

        try {
            String type = programEntry.getValue("£DECTP").asString().getValue().trim();
            String parameter = programEntry.getValue("£DECPA").asString().getValue().trim();
            String code = programEntry.getValue("£DECCD").asString().getValue().trim();

            // The error flags are reset to "0" before the lookup, so a successful call or a blank
            // code reports no error.
            programEntry.setValue("£DEC35", new StringValue("0", false));
            programEntry.setValue("£DEC36", new StringValue("0", false));
            // A blank code skips the lookup entirely: the description fields keep whatever the
            // caller passed, and no error is raised.
            if (code != null && !code.isBlank()) {
                try (EntityManager em = new EntityManager(context, type, parameter)) {
                    Entity entity = em.findById(new EntityContext(), code);
                    if (entity == null) {
                        // Unlike the variable callback, a missing entity counts as an error here
                        // and ends in the catch below.
                        throw new Exception("Entity wit id " + type + parameter + " " + code + " not found");
                    }
                    // A null description becomes an empty string and is written both to £DECDE and
                    // to the £DECO_DESC field of £DECDO.
                    String description = entity.getDescription() != null ? entity.getDescription() : "";
                    programEntry.setValue("£DECDE", new StringValue(description, false));
                    programEntry.setFieldValue("£DECDO", "£DECO_DESC", new StringValue(description, false));
                }
            }

        } catch (Exception e) {
            // Any exception in the try ends here, including one from reading a parameter, so the
            // call itself returns normally with both flags set to "1".
            LOGGER.error("B£DEC0 exception", e);
            programEntry.setValue("£DEC35", new StringValue("1", false));
            programEntry.setValue("£DEC36", new StringValue("1", false));
        }

        return programEntry.getParams();
    }
}
