/*
 * Exposes cube operations as an SDK tool, and each method forwards to a single CubeManager. init
 * must run first: it builds the manager from the execution context and stores it in the field that
 * define, query, queryCacheOnly, build and close all read. Calling any of those before init fails
 * with a NullPointerException. The annotations only describe each method and its parameters for
 * the tool framework, and all cube logic and caching live in CubeManager.
 */
package com.telbetix.kokos.cube.tools;

import com.telbetix.kokos.cube.CubeManager;
import com.telbetix.kokos.cube.model.Cube;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.Iterator;

/**
 * The name and description are metadata read by the SDK tool framework; this class does no caching
 * itself, and the Redis or in-memory choice the text describes is made elsewhere.
 */
@SdkTool(
        name = "Cube",
        description = "Tool to define, query, and cache Kokos Cubes from annotated DSL classes. Transparently manages caching (Redis when available, otherwise in-memory) to speed up responses."
)
public class CubeDataToolManager extends DataToolManager {

    /**
     * Stays null until init runs, and is then shared by every later call on this tool instance.
     */
    private CubeManager cubeManager;

    /**
     * The type strings in these annotations are plain text and are not checked against the method
     * signature, so they must be kept in step with it by hand.
     */
    @SdkToolMethod(
            description = "Create and initialize a CubeManager for the current execution context, preparing data sources and the caching strategy.",
            params = @SdkToolMethod.Param(name = "executionContext", description = "The current execution context used to initialize the manager.", type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
            returns = "com.telbetix.kokos.cube.CubeManager"
    )
    public CubeManager init(ExecutionContext executionContext) throws Exception {
        // Each call builds a new CubeManager and overwrites the field, so later calls use the
        // context from the most recent init.
        this.cubeManager = new CubeManager(executionContext);
        return this.cubeManager;
    }

    @SdkToolMethod(
            description = "Defines a Cube by reading annotations from the provided DSL class (name, description, relations). Returns an initialized Cube ready to be queried.",
            params = @SdkToolMethod.Param(name = "classDsl", description = "The DSL class annotated with @TelbetixCube to extract the definition from.", type = "java.lang.Class<?>"),
            returns = "com.telbetix.kokos.cube.model.Cube"
    )
    public Cube define(Class<?> classDsl) throws Exception {
        return this.cubeManager.define(classDsl);
    }

    @SdkToolMethod(
            description = "Queries the Cube defined by the DSL class. Reuses cached results when present; otherwise executes the query and returns an iterator over the results.",
            params = @SdkToolMethod.Param(name = "classDsl", description = "The DSL class annotated with the cube definition and query criteria.", type = "java.lang.Class<?>"),
            returns = "java.util.Iterator<com.telbetix.kokos.cube.model.CubeEntity>"
    )
    public Iterator<CubeEntity> query(Class<?> classDsl) throws Exception {
        // Whether cached results are reused is decided inside CubeManager.query; this method only
        // passes the DSL class through.
        return this.cubeManager.query(classDsl);
    }

    @SdkToolMethod(
            description = "Returns only cached results for the Cube defined by the DSL class. If the cache is empty, returns an empty iterator without executing any query.",
            params = @SdkToolMethod.Param(name = "classDsl", description = "The DSL class annotated with the Cube definition.", type = "java.lang.Class<?>"),
            returns = "java.util.Iterator<com.telbetix.kokos.cube.model.CubeEntity>"
    )
    public Iterator<CubeEntity> queryCacheOnly(Class<?> classDsl) throws Exception {
        // Forwards to CubeManager.queryCacheOnly, whose behaviour on a cache miss is the empty
        // iterator the annotation describes.
        return this.cubeManager.queryCacheOnly(classDsl);
    }

    @SdkToolMethod(
            description = "Builds the Cube by executing the query for the DSL class, collects all results, stores them in cache, and returns the Cube enriched with data.",
            params = @SdkToolMethod.Param(name = "classDsl", description = "The DSL class annotated with the definition and query criteria.", type = "java.lang.Class<?>"),
            returns = "com.telbetix.kokos.cube.model.Cube"
    )
    public Cube build(Class<?> classDsl) throws Exception {
        // Building, collecting and caching all happen in CubeManager.build; the Cube comes back
        // unchanged.
        return this.cubeManager.build(classDsl);
    }

    @SdkToolMethod(description = "Closes the tool and releases any underlying manager resources.")
    public void close() throws Exception {
        // Releases the manager's resources but keeps the field set, so the same closed manager
        // stays referenced after close.
        this.cubeManager.close();
    }
}
