package com.telbetix.kokos.sdk.util.batch;

import com.telbetix.kokos.sdk.model.ExecutionContext;

public class BatchUtils {

    /**
     * A fun runs as a batch when its execution context says so.
     */
    public static boolean isBatch(ExecutionContext context) {
        return context.isBatch();
    }
}
