package com.telbetix.kokos.cube.model;

/**
 * A join condition: the cube row's attribute {@code field} equals the related entity's attribute
 * named by {@code value}.
 */
public class ConditionItem {

    private final String field;
    private final String value;

    public ConditionItem(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
