package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.List;
import java.util.Map;

/**
 * What a data access works with besides the definition: the filters and order of a find, the
 * entities already read by id, and what a check reports about.
 */
public class EntityContext {

    private List<FilterModel> filters;
    private List<RawOrderByModel> orderByOavs;
    private Map<String, Entity> cache;
    private Debug debug;

    public List<FilterModel> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterModel> filters) {
        this.filters = filters;
    }

    public List<RawOrderByModel> getOrderByOavs() {
        return orderByOavs;
    }

    public void setOrderByOavs(List<RawOrderByModel> orderByOavs) {
        this.orderByOavs = orderByOavs;
    }

    /**
     * Entities already read by id, keyed by class and code; null when nothing is kept.
     */
    public Map<String, Entity> getCache() {
        return cache;
    }

    public void setCache(Map<String, Entity> cache) {
        this.cache = cache;
    }

    public Debug getDebug() {
        return debug;
    }

    /**
     * The attribute and the entity that a failed check names.
     */
    public static class Debug {

        private OavDefinition debugOav;
        private EntityDefinition debugEntity;

        public OavDefinition getDebugOav() {
            return debugOav;
        }

        public EntityDefinition getDebugEntity() {
            return debugEntity;
        }
    }
}
