package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

/**
 * A Java program, called by name from services and from RPG code with its parameters by name.
 */
public abstract class KokosProgram implements Program {

    private ProgramCaller programCaller;

    void setProgramCaller(ProgramCaller programCaller) {
        this.programCaller = programCaller;
    }

    public abstract LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception;

    @Override
    public LinkedHashMap<String, Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params) throws Exception {
        return execute(params, programCaller.getExecutionContext());
    }

    public RpgProgramHelper getRpgProgramHelper(String programName) {
        return programCaller.getRpgProgramHelper(programName);
    }

    public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> params) throws Exception {
        return programCaller.callProgram(programName, params);
    }

    public TelbetixDataStructurePrinter getTelbetixDataStructurePrinter() {
        return programCaller.getPrinter();
    }
}
