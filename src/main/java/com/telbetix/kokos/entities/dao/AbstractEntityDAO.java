/*
 * Defines the operations that each data source kind provides over a single slice of an entity:
 * reads by one id, by several ids or by the context's conditions, and create, update, delete and
 * check. Every method takes the execution context, the entity context and the slice definition,
 * and any of them may throw. Because it is AutoCloseable, an implementation can be opened in
 * try-with-resources and release what it holds in close.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the slices of one kind of data source. The oav list names the attributes to
 * read.
 */
public abstract class AbstractEntityDAO implements AutoCloseable {

    /**
     * The oav list names the attributes to fill; id carries the value of the slice's id attribute.
     */
    public abstract EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, List<String> oavList, EntityOav id) throws Exception;

    /**
     * Returns an iterator, so an implementation can produce rows lazily, as SQLEntitySliceIterator
     * does over a result set.
     */
    public abstract Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, List<String> oavList, List<EntityOav> ids) throws Exception;

    /**
     * Takes no ids; what to select comes from the entity context, such as its filters and order.
     */
    public abstract Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, List<String> oavList) throws Exception;

    /**
     * Returns a slice for the instance stored from newEntity.
     */
    public abstract EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, EntitySlice newEntity) throws Exception;

    public abstract void update(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, EntitySlice newEntity) throws Exception;

    /**
     * The instance is named only by the value of its id attribute.
     */
    public abstract void delete(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, EntityOav idOav) throws Exception;

    /**
     * Checks a single attribute value against the slice.
     */
    public abstract void check(ExecutionContext executionContext, EntityContext entityContext,
            EntitySliceDefinition entitySliceDefinition, EntityOav oav) throws Exception;

    @Override
    public abstract void close() throws Exception;
}
