// Stand-in for the RPG interpreter's values (no RPG interpreter can be had here).
package com.telbetix.rpgparser.interpreter;

/**
 * A value of an RPG program: a string, an indicator, a number, an array or a data structure.
 */
public abstract class Value {

    public abstract StringValue asString();

    public DecimalValue asDecimal() {
        throw new UnsupportedOperationException(this + " is not a decimal");
    }

    public BooleanValue asBoolean() {
        throw new UnsupportedOperationException(this + " is not an indicator");
    }

    public IntValue asInt() {
        throw new UnsupportedOperationException(this + " is not an integer");
    }

    public ArrayValue asArray() {
        throw new UnsupportedOperationException(this + " is not an array");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + asString().getValue() + ")";
    }
}
