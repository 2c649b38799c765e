/*
 * Plain mutable holder for one entity instance. Readers fill it, and callers such as the formula
 * resolver look attributes up by code in getOavs.
 */
package com.telbetix.kokos.entities.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity instance: its class (type and parameter), code and description, its attribute values
 * in definition order and the actions of its definition.
 */
public class Entity {

    private String type;
    private String parameter;
    private String code;
    private String description;
    /**
     * LinkedHashMap keeps insertion order. There is no setter, so attributes are added through the
     * map that getOavs returns.
     */
    private LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
    /**
     * Starts as an empty ordered map; setActions replaces the map as a whole.
     */
    private Map<String, EntityAction> actions = new LinkedHashMap<>();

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the entity's own map, so changes made to it change the entity.
     */
    public LinkedHashMap<String, EntityOav> getOavs() {
        return oavs;
    }

    public Map<String, EntityAction> getActions() {
        return actions;
    }

    public void setActions(Map<String, EntityAction> actions) {
        this.actions = actions;
    }
}
