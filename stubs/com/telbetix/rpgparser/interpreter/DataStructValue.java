// Stand-in for the RPG interpreter's data structure value.
package com.telbetix.rpgparser.interpreter;

/**
 * A data structure: fixed-length text whose fields are read and written at their offsets.
 */
public class DataStructValue extends Value {

    private final StringBuilder text;

    public DataStructValue(String value, int len) {
        String fitted = value.length() > len ? value.substring(0, len) : value;
        this.text = new StringBuilder(fitted).append(" ".repeat(len - fitted.length()));
    }

    public Value get(FieldDefinition field) {
        int end = Math.min(field.getStartOffset() + field.getSize(), text.length());
        return field.getType().fromText(text.substring(Math.min(field.getStartOffset(), end), end));
    }

    public void set(FieldDefinition field, Value value) {
        text.replace(field.getStartOffset(), field.getStartOffset() + field.getSize(), field.getType().toText(value));
    }

    public String getValue() {
        return text.toString();
    }

    @Override
    public StringValue asString() {
        return new StringValue(text.toString(), false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStructValue other && text.toString().equals(other.text.toString());
    }

    @Override
    public int hashCode() {
        return text.toString().hashCode();
    }
}
