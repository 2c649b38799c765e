/*
 * Holds cube entity lists in a process-wide concurrent map keyed by the caller's string, served
 * through one lazily created shared instance. The first getInstance call builds it with that
 * call's context, and later calls return the same object whatever context they pass. get returns
 * null for an unknown key, and close empties the map for every holder of the instance.
 */
package com.telbetix.kokos.cube.providers;

import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryDataSourceProvider extends DataSourceProvider<List<CubeEntity>> {

    private static InMemoryDataSourceProvider instance;

    private Map<String, List<CubeEntity>> cache;

    private InMemoryDataSourceProvider(ExecutionContext context) {
        super(context);
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * Being synchronized means concurrent first calls cannot each create their own instance.
     */
    public static synchronized InMemoryDataSourceProvider getInstance(ExecutionContext context) {
        if (InMemoryDataSourceProvider.instance == null) {
            InMemoryDataSourceProvider.instance = new InMemoryDataSourceProvider(context);
        }

        return InMemoryDataSourceProvider.instance;
    }

    @Override
    public List<CubeEntity> get(String id) {
        return cache.get(id);
    }

    @Override
    public void set(String key, List<CubeEntity> data) throws Exception {
        cache.put(key, data);
    }

    @Override
    public void close() throws Exception {
        cache.clear();
    }

}
