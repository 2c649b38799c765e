package com.telbetix.kokos.sdk.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times a named piece of work and logs its duration at debug level when it ends.
 */
public class TelbetixSpan implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixSpan.class);

    private String name;
    private long start;

    public TelbetixSpan startSpan(String name) {
        endSpan();
        this.name = name;
        this.start = System.nanoTime();
        return this;
    }

    public void endSpan() {
        if (name != null) {
            LOGGER.debug("{} took {} ms", name, (System.nanoTime() - start) / 1_000_000);
            name = null;
        }
    }

    @Override
    public void close() {
        endSpan();
    }
}
