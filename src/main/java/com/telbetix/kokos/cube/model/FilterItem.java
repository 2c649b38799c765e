package com.telbetix.kokos.cube.model;

/**
 * A test of an attribute against a value: EQ, NE, GT, LT, GE, LE, SC (contains), NS (does not
 * contain), BG (begins with) or ED (ends with).
 */
public class FilterItem {

    private final String field;
    private final String operator;
    private final String value;

    public FilterItem(String field, String operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }
}
