package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.rpgparser.execution.Configuration;

import java.util.List;

/**
 * Sends a fun whose service is no Java class to the RPGLE program of that name, which gets the fun
 * text as its first parameter.
 */
public class RpgleServiceCaller {

    private final ProgramCaller programCaller;

    public RpgleServiceCaller(ProgramCaller programCaller) {
        this.programCaller = programCaller;
    }

    public void dispatch(Fun fun) throws Exception {
        programCaller.getCommandLineProgram(fun.getService()).singleCall(List.of(fun.toString()), new Configuration());
    }
}
