// Stand-in for the RPG interpreter's data types.
package com.telbetix.rpgparser.interpreter;

/**
 * The type of a field: its size as text inside a data structure, its blank value, and the
 * conversions between its values and their text.
 */
public abstract class Type {

    public abstract int getSize();

    public abstract Value blank();

    public abstract Value fromText(String text);

    public abstract String toText(Value value);
}
