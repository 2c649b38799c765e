package com.telbetix.kokos.entities.model.definition;

/**
 * The data type of an attribute.
 */
public enum DataTypeDefinition {
    STRING,
    INTEGER,
    LONG,
    DECIMAL,
    BOOLEAN;

    public boolean isNumeric() {
        return this == INTEGER || this == LONG || this == DECIMAL;
    }
}
