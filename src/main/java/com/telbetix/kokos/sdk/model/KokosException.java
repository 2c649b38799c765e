/*
 * Checked exception that carries only a message; ExecutionContext throws it for an unconfigured
 * app.
 */
package com.telbetix.kokos.sdk.model;

public class KokosException extends Exception {

    public KokosException(String message) {
        super(message);
    }
}
