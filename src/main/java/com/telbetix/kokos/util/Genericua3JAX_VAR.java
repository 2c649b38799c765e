package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

/**
 * This abstract class is a utility class used by programs that print a jax
 * variable; this class unmarshalls parameters in the telbetix data structure and
 * prints the variable, making use of methods from the {@link KokosProgram}
 * class.
 *
 */
public abstract class Genericua3JAX_VAR extends KokosProgram {

    /**
     * Name of the data structure parameter and of the three fields that execute reads from it.
     */
    private static String DS_VARIABLES_PARAM = "£JaxDSVar";
    private static String DS_VARIABLES_FIELD_NAME_PARAM = "£JaxVarNam";
    private static String DS_VARIABLES_FIELD_TYPE_PARAM = "£JaxVarTip";
    private static String DS_VARIABLES_FIELD_VALUE_PARAM = "£JaxVarVal";

    /**
     * programName is a local name of program for which variables are printed
     */
    private String programName = null;

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context)
            throws Exception {
        // setProgramName must be called before execute; the helper is looked up by this name.
        if (programName == null)
            throw new RuntimeException("By using `Generic£JAX_VAR` you have to set `programName` with set method.");

        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper(this.programName);
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);
        TelbetixVariable variable = new TelbetixVariable();
        variable.setName(programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_NAME_PARAM).asString()
                .getValue().trim());
        // Only the type is lower-cased; name and value keep their case and are just trimmed.
        variable.setType(programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_TYPE_PARAM).asString()
                .getValue().toLowerCase().trim());
        variable.setValue(programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_VALUE_PARAM).asString()
                .getValue().trim());
        getTelbetixDataStructurePrinter().printVariable(variable);

        // The incoming params are returned unchanged; printing the variable is the only effect.
        return params;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

}
