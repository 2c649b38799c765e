/*
 * Turns the two method codes of an editable component into calls on its subclass. *INIT passes the
 * fun straight to init. *UPDATE first parses the fun's INPUT into a list of changed rows and then
 * calls update with them. Subclasses supply only init and update.
 */
package com.telbetix.kokos.sdk.updatedatatable;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.UpdatePayloadUtils;

import java.util.List;

/**
 * A service behind an editable component: *INIT loads it, *UPDATE saves the rows changed in it.
 */
public abstract class KokosUpdateDataTableService extends KokosService {

    public abstract void init(Fun fun, ExecutionContext executionContext) throws Exception;

    public abstract void update(Fun fun, ExecutionContext executionContext, List<UpdateDataTablePayload> resultList) throws Exception;

    @ServiceMethod("*INIT")
    public void initData(Fun fun, ExecutionContext executionContext) throws Exception {
        init(fun, executionContext);
    }

    @ServiceMethod("*UPDATE")
    public void updateData(Fun fun, ExecutionContext executionContext) throws Exception {
        // A failure to parse the INPUT stops the call before update runs.
        update(fun, executionContext, UpdatePayloadUtils.parseUpdateList(fun.getINPUT()));
    }
}
