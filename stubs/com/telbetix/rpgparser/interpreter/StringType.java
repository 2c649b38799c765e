// Stand-in for the RPG interpreter's character type.
package com.telbetix.rpgparser.interpreter;

/**
 * A character field: fixed-length text padded with blanks, or varying text up to its length.
 */
public class StringType extends Type {

    private final int length;
    private final boolean varying;

    public StringType(int length, boolean varying) {
        this.length = length;
        this.varying = varying;
    }

    @Override
    public int getSize() {
        return length;
    }

    @Override
    public Value blank() {
        return fromText("");
    }

    @Override
    public Value fromText(String text) {
        return new StringValue(varying ? fit(text).stripTrailing() : fit(text), varying);
    }

    @Override
    public String toText(Value value) {
        return fit(value.asString().getValue());
    }

    private String fit(String text) {
        return text.length() >= length ? text.substring(0, length) : text + " ".repeat(length - text.length());
    }
}
