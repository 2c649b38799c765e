package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.KokosException;

/**
 * Sends a fun whose service is no Java class to the RPGLE program of that name.
 */
public class RpgleServiceCaller {

    private final ProgramCaller programCaller;

    public RpgleServiceCaller(ProgramCaller programCaller) {
        this.programCaller = programCaller;
    }

    public void dispatch(Fun fun) throws Exception {
        throw new KokosException("Service " + fun.getService() + " not found: no RPGLE program runs here yet");
    }
}
