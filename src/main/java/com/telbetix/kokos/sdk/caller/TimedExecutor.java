package com.telbetix.kokos.sdk.caller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task and gives up on it after a timeout in seconds. The task's own exception is thrown
 * again unchanged.
 */
public class TimedExecutor {

    public static void execute(Runnable task, int timeoutSeconds) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(task).get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw (Error) e.getCause();
        } catch (TimeoutException e) {
            throw new TimeoutException("Execution exceeded the timeout of " + timeoutSeconds + " s");
        } finally {
            executor.shutdownNow();
        }
    }
}
