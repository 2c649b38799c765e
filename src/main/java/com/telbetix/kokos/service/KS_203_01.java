/*
 * Builds a scheda by passing the whole FUN and context to ScpSchInterpreter and writes the result
 * back to the caller unchanged.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.scpsch.ScpSchInterpreter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;

public class KS_203_01 extends KokosService {

    @ServiceMethod("")
    public void execute(Fun fun, ExecutionContext context) throws Exception {

        TelbetixSch sch = new ScpSchInterpreter().buildScheda(fun, context);
        writeSch(sch);
    }
}
