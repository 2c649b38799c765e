package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.service.ServiceEntityDAO;
import com.telbetix.kokos.entities.dao.sql.SQLEntityDAO;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.model.definition.ServiceDataSourceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the instances of one entity class. Each slice of the definition goes through
 * the DAO of its data source (a table or query through SQL, a service through its funs); the main
 * slice drives the reads, and the other slices are read by id and merged into the same entity.
 */
public class EntityManager implements AutoCloseable {

    private final ExecutionContext executionContext;
    private final EntityDefinition entityDefinition;
    /**
     * The DAOs of the finds whose rows are still to be read; closed with the manager.
     */
    private final List<AbstractEntityDAO> openDaos = new ArrayList<>();

    public EntityManager(ExecutionContext executionContext, String type, String parameter) throws Exception {
        this.executionContext = executionContext;
        this.entityDefinition = EntityDefinitionManager.getDefinition(type, parameter, executionContext);
    }

    public EntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    /**
     * The entity with the code, or null when the main slice has no such row. Entities read are
     * kept in the context's cache, when it has one.
     */
    public Entity findById(EntityContext entityContext, String code) throws Exception {
        if (entityDefinition.getType().equals(EntityDefinitionManager.CLASS_TYPE)) {
            return findClass(entityDefinition.getParameter() + code);
        }
        String cacheKey = entityDefinition.getType() + entityDefinition.getParameter() + ";" + code;
        if (entityContext.getCache() != null && entityContext.getCache().containsKey(cacheKey)) {
            return entityContext.getCache().get(cacheKey);
        }
        EntitySliceDefinition main = entityDefinition.getSlices().getFirst();
        EntitySlice slice;
        try (AbstractEntityDAO dao = newDao(main)) {
            slice = dao.findById(executionContext, entityContext, main, oavList(main, null), idOav(main, code));
        }
        Entity entity = slice != null ? toEntity(slice, null) : null;
        if (entityContext.getCache() != null) {
            entityContext.getCache().put(cacheKey, entity);
        }
        return entity;
    }

    /**
     * The entity class as an instance of the class OG, described by its definition, or null when
     * it has none.
     */
    private Entity findClass(String entityClass) throws Exception {
        EntityDefinition definition = entityClass.length() < 2 ? null
                : EntityDefinitionManager.findDefinition(entityClass.substring(0, 2), entityClass.substring(2), executionContext);
        if (definition == null) {
            return null;
        }
        Entity entity = toEntity(entityClass, Map.of());
        entity.setDescription(definition.getDescription());
        return entity;
    }

    public Iterator<Entity> find(EntityContext entityContext, List<RawFilterModel> filters, List<RawOrderByModel> orderBy) throws Exception {
        return find(entityContext, filters, orderBy, null);
    }

    /**
     * The entities that match all filters (each joined to the one before by its logical operator),
     * in the order asked; filters and order name attributes of the main slice.
     */
    public Iterator<Entity> find(EntityContext entityContext, List<RawFilterModel> filters, List<RawOrderByModel> orderBy,
            List<ProjectionModel> projections) throws Exception {
        entityContext.setFilters(filters != null ? toFilterModels(filters) : null);
        entityContext.setOrderByOavs(orderBy);
        Set<String> oavNames = projectedOavs(projections);
        EntitySliceDefinition main = entityDefinition.getSlices().getFirst();
        return toEntities(openDao(main).find(executionContext, entityContext, main, oavList(main, oavNames)), oavNames);
    }

    public Iterator<Entity> findMany(EntityContext entityContext, List<String> ids, List<RawOrderByModel> orderBy,
            List<ProjectionModel> projections) throws Exception {
        entityContext.setOrderByOavs(orderBy);
        Set<String> oavNames = projectedOavs(projections);
        EntitySliceDefinition main = entityDefinition.getSlices().getFirst();
        List<EntityOav> idOavs = ids.stream().map(id -> idOav(main, id)).toList();
        return toEntities(openDao(main).findMany(executionContext, entityContext, main, oavList(main, oavNames), idOavs), oavNames);
    }

