/*
 * Handles any fun that has no matching service method by dispatching it to RPGLE through an
 * RpgleServiceCaller built on the inherited programCaller. A new caller is created for each call.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosFallbackService;
import com.telbetix.kokos.sdk.rpgle.caller.RpgleServiceCaller;

public class KokosFallbackServiceImpl extends KokosFallbackService {

    @Override
    public void execute(Fun fun, ExecutionContext executionContext) throws Exception {
        RpgleServiceCaller caller = new RpgleServiceCaller(this.programCaller);
        caller.dispatch(fun);
    }
}
