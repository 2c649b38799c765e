package com.telbetix.kokos.sdk.util;

public class ExceptionUtils {

    /**
     * The innermost cause of an exception, or the exception itself when it has none.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