    /**
     * Creates the entity in every slice, with the values of the attributes each slice defines.
     */
    public Entity create(EntityContext entityContext, String id, Map<String, String> oavValues) throws Exception {
        Map<String, EntityOav> values = new HashMap<>();
        String code = null;
        for (EntitySliceDefinition sliceDefinition : entityDefinition.getSlices()) {
            EntitySlice created;
            try (AbstractEntityDAO dao = newDao(sliceDefinition)) {
                created = dao.create(executionContext, entityContext, sliceDefinition, toSlice(sliceDefinition, id, oavValues));
            }
            if (code == null) {
                Object key = created.getOavs().get(sliceDefinition.getKeyOav()).getValue();
                code = key != null ? key.toString() : null;
            }
            created.getOavs().forEach(values::putIfAbsent);
        }
        return toEntity(code, values);
    }

    /**
     * Updates the given attributes, in the slices that define any of them.
     */
    public void update(EntityContext entityContext, String id, Map<String, String> oavValues) throws Exception {
        for (EntitySliceDefinition sliceDefinition : entityDefinition.getSlices()) {
            EntitySlice slice = toSlice(sliceDefinition, id, oavValues);
            if (slice.getOavs().size() > 1) {
                try (AbstractEntityDAO dao = newDao(sliceDefinition)) {
                    dao.update(executionContext, entityContext, sliceDefinition, slice);
                }
            }
        }
    }

    public void delete(EntityContext entityContext, String id) throws Exception {
        for (EntitySliceDefinition sliceDefinition : entityDefinition.getSlices()) {
            try (AbstractEntityDAO dao = newDao(sliceDefinition)) {
                dao.delete(executionContext, entityContext, sliceDefinition, idOav(sliceDefinition, id));
            }
        }
    }

    @Override
    public void close() throws Exception {
        for (AbstractEntityDAO dao : openDaos) {
            dao.close();
        }
    }

    private AbstractEntityDAO newDao(EntitySliceDefinition sliceDefinition) {
        return sliceDefinition.getDataSourceDefinition() instanceof ServiceDataSourceDefinition
                ? new ServiceEntityDAO() : new SQLEntityDAO();
    }

    private AbstractEntityDAO openDao(EntitySliceDefinition sliceDefinition) {
        AbstractEntityDAO dao = newDao(sliceDefinition);
        openDaos.add(dao);
        return dao;
    }

    private EntityOav idOav(EntitySliceDefinition sliceDefinition, String code) {
        OavDefinition keyDef = sliceDefinition.getOavs().get(sliceDefinition.getKeyOav());
        return new EntityOav(keyDef.getEntityType(), keyDef.getEntityParameter(), code);
    }

    /**
     * The slice's attributes among the names (all of them for null), always with its key.
     */
    private List<String> oavList(EntitySliceDefinition sliceDefinition, Set<String> oavNames) {
        List<String> oavList = new ArrayList<>();
        for (String oavName : sliceDefinition.getOavs().keySet()) {
            if (oavNames == null || oavNames.contains(oavName) || oavName.equals(sliceDefinition.getKeyOav())) {
                oavList.add(oavName);
            }
        }
        return oavList;
    }

    /**
     * The attributes that the projections keep, or null for all. Inclusions count only when there
     * is no exclusion; the id and description attributes are always kept.
     */
    private Set<String> projectedOavs(List<ProjectionModel> projections) {
        if (projections == null) {
            return null;
        }
        Set<String> included = ProjectionModel.getIncludedOavsSet(projections);
        Set<String> excluded = ProjectionModel.getExcludedOavsSet(projections);
        boolean includeOnly = excluded.isEmpty() && !included.isEmpty();
        Set<String> oavNames = new HashSet<>();
        for (String oavName : entityDefinition.getOavs().keySet()) {
            if (includeOnly ? included.contains(oavName) : !excluded.contains(oavName)) {
                oavNames.add(oavName);
            }
        }
        oavNames.add(entityDefinition.getIdOav());
        oavNames.add(entityDefinition.getDescriptionOav());
        return oavNames;
    }

