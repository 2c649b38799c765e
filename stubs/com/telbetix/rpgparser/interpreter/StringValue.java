// Stand-in for the RPG interpreter's string value.
package com.telbetix.rpgparser.interpreter;

import java.util.Objects;

public class StringValue extends Value {

    private final String value;
    private final boolean varying;

    public StringValue(String value, boolean varying) {
        this.value = value;
        this.varying = varying;
    }

    public String getValue() {
        return value;
    }

    public boolean getVarying() {
        return varying;
    }

    @Override
    public StringValue asString() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue other && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
