package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;

import java.util.List;
import java.util.function.IntSupplier;

/**
 * A copy as included in a program, with the statements it brings there and the holder shared by
 * the copies of its name.
 */
public class DebuggingCopyInProgram extends DebuggingSource {

    private final List<String> statements;
    private DebuggingCopyStatementsHolder statementsHolder;

    public DebuggingCopyInProgram(Source source, String name, IntSupplier idSupplier, List<String> statements) {
        super(source, name, idSupplier);
        this.statements = statements;
    }

    public List<String> getStatements() {
        return statements;
    }

    public void setStatementsHolder(DebuggingCopyStatementsHolder statementsHolder) {
        this.statementsHolder = statementsHolder;
    }
}
