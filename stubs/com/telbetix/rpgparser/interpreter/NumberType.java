// Stand-in for the RPG interpreter's numeric types.
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

/**
 * A number of so many digits and decimals: an integer, or a packed or zoned decimal. Inside a data
 * structure it is written right-aligned, with room for its sign and decimal point.
 */
public class NumberType extends Type {

    private final int digits;
    private final int decimals;
    private final boolean integer;

    public NumberType(int digits, int decimals, boolean integer) {
        this.digits = digits;
        this.decimals = decimals;
        this.integer = integer;
    }

    @Override
    public int getSize() {
        return digits + 1 + (decimals > 0 ? 1 : 0);
    }

    @Override
    public Value blank() {
        return fromText("0");
    }

    @Override
    public Value fromText(String text) {
        BigDecimal number = text.isBlank() ? BigDecimal.ZERO : new BigDecimal(text.trim());
        return integer ? new IntValue(number.longValue()) : new DecimalValue(number.setScale(decimals, java.math.RoundingMode.HALF_UP));
    }

    @Override
    public String toText(Value value) {
        String text = value.asString().getValue();
        return " ".repeat(Math.max(0, getSize() - text.length())) + text;
    }
}
