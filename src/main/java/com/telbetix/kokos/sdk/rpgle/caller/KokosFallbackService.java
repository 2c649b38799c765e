package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.OutputStream;

/**
 * The service every fun is handed to; the configuration names which one.
 */
public abstract class KokosFallbackService {

    protected OutputStream out;
    protected TelbetixDataStructurePrinter printer;
    protected ProgramCaller programCaller;

    void init(ProgramCaller programCaller) {
        this.programCaller = programCaller;
        this.out = programCaller.getOut();
        this.printer = programCaller.getPrinter();
    }

    public abstract void execute(Fun fun, ExecutionContext executionContext) throws Exception;
}
