package com.telbetix.kokos.cube.model;

/**
 * A column of a grouped cube: a {@link Dimension} or a {@link Measure}.
 */
public abstract class CubeField {

    private final String attribute;

    protected CubeField(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }
}
