/*
 * Lays out a program's parameters from its RPGLE interface. completeParams fills in every
 * parameter the program declares, at its blank value when not given. ProgramEntry then reads and
 * writes that map by name. Each access first looks the name up in the program's parameter types
 * and throws IllegalArgumentException for an unknown one. Field access on a data structure goes
 * through its DataStructureType. getParams gives the map to hand to ProgramCaller.callProgram.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

/**
 * Builds the parameters of a program by name, laid out from the program's RPGLE interface source.
 */
public class RpgProgramHelper {

    private final RpgProgram program;

    public RpgProgramHelper(RpgProgram program) {
        this.program = program;
    }

    /**
     * Every parameter at its blank value.
     */
    public ProgramEntry newProgramEntry() {
        // Starting from an empty map, every parameter comes back at its blank value.
        return new ProgramEntry(program.completeParams(new LinkedHashMap<>()));
    }

    /**
     * The parameters given, and the missing ones at their blank value.
     */
    public ProgramEntry newProgramEntryByParams(LinkedHashMap<String, Value> params) {
        return new ProgramEntry(program.completeParams(params));
    }

    public class ProgramEntry {

        private final LinkedHashMap<String, Value> params;

        private ProgramEntry(LinkedHashMap<String, Value> params) {
            this.params = params;
        }

        /**
         * type is called only to reject names the program does not declare.
         */
        public Value getValue(String name) {
            type(name);
            return params.get(name);
        }

        /**
         * The value is stored as given, with no conversion to the parameter's type.
         */
        public void setValue(String name, Value value) {
            type(name);
            params.put(name, value);
        }

        /**
         * Sets a parameter from its text, as its type reads it.
         */
        public void setValue(String name, String text) {
            // For example, text for a numeric parameter becomes a numeric value.
            params.put(name, type(name).fromText(text));
        }

        public Value getFieldValue(String dataStructure, String field) {
            // structure checks that the parameter is a data structure before the cast is reached,
            // and getField resolves the field's name.
            return ((DataStructValue) getValue(dataStructure)).get(structure(dataStructure).getField(field));
        }

        public void setFieldValue(String dataStructure, String field, Value value) {
            ((DataStructValue) getValue(dataStructure)).set(structure(dataStructure).getField(field), value);
        }

        /**
         * Returns the entry's own map, not a copy, so later setValue calls show in it.
         */
        public LinkedHashMap<String, Value> getParams() {
            return params;
        }

        /**
         * The name must match a declared parameter exactly.
         */
        private Type type(String name) {
            Type type = program.getParameters().get(name);
            if (type == null) {
                throw new IllegalArgumentException("Parameter " + name + " not found in program " + program.getName());
            }
            return type;
        }

        private DataStructureType structure(String name) {
            if (type(name) instanceof DataStructureType structure) {
                return structure;
            }
            throw new IllegalArgumentException("Parameter " + name + " of program " + program.getName() + " is not a data structure");
        }
    }
}