    private List<FilterModel> toFilterModels(List<RawFilterModel> filters) {
        List<FilterModel> filterModels = new ArrayList<>();
        for (RawFilterModel raw : filters) {
            FilterModel filter = new FilterModel();
            filter.setOav(raw.getOav());
            filter.setOperator(Arrays.stream(FilterModel.Operator.values())
                    .filter(o -> o.getRawValue().equalsIgnoreCase(raw.getOperator()) || o.getAlphanumericValue().equalsIgnoreCase(raw.getOperator()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Operator " + raw.getOperator() + " unsupported")));
            boolean list = filter.getOperator() == FilterModel.Operator.inlist || filter.getOperator() == FilterModel.Operator.outOfList;
            filter.setValue(list ? new ArrayList<Object>(Arrays.asList(raw.getValue().split(","))) : raw.getValue());
            if (raw.getLogicalOperator() != null && !raw.getLogicalOperator().isBlank()) {
                filter.setLogicalOperator(FilterModel.LogicalOperator.valueOf(raw.getLogicalOperator().toUpperCase()));
            }
            filterModels.add(filter);
        }
        return filterModels;
    }

    /**
     * A slice holding the key and the values of the attributes the slice defines.
     */
    private EntitySlice toSlice(EntitySliceDefinition sliceDefinition, String id, Map<String, String> oavValues) {
        EntitySlice slice = new EntitySlice();
        slice.setCode(id);
        sliceDefinition.getOavs().forEach((oavName, oavDef) -> {
            if (oavName.equals(sliceDefinition.getKeyOav()) || oavValues.containsKey(oavName)) {
                String value = oavName.equals(sliceDefinition.getKeyOav()) ? id : oavValues.get(oavName);
                slice.getOavs().put(oavName, new EntityOav(oavDef.getEntityType(), oavDef.getEntityParameter(), value));
            }
        });
        return slice;
    }

    private Iterator<Entity> toEntities(Iterator<EntitySlice> slices, Set<String> oavNames) {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return slices.hasNext();
            }

            @Override
            public Entity next() {
                try {
                    return toEntity(slices.next(), oavNames);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * The entity of a main slice row, with the other slices that hold any attribute asked read by
     * its code.
     */
    private Entity toEntity(EntitySlice mainSlice, Set<String> oavNames) throws Exception {
        Map<String, EntityOav> values = new HashMap<>(mainSlice.getOavs());
        List<EntitySliceDefinition> slices = entityDefinition.getSlices();
        for (EntitySliceDefinition sliceDefinition : slices.subList(1, slices.size())) {
            List<String> oavList = oavList(sliceDefinition, oavNames);
            if (oavList.size() > 1) {
                try (AbstractEntityDAO dao = newDao(sliceDefinition)) {
                    EntitySlice slice = dao.findById(executionContext, new EntityContext(), sliceDefinition, oavList,
                            idOav(sliceDefinition, mainSlice.getCode()));
                    if (slice != null) {
                        slice.getOavs().forEach(values::putIfAbsent);
                    }
                }
            }
        }
        return toEntity(mainSlice.getCode(), values);
    }

    /**
     * The entity with the code and the values, ordered as the definition's attributes.
     */
    private Entity toEntity(String code, Map<String, EntityOav> values) {
        Entity entity = new Entity();
        entity.setType(entityDefinition.getType());
        entity.setParameter(entityDefinition.getParameter());
        entity.setCode(code);
        for (String oavName : entityDefinition.getOavs().keySet()) {
            if (values.containsKey(oavName)) {
                entity.getOavs().put(oavName, values.get(oavName));
            }
        }
        EntityOav description = entity.getOavs().get(entityDefinition.getDescriptionOav());
        entity.setDescription(description != null && description.getValue() != null ? description.getValue().toString() : null);
        entity.setActions(entityDefinition.getActions());
        return entity;
    }
}
