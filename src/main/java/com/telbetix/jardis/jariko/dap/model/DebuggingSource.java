package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;

import java.util.function.IntSupplier;

/**
 * A source a debug session works on (a program, a copy or a function): its source, its name and
 * the id drawn for it when it is made.
 */
public abstract class DebuggingSource {

    private final Source source;
    private final String name;
    private final int uniqueReferenceId;

    protected DebuggingSource(Source source, String name, IntSupplier idSupplier) {
        this.source = source;
        this.name = name;
        this.uniqueReferenceId = idSupplier.getAsInt();
    }

    public int getUniqueReferenceId() {
        return uniqueReferenceId;
    }

    public String getName() {
        return name;
    }

    public Source getSource() {
        return source;
    }
}
