package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A Java service: the method whose {@link ServiceMethod} names the fun's function answers it, and
 * writes its answer through the write methods.
 */
public abstract class KokosService {

    protected OutputStream out;
    protected TelbetixDataStructurePrinter printer;
    protected ProgramCaller programCaller;

    public void execute(Fun fun, ProgramCaller programCaller) throws Exception {
        this.programCaller = programCaller;
        this.out = programCaller.getOut();
        this.printer = programCaller.getPrinter();
        String function = fun.getFunction() == null ? "" : fun.getFunction();
        for (Method method : getClass().getMethods()) {
            ServiceMethod serviceMethod = method.getAnnotation(ServiceMethod.class);
            if (serviceMethod != null && serviceMethod.value().equals(function)) {
                invoke(method, fun, programCaller.getExecutionContext());
                return;
            }
        }
        throw new KokosException("Function " + function + " not found in service " + fun.getService());
    }

    protected void invoke(Method method, Fun fun, ExecutionContext context) throws Exception {
        try {
            method.invoke(this, fun, context);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
    }

    public RpgProgramHelper getRpgProgramHelper(String programName) {
        return programCaller.getRpgProgramHelper(programName);
    }

    public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> params) throws Exception {
        return programCaller.callProgram(programName, params);
    }

    public void writeDataColumn(TelbetixDataColumn column) {
        printer.writeDataColumn(column);
    }

    public void writeDataColumns(List<TelbetixDataColumn> columns) {
        columns.forEach(printer::writeDataColumn);
    }

    public void writeDataRow(TelbetixDataRow row) {
        printer.writeDataRow(row);
    }

    /**
     * Nodes are written in the order given; the flag is kept for callers that pass it.
     */
    public void writeDataNode(TelbetixDataNode node, boolean flag) {
        printer.writeDataNode(node);
    }

    public void writeMessage(TelbetixMessage message) {
        printer.writeMessage(message);
    }

    public void writeSetup(TelbetixSetup setup) {
        printer.writeSetup(setup);
    }

    /**
     * Buttons go with the answer, after those written before.
     */
    public void writeButtons(List<TelbetixDataNode> buttons) {
        printer.writeButtons(buttons);
    }

    /**
     * Answers with the given text itself, as UTF-8, in place of the structured answer.
     */
    public void writeRawData(String data) throws IOException {
        out.write(data.getBytes(StandardCharsets.UTF_8));
    }

    public void writeSch(TelbetixSch sch) {
        printer.writeSch(sch);
    }

    public void writeLayout(TelbetixLayout layout) {
        printer.writeLayout(layout);
    }

    public void writeAction(TelbetixAction action) {
        printer.writeAction(action);
    }
}
