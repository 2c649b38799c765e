/*
 * One attribute value together with the class (type and parameter) of the entity it refers to. The
 * formula resolver opens that class and uses the value's string form as the code.
 */
package com.telbetix.kokos.entities.model;

/**
 * An attribute value of an entity instance (OAV): the value with the object type and parameter
 * it has.
 */
public class EntityOav {

    private String type;
    private String parameter;
    private Object value;
    /**
     * False unless setReadOnly is called; neither constructor sets it.
     */
    private boolean readOnly;

    /**
     * Leaves type, parameter and value null.
     */
    public EntityOav() {
    }

    public EntityOav(String type, String parameter, Object value) {
        this.type = type;
        this.parameter = parameter;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
