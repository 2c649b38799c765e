/*
 * Defines the contract for a key-value store of cube data. Subclasses implement get, set and the
 * AutoCloseable close, and the base class only keeps the execution context passed to its
 * constructor.
 */
package com.telbetix.kokos.cube.providers;

import com.telbetix.kokos.sdk.model.ExecutionContext;

public abstract class DataSourceProvider<T> implements AutoCloseable {

    private final ExecutionContext context;

    public DataSourceProvider(ExecutionContext context) {
        this.context = context;
    }

    public abstract T get(String key) throws Exception;

    public abstract void set(String key, T data) throws Exception;

    public ExecutionContext getContext() {
        return this.context;
    }

}
