/*
 * Turns annotated DSL classes into cubes and caches their rows. The define method reads the class
 * annotations into a Cube. The run method loads the entity rows, joins in the related entities,
 * and hands the rows, the query criteria and the annotated fields to CubeEntityStreamBuilder. The
 * build method stores that result in the cache under the cube name, while query and queryCacheOnly
 * read it back. The cache is chosen once in the constructor and is the only state shared between
 * calls.
 */
package com.telbetix.kokos.cube;

import com.telbetix.kokos.cube.annotations.CubeDimension;
import com.telbetix.kokos.cube.annotations.CubeFilter;
import com.telbetix.kokos.cube.annotations.CubeMeasure;
import com.telbetix.kokos.cube.annotations.CubeQuery;
import com.telbetix.kokos.cube.annotations.CubeRelation;
import com.telbetix.kokos.cube.annotations.TelbetixCube;
import com.telbetix.kokos.cube.model.ConditionItem;
import com.telbetix.kokos.cube.model.Cube;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.model.CubeField;
import com.telbetix.kokos.cube.model.Dimension;
import com.telbetix.kokos.cube.model.Filter;
import com.telbetix.kokos.cube.model.FilterItem;
import com.telbetix.kokos.cube.model.Measure;
import com.telbetix.kokos.cube.model.Order;
import com.telbetix.kokos.cube.model.Relation;
import com.telbetix.kokos.cube.providers.DataSourceProvider;
import com.telbetix.kokos.cube.providers.InMemoryDataSourceProvider;
import com.telbetix.kokos.cube.providers.RedisDataSourceProvider;
import com.telbetix.kokos.cube.utils.CubeEntityStreamBuilder;
import com.telbetix.kokos.cube.utils.CubeUtils;
import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines, queries and builds the cubes of DSL classes marked {@link TelbetixCube}. A cube's rows
 * are the instances of its entity class, with their values as text, each joined to the related
 * entities; its {@link CubeQuery} filters them, then its {@link CubeDimension} and
 * {@link CubeMeasure} fields group them, then the order and the limit apply. Built cubes are
 * cached under their name: in Redis when it answers, else in memory.
 */
