package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;

import java.util.List;
import java.util.function.IntSupplier;

/**
 * A copy by its name, holding the statements of one of its inclusions in programs.
 */
public class DebuggingCopyStatementsHolder extends DebuggingSource {

    private List<String> statements;

    public DebuggingCopyStatementsHolder(Source source, String name, IntSupplier idSupplier) {
        super(source, name, idSupplier);
    }

    public void setStatements(List<String> statements) {
        this.statements = statements;
    }
}
