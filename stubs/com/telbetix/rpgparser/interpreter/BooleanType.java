// Stand-in for the RPG interpreter's indicator type.
package com.telbetix.rpgparser.interpreter;

public class BooleanType extends Type {

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public Value blank() {
        return BooleanValue.Companion.getFALSE();
    }

    @Override
    public Value fromText(String text) {
        return BooleanValue.Companion.of("1".equals(text.trim()));
    }

    @Override
    public String toText(Value value) {
        return value.asBoolean().getValue() ? "1" : "0";
    }
}
