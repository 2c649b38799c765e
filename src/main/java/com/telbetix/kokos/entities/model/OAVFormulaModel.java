package com.telbetix.kokos.entities.model;

import java.util.List;
import java.util.Set;

/**
 * A formula: from each instance of an entity class, the chain of attributes to follow, each one
 * an attribute of the entity the attribute before it names.
 */
public class OAVFormulaModel {

    private final String entityClass;
    private final Set<String> instanceIds;
    private final List<String> oavCodes;

    public OAVFormulaModel(String entityClass, Set<String> instanceIds, List<String> oavCodes) {
        this.entityClass = entityClass;
        this.instanceIds = instanceIds;
        this.oavCodes = oavCodes;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public Set<String> getInstanceIds() {
        return instanceIds;
    }

    public List<String> getOavCodes() {
        return oavCodes;
    }
}
