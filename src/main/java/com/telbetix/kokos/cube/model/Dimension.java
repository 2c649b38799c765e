package com.telbetix.kokos.cube.model;

/**
 * A column the rows are grouped by: the value of an attribute, or one computed from the source
 * fields (CONCAT joins their values).
 */
public class Dimension extends CubeField {

    private final String fieldToGroup;
    private final String functionToCompute;
    private final String[] sourceFields;

    public Dimension(String attribute, String fieldToGroup, String functionToCompute, String[] sourceFields) {
        super(attribute);
        this.fieldToGroup = fieldToGroup;
        this.functionToCompute = functionToCompute;
        this.sourceFields = sourceFields;
    }

    public String getFieldToGroup() {
        return fieldToGroup;
    }

    public String getFunctionToCompute() {
        return functionToCompute;
    }

    public String[] getSourceFields() {
        return sourceFields;
    }
}