public class CubeManager implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CubeManager.class);

    private final ExecutionContext context;
    /**
     * Either a Redis provider owned by this manager or the in-memory instance from getInstance;
     * close releases only the Redis one.
     */
    private final DataSourceProvider<List<CubeEntity>> cache;

    public CubeManager(ExecutionContext context) {
        this.context = context;
        this.cache = openCache(context);
    }

    private static DataSourceProvider<List<CubeEntity>> openCache(ExecutionContext context) {
        try {
            RedisDataSourceProvider redis = new RedisDataSourceProvider(context);
            try {
                // Probed here so that a Redis provider that cannot connect is not kept.
                redis.testConnection();
                return redis;
            } catch (Exception e) {
                // Closed before rethrowing, because the outer catch discards this provider and
                // falls back to memory.
                redis.close();
                throw e;
            }
        } catch (Exception e) {
            // Any exception from construction or from the probe is only logged, so creating a
            // manager does not fail when Redis is down.
            LOGGER.warn("Redis not available, cubes are cached in memory: {}", e.getMessage());
            return InMemoryDataSourceProvider.getInstance(context);
        }
    }

    /**
     * The cube that the class's {@link TelbetixCube} annotation defines, without rows.
     */
    public Cube define(Class<?> classDsl) throws Exception {
        // A null class and a class without the annotation both end in the same checked exception.
        TelbetixCube cube = classDsl != null ? classDsl.getAnnotation(TelbetixCube.class) : null;
        if (cube == null) {
            throw new Exception("Cube class not found or not marked @TelbetixCube: " + classDsl);
        }
        List<Relation> relations = new ArrayList<>();
        for (CubeRelation relation : cube.relations()) {
            // Each CubeCondition becomes a ConditionItem in declaration order, and run checks all
            // of them per row.
            relations.add(new Relation(relation.entity(), Arrays.stream(relation.conditions())
                    .map(condition -> new ConditionItem(condition.field(), condition.value())).toList()));
        }
        return new Cube(cube.name(), cube.description(), cube.entity(), relations);
    }

    /**
     * The cached rows of the cube, else the rows its query gives now (not cached).
     */
    public Iterator<CubeEntity> query(Class<?> classDsl) throws Exception {
        Cube cube = define(classDsl);
        List<CubeEntity> cached = cache.get(cube.getName());
        // On a cache miss the full query runs on every call and its result is not stored; only
        // build writes to the cache.
        return (cached != null ? cached : run(cube, classDsl)).iterator();
    }

    /**
     * The cached rows of the cube, none when it is not cached.
     */
    public Iterator<CubeEntity> queryCacheOnly(Class<?> classDsl) throws Exception {
        List<CubeEntity> cached = cache.get(define(classDsl).getName());
        // A cached cube with zero rows also yields an empty iterator, so emptiness does not tell
        // whether the cube was built.
        return cached != null ? cached.iterator() : Collections.emptyIterator();
    }

    /**
     * Runs the cube's query and caches its rows.
     */
    public Cube build(Class<?> classDsl) throws Exception {
        Cube cube = define(classDsl);
        cube.setEntities(run(cube, classDsl));
        // The list cached is the same one just set on the returned Cube.
        cache.set(cube.getName(), cube.getEntities());
        return cube;
    }

    /**
     * Closes the Redis connection; the in-memory cache is shared by all managers and stays.
     */
    @Override
    public void close() throws Exception {
        if (cache instanceof RedisDataSourceProvider) {
            cache.close();
        }
    }

    private List<CubeEntity> run(Cube cube, Class<?> classDsl) throws Exception {
        // Joins happen before filtering and grouping, so filters and fields can use attributes
        // taken from related entities.
        List<CubeEntity> rows = read(cube.getEntity());
        for (Relation relation : cube.getRelations()) {
            // Each related entity class is read in full once per relation, then scanned for every
            // row, so the work grows with rows times related entities.
            List<CubeEntity> related = read(relation.getEntity());
            for (CubeEntity row : rows) {
                related.stream()
                        .filter(other -> CubeUtils.matchCondition(row.getOavs(), other.getOavs(), relation.getConditions()))
                        .findFirst()
                        .ifPresent(other -> other.getOavs().forEach(row.getOavs()::putIfAbsent));
            }
        }
        List<Filter> filters = new ArrayList<>();
        Order order = null;
        // Without a CubeQuery these stay null and the filter list stays empty; with one, its
        // default limit of -1 is passed as is.
        Integer limit = null;
        CubeQuery query = classDsl.getAnnotation(CubeQuery.class);
        if (query != null) {
            for (CubeFilter filter : query.filters()) {
                filters.add(new Filter(filter.operator(), Arrays.stream(filter.items())
                        .map(item -> new FilterItem(item.field(), item.operator(), item.value())).toList()));
            }
            order = query.orderBy().isBlank() ? null : new Order(query.orderBy(), query.direction());
            limit = query.limit();
        }
        List<CubeField> fields = new ArrayList<>();
        // Only the class's own fields are seen, not inherited ones, and getDeclaredFields returns
        // them in no fixed order, so the order of the columns follows that array.
        for (Field field : classDsl.getDeclaredFields()) {
            CubeDimension dimension = field.getAnnotation(CubeDimension.class);
            if (dimension != null) {
                // A blank fieldToGroup falls back to the field's name, and a blank
                // functionToCompute becomes null.
                fields.add(new Dimension(field.getName(),
                        dimension.fieldToGroup().isBlank() ? field.getName() : dimension.fieldToGroup(),
                        dimension.functionToCompute().isBlank() ? null : dimension.functionToCompute(),
                        dimension.sourceFields()));
            }
            CubeMeasure measure = field.getAnnotation(CubeMeasure.class);
            // Checked independently of the dimension, so a field carrying both annotations adds a
            // Dimension and then a Measure.
            if (measure != null) {
                fields.add(new Measure(field.getName(), measure.function(), measure.sourceFields()));
            }
        }
        return new CubeEntityStreamBuilder(rows.stream())
                .withFilters(filters)
                .withFields(fields)
                .withSorting(order)
                .withLimit(limit)
                .collectList();
    }

    /**
     * The instances of the entity class (e.g. CNCLI) as cube rows, their values as text ("" for
     * null).
     */
    private List<CubeEntity> read(String entityClass) throws Exception {
        List<CubeEntity> rows = new ArrayList<>();
        // The entity class name is split after its second character, so CNCLI becomes CN and CLI;
        // a name shorter than two characters throws StringIndexOutOfBoundsException. The manager
        // is closed only after the loop has drained its iterator.
        try (EntityManager manager = new EntityManager(context, entityClass.substring(0, 2), entityClass.substring(2))) {
            Iterator<Entity> entities = manager.find(new EntityContext(), null, null);
            while (entities.hasNext()) {
                CubeEntity row = new CubeEntity();
                // Each value is stored as its toString text, with null stored as "", while type
                // and parameter are carried over unchanged; rows read here therefore hold no null
                // values.
                entities.next().getOavs().forEach((name, oav) -> row.setOav(name, new EntityOav(oav.getType(),
                        oav.getParameter(), oav.getValue() != null ? oav.getValue().toString() : "")));
                rows.add(row);
            }
        }
        return rows;
    }
}
