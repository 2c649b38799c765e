package com.telbetix.kokos.cube.model;

import java.util.List;

/**
 * A cube as its DSL class defines it: name, description, the entity class its rows come from and
 * the relations that join other entities to them; once built, also its rows.
 */
public class Cube {

    private final String name;
    private final String description;
    private final String entity;
    private final List<Relation> relations;
    private List<CubeEntity> entities;

    public Cube(String name, String description, String entity, List<Relation> relations) {
        this.name = name;
        this.description = description;
        this.entity = entity;
        this.relations = relations;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEntity() {
        return entity;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public List<CubeEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<CubeEntity> entities) {
        this.entities = entities;
    }
}
