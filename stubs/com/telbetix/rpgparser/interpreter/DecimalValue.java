// Stand-in for the RPG interpreter's decimal value.
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

public class DecimalValue extends Value {

    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getBigDecimal() {
        return value;
    }

    @Override
    public StringValue asString() {
        return new StringValue(value.toPlainString(), false);
    }

    @Override
    public DecimalValue asDecimal() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DecimalValue other && value.compareTo(other.value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }
}
