// Stand-in for the RPG interpreter's integer value.
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

public class IntValue extends Value {

    private final long value;

    public IntValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public StringValue asString() {
        return new StringValue(Long.toString(value), false);
    }

    @Override
    public IntValue asInt() {
        return this;
    }

    @Override
    public DecimalValue asDecimal() {
        return new DecimalValue(BigDecimal.valueOf(value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntValue other && value == other.value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
