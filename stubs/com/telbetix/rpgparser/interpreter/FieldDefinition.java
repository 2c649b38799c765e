// Stand-in for the RPG interpreter's field definition.
package com.telbetix.rpgparser.interpreter;

/**
 * A subfield of a data structure: its name, its type and where it starts. The field takes as many
 * characters as its type. The arguments after the offsets keep the call shape of the interpreter
 * and are not used by this stand-in.
 */
public class FieldDefinition {

    private final String name;
    private final Type type;
    private final int startOffset;

    public FieldDefinition(String name, Type type, Integer explicitStartOffset, Integer explicitEndOffset,
                           Object overriddenContainer, Object declaredArrayInLine, Object initializationValue,
                           Object position, boolean overlaying, Object keyword, Object declaredArray,
                           boolean varying, Object extra) {
        this.name = name;
        this.type = type;
        this.startOffset = explicitStartOffset == null ? 0 : explicitStartOffset;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getSize() {
        return type.getSize();
    }
}
