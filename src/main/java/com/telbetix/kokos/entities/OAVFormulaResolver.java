/*
 * Follows a chain of attribute codes from each instance of a formula's class. Each hop reads one
 * entity through a new entity manager. The attribute found there gives the class (type and
 * parameter) of the next entity, and its value, as a string, gives that entity's code. Results
 * keep the order of the instance ids, and instances that give no value are dropped.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.OAVFormulaModel;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Resolves formulas: for each instance, the value of the last attribute of the chain. An instance,
 * or an entity on the way, that is not found gives no value.
 */
public class OAVFormulaResolver {

    /**
     * Passed to every entity manager the factory creates.
     */
    private final ExecutionContext context;
    private final EntityManagerFactory entityManagerFactory;

    public OAVFormulaResolver(ExecutionContext context, EntityManagerFactory entityManagerFactory) {
        this.context = context;
        this.entityManagerFactory = entityManagerFactory;
    }

    public Iterator<EntityOav> resolve(OAVFormulaModel formula) throws Exception {
        List<EntityOav> values = new ArrayList<>();
        String entityClass = formula.getEntityClass();
        for (String instanceId : formula.getInstanceIds()) {
            // The class string is split after its second character, so "ABxyz" gives type "AB" and
            // parameter "xyz", and "A" gives type "A" and parameter "".
            EntityOav value = resolve(entityClass.substring(0, Math.min(2, entityClass.length())),
                    entityClass.length() > 2 ? entityClass.substring(2) : "", instanceId, formula.getOavCodes());
            // A null comes from a missing instance, entity or attribute; it adds nothing to the
            // result.
            if (value != null) {
                values.add(value);
            }
        }
        return values.iterator();
    }

    /**
     * The oav code list must not be empty, since its first element is read without a check.
     */
    private EntityOav resolve(String type, String parameter, String code, List<String> oavCodes) throws Exception {
        Entity entity;
        // The try block closes the manager before the recursive call, so only one is open at a
        // time.
        try (EntityManager entityManager = entityManagerFactory.create(context, type, parameter)) {
            entity = entityManager.findById(new EntityContext(), code);
        }
        EntityOav oav = entity == null ? null : entity.getOavs().get(oavCodes.getFirst());
        // The walk stops at the last code, and also at any attribute whose value is null.
        if (oav == null || oavCodes.size() == 1 || oav.getValue() == null) {
            return oav;
        }
        // For codes ["a","b"], attribute "a" with type T, parameter P and value 7 leads to entity
        // "7" of T/P, where only "b" is read.
        return resolve(oav.getType(), oav.getParameter(), oav.getValue().toString(), oavCodes.subList(1, oavCodes.size()));
    }
}
