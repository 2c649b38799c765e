package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.io.OutputStream;

/**
 * What a service or program runs with: the fun, its execution context, the stream of the raw
 * answer and the printer of the structured one.
 */
public class ProgramCaller {

    private final Fun fun;
    private final ExecutionContext executionContext;
    private final OutputStream out;
    private final TelbetixDataStructurePrinter printer;
    private final TelbetixSpan parentSpan;

    public ProgramCaller(Fun fun, ExecutionContext executionContext, OutputStream out,
                         TelbetixDataStructurePrinter printer, TelbetixSpan parentSpan) {
        this.fun = fun;
        this.executionContext = executionContext;
        this.out = out;
        this.printer = printer;
        this.parentSpan = parentSpan;
    }

    public Fun getFun() {
        return fun;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public OutputStream getOut() {
        return out;
    }

    public TelbetixDataStructurePrinter getPrinter() {
        return printer;
    }

    public TelbetixSpan getParentSpan() {
        return parentSpan;
    }
}
