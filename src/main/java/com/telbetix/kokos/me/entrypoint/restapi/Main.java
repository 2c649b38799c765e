/*
 * Starts the REST server for the micro executor identified by ME_ID. The server gets a startup
 * context that carries the configuration class, the version metadata and a callback that hands the
 * loaded configuration to the KokosConfiguration singleton.
 */
package com.telbetix.kokos.me.entrypoint.restapi;

import com.telbetix.kokos.me.Metadata;
import com.telbetix.kokos.me.configuration.KokosConfiguration;
import com.telbetix.kokos.me.configuration.MeJavaRpgleStdConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.RestApi;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Main {

    private static final String ME_ID = "me-java-rpgle-std";

    public static void main(String[] args) throws Exception {

        // Set on the context before startServer is called, so the shared KokosConfiguration
        // instance can receive the configuration.
        Consumer<MeJavaRpgleStdConfiguration> callback = config -> KokosConfiguration.getInstance().initConfiguration(config);
        Map<String, String> metadata = new HashMap<>();
        // The value is version and revision joined by ", ", stored under the same ME_ID that names
        // the context.
        metadata.put(ME_ID, String.format("%s, %s", Metadata.VERSION, Metadata.REVISION));
        MicroExecutorStartupContext<MeJavaRpgleStdConfiguration> startupContext = new MicroExecutorStartupContext<>(ME_ID,
                MeJavaRpgleStdConfiguration.class);
        startupContext.setMicroExecutorMetadata(metadata);
        startupContext.setCallBackFunction(callback);

        RestApi.startServer(startupContext);

    }
}
