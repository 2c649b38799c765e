package com.telbetix.kokos.cube.model;

/**
 * A column computed over each group: COUNT of its rows, or SUM or AVG of the first source field.
 */
public class Measure extends CubeField {

    private final String function;
    private final String[] sourceFields;

    public Measure(String attribute, String function, String[] sourceFields) {
        super(attribute);
        this.function = function;
        this.sourceFields = sourceFields;
    }

    public String getFunction() {
        return function;
    }

    public String[] getSourceFields() {
        return sourceFields;
    }
}
