// Stand-in for the RPG interpreter's data structure type.
package com.telbetix.rpgparser.interpreter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data structure: its subfields by name, laid one after the other.
 */
public class DataStructureType extends Type {

    private final Map<String, FieldDefinition> fields = new LinkedHashMap<>();
    private int size;

    public void addField(String name, Type type) {
        fields.put(name, new FieldDefinition(name, type, size, size + type.getSize(), null, null, null, null,
                false, null, null, false, null));
        size += type.getSize();
    }

    public FieldDefinition getField(String name) {
        FieldDefinition field = fields.get(name);
        if (field == null) {
            throw new IllegalArgumentException("Field " + name + " not found in data structure");
        }
        return field;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public Value blank() {
        DataStructValue value = new DataStructValue("", size);
        fields.values().forEach(field -> value.set(field, field.getType().blank()));
        return value;
    }

    @Override
    public Value fromText(String text) {
        return new DataStructValue(text, size);
    }

    @Override
    public String toText(Value value) {
        return value.asString().getValue();
    }
}
