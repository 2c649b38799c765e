package com.telbetix.kokos.cube.model;

import java.util.List;

/**
 * An entity class joined to the cube rows, on the conditions that all must hold.
 */
public class Relation {

    private final String entity;
    private final List<ConditionItem> conditions;

    public Relation(String entity, List<ConditionItem> conditions) {
        this.entity = entity;
        this.conditions = conditions;
    }

    public String getEntity() {
        return entity;
    }

    public List<ConditionItem> getConditions() {
        return conditions;
    }
}
