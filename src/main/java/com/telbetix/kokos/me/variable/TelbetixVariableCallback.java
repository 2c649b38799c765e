/*
 * Resolves variables for the SDK callback interface in two ways: from the attribute values of an
 * entity found by type, parameter and code, or by reading a named variable from the cache.
 */
package com.telbetix.kokos.me.variable;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.me.cache.CacheManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableCallback;

import java.util.HashMap;
import java.util.Map;

public class TelbetixVariableCallback implements ITelbetixVariableCallback {

    @Override
    public Map<String, String> resolveFromEntityOav(ExecutionContext executionContext, String entityType, String entityPar, String entityCode, String oavId) throws Exception {
        // A manager is opened for each call and closed by try-with-resources, even when the lookup
        // throws.
        try (EntityManager em = new EntityManager(executionContext, entityType, entityPar)) {
            Entity entity = em.findById(new EntityContext(), entityCode);
            // A missing entity gives an empty map, not null.
            if (entity == null) {
                return new HashMap<>();
            }
            HashMap<String, String> map = new HashMap<>();
            for (String e : entity.getOavs().keySet()) {
                // Each OAV key gets the "&OA." prefix, so key X with value 5 becomes "&OA.X"
                // mapped to "5".
                map.put("&OA." + e, entity.getOavs().get(e).getValue().toString());
            }
            return map;
        }
    }

    @Override
    public String resolveFromCache(ExecutionContext executionContext, String variableName) throws Exception {
        // Uses a new CacheManager on each call, the same readVariable path that the IN function of
        // Bua3G00A uses.
        return new CacheManager().readVariable(executionContext, variableName);
    }

}
