// Stand-in for the RPG interpreter's execution context: the configuration and system interface a
// run works with, open on this thread while the run lasts.
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.SystemInterface;

import java.util.function.Function;

public class MainExecutionContext {

    public static final MainExecutionContext INSTANCE = new MainExecutionContext();

    private final ThreadLocal<Context> current = new ThreadLocal<>();

    private MainExecutionContext() {
    }

    public boolean isCreated() {
        return current.get() != null;
    }

    /**
     * Runs main inside a context made of the configuration and the system interface.
     */
    public <T> T execute(Configuration configuration, SystemInterface systemInterface, Function<Context, T> main) {
        current.set(new Context(configuration, systemInterface));
        try {
            return main.apply(current.get());
        } finally {
            current.remove();
        }
    }

    public record Context(Configuration configuration, SystemInterface systemInterface) {
    }
}
