package com.telbetix.kokos.entities;

import com.telbetix.kokos.sdk.model.ExecutionContext;

/**
 * Makes the entity managers of the classes a resolution walks through.
 */
public class EntityManagerFactory {

    public EntityManager create(ExecutionContext context, String type, String parameter) throws Exception {
        return new EntityManager(context, type, parameter);
    }
}
