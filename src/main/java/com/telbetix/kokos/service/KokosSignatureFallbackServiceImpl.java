/*
 * Runs a fun by first looking for a Java service class named by the fun's service, in a
 * configurable package. When no such class exists, it dispatches the fun to RPGLE instead. Both
 * paths share one ProgramCaller built from the fun, the context and the inherited out and printer.
 * Each path runs under TimedExecutor, with a timeout taken from configuration: the batch timeout
 * for batch contexts, the normal one otherwise. A tracing span is opened around the dispatch and
 * closed when it ends.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.rpgle.caller.KokosFallbackService;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.caller.TimedExecutor;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.caller.RpgleServiceCaller;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KokosSignatureFallbackServiceImpl extends KokosFallbackService {

    public static final Logger LOGGER = LoggerFactory.getLogger(KokosSignatureFallbackServiceImpl.class.getName());
    public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";
    /**
     * Can be changed per instance with changeServicePackage, which affects later execute calls.
     */
    private String servicePackage = DEFAULT_SERVICES_PACKAGE;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(Fun fun, ExecutionContext executionContext) throws Exception {
        ProgramCaller programCaller = new ProgramCaller(fun, executionContext, out, printer, null);

        int timeout;
        if (BatchUtils.isBatch(programCaller.getExecutionContext())) {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
        } else {
            timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
        }

        try (TelbetixSpan executeServiceSpan = new TelbetixSpan()) {
            try {
                // Service "KS_203_08" resolves to com.telbetix.kokos.service.KS_203_08 under the
                // default package. The cast is unchecked, so a class of another type is not
                // rejected here.
                Class<KokosService> serviceClass = (Class<KokosService>) Class.forName(servicePackage + "." + (fun.getService()));
                executeServiceSpan.startSpan("Execute Java Service");
                // Requires a public execute(Fun, ProgramCaller). A class without one throws
                // NoSuchMethodException, which propagates because only ClassNotFoundException
                // leads to RPGLE.
                Method method = serviceClass.getMethod("execute", new Class[]{Fun.class, ProgramCaller.class});
                Object instance = serviceClass.getDeclaredConstructor().newInstance();
                TimedExecutor.execute(() -> {
                    try {
                        // The lambda cannot throw checked exceptions, so any failure, reflective
                        // or from the service, is rethrown wrapped in a RuntimeException.
                        method.invoke(instance, fun, programCaller);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, timeout);
            } catch (ClassNotFoundException e) {
                // Reached only when no class with the service's name exists in the package, so
                // this span labels the RPGLE path.
                executeServiceSpan.startSpan("Execute Rpgle Service");
                RpgleServiceCaller caller = new RpgleServiceCaller(programCaller);
                TimedExecutor.execute(() -> {
                    try {
                        caller.dispatch(fun);
                    } catch (Exception e2) {
                        throw new RuntimeException(e2);
                    }
                }, timeout);
            }
        }
    }

    public void changeServicePackage(String servicePackage) {
        // Takes effect on the next execute call, because the class name is built from this field
        // on each call.
        this.servicePackage = servicePackage;
    }
}
