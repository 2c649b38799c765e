package com.telbetix.kokos.sdk.util;

/**
 * What a row of an update payload asks for.
 */
public enum UpdatePayloadOperation {
    INSERT,
    UPDATE,
    DELETE
}
