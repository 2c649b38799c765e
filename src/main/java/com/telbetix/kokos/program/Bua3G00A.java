/*
 * Reads or writes a named cached variable for the RPG caller, as chosen by the £G00FU function
 * code. IN copies the cached value of the variable named in £G00TE into £G00RE. OUT saves £G00RE
 * under that name. The params are updated in place through the B£G00A helper and returned, and a
 * caught failure sets both error flags to true.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.me.cache.CacheManager;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(copy = "£G00", description = "Functions on LDA", changed = false)
public class Bua3G00A extends KokosProgram {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3G00A.class.getName());

    private static final String IN = "IN";
    private static final String OUT = "OUT";

    @Override
    public  LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper("B£G00A");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);

        // The flags are cleared first. A failure while reading £G00FU itself happens outside the
        // try and goes to the caller instead of setting the flags.
        programEntry.setValue("£G0035", BooleanValue.Companion.getFALSE());
        programEntry.setValue("£G0036", BooleanValue.Companion.getFALSE());

        String function = programEntry.getValue("£G00FU").asString().getValue().trim();

        try {
            // The match is exact after trim, so lowercase "in" is not recognised and ends in the
            // error branch.
            if (function.equals(IN)) {
                String variableName = programEntry.getFieldValue("£G00DA", "£G00TE").asString().getValue().trim();
                String variableValue = new CacheManager().readVariable(context, variableName);
                programEntry.setFieldValue("£G00DA", "£G00RE", new StringValue(variableValue, false));

            } else if (function.equals(OUT)) {
                String variableName = programEntry.getFieldValue("£G00DA", "£G00TE").asString().getValue().trim();
                // The value is trimmed before saving, so trailing blanks from a fixed-length field
                // are not stored.
                String variableValue = programEntry.getFieldValue("£G00DA", "£G00RE").asString().getValue().trim();
                new CacheManager().saveOrUpdateVariable(context, variableName, variableValue);

            } else {
                // Any other code, blank included, is reported through the two error flags and not
                // thrown to the caller.
                throw new Exception("Function not implemented");
            }
        } catch (Exception e) {
            LOGGER.error("£G00 error:", e);
            programEntry.setValue("£G0035", BooleanValue.Companion.getTRUE());
            programEntry.setValue("£G0036", BooleanValue.Companion.getTRUE());
        }

        return programEntry.getParams();
    }

}
