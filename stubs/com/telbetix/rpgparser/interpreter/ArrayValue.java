// Stand-in for the RPG interpreter's array value.
package com.telbetix.rpgparser.interpreter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An array whose elements are numbered from 1.
 */
public class ArrayValue extends Value {

    private final List<Value> elements;

    public ArrayValue(List<Value> elements) {
        this.elements = elements;
    }

    public int arrayLength() {
        return elements.size();
    }

    public Value getElement(int index) {
        return elements.get(index - 1);
    }

    public void setElement(int index, Value value) {
        elements.set(index - 1, value);
    }

    @Override
    public StringValue asString() {
        return new StringValue(elements.stream().map(e -> e.asString().getValue()).collect(Collectors.joining()), false);
    }

    @Override
    public ArrayValue asArray() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayValue other && elements.equals(other.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }
}
