/*
 * Describes an entity class as Jackson reads and writes it. getOavs is left out of JSON and
 * rebuilt from the slices on every call.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.kokos.entities.model.EntityAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The definition of an entity class: its type and parameter, description, id and description
 * attributes, its slices (the first one is the main slice) and its actions.
 */
public class EntityDefinition {

    private String type;
    /**
     * It defaults to empty, so a class with no parameter is named by its type alone when type and
     * parameter are joined.
     */
    private String parameter = "";
    private String description;
    private String idOav;
    private String descriptionOav;
    private boolean externalDefined;
    private List<EntitySliceDefinition> slices = new ArrayList<>();
    /**
     * The LinkedHashMap keeps the actions in the order they were put in.
     */
    private LinkedHashMap<String, EntityAction> actions = new LinkedHashMap<>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIdOav() {
        return idOav;
    }

    public void setIdOav(String idOav) {
        this.idOav = idOav;
    }

    public String getDescriptionOav() {
        return descriptionOav;
    }

    public void setDescriptionOav(String descriptionOav) {
        this.descriptionOav = descriptionOav;
    }

    public boolean isExternalDefined() {
        return externalDefined;
    }

    public void setExternalDefined(boolean externalDefined) {
        this.externalDefined = externalDefined;
    }

    public List<EntitySliceDefinition> getSlices() {
        return slices;
    }

    public void setSlices(List<EntitySliceDefinition> slices) {
        this.slices = slices;
    }

    public LinkedHashMap<String, EntityAction> getActions() {
        return actions;
    }

    public void setActions(LinkedHashMap<String, EntityAction> actions) {
        this.actions = actions;
    }

    /**
     * The attributes of all slices, in slice order; the id attribute, in every slice, is the
     * first slice's.
     */
    @JsonIgnore
    public LinkedHashMap<String, OavDefinition> getOavs() {
        // A new map is built on each call, but its values are the slices' own OavDefinition
        // objects, so changes to them reach the slices.
        LinkedHashMap<String, OavDefinition> oavs = new LinkedHashMap<>();
        for (EntitySliceDefinition slice : slices) {
            // putIfAbsent makes the first slice that defines a code win for any code. Example:
            // slice 1 holds ID and NAME, slice 2 holds ID and CITY; the result is ID, NAME, CITY,
            // with ID taken from slice 1.
            slice.getOavs().forEach(oavs::putIfAbsent);
        }
        return oavs;
    }
}
