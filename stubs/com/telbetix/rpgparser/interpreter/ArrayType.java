// Stand-in for the RPG interpreter's array type.
package com.telbetix.rpgparser.interpreter;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of so many elements of one type.
 */
public class ArrayType extends Type {

    private final Type element;
    private final int dim;

    public ArrayType(Type element, int dim) {
        this.element = element;
        this.dim = dim;
    }

    @Override
    public int getSize() {
        return element.getSize() * dim;
    }

    @Override
    public Value blank() {
        return fromText("");
    }

    @Override
    public Value fromText(String text) {
        List<Value> elements = new ArrayList<>();
        for (int i = 0; i < dim; i++) {
            int start = Math.min(i * element.getSize(), text.length());
            elements.add(element.fromText(text.substring(start, Math.min(start + element.getSize(), text.length()))));
        }
        return new ArrayValue(elements);
    }

    @Override
    public String toText(Value value) {
        StringBuilder text = new StringBuilder();
        ArrayValue array = value.asArray();
        for (int i = 1; i <= array.arrayLength(); i++) {
            text.append(element.toText(array.getElement(i)));
        }
        return text.toString();
    }
}
