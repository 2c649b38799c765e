// Stand-in for the RPG interpreter's indicator value.
package com.telbetix.rpgparser.interpreter;

/**
 * An indicator, written "1" or "0".
 */
public class BooleanValue extends Value {

    public static final Companion Companion = new Companion();

    private static final BooleanValue TRUE = new BooleanValue(true);
    private static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public StringValue asString() {
        return new StringValue(value ? "1" : "0", false);
    }

    @Override
    public BooleanValue asBoolean() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BooleanValue other && value == other.value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    public static final class Companion {

        private Companion() {
        }

        public BooleanValue getTRUE() {
            return TRUE;
        }

        public BooleanValue getFALSE() {
            return FALSE;
        }

        public BooleanValue of(boolean value) {
            return value ? TRUE : FALSE;
        }
    }
}
