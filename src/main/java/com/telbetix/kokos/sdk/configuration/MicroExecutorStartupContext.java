package com.telbetix.kokos.sdk.configuration;

import java.util.Map;
import java.util.function.Consumer;

/**
 * What a micro executor starts with: its id, the class its configuration is read into, its
 * metadata, and the callback that takes the configuration once read.
 */
public class MicroExecutorStartupContext<T> {

    private final String microExecutorId;
    private final Class<T> configurationClass;
    private Map<String, String> microExecutorMetadata;
    private Consumer<T> callBackFunction;

    public MicroExecutorStartupContext(String microExecutorId, Class<T> configurationClass) {
        this.microExecutorId = microExecutorId;
        this.configurationClass = configurationClass;
    }

    public String getMicroExecutorId() {
        return microExecutorId;
    }

    public Class<T> getConfigurationClass() {
        return configurationClass;
    }

    public Map<String, String> getMicroExecutorMetadata() {
        return microExecutorMetadata;
    }

    public void setMicroExecutorMetadata(Map<String, String> microExecutorMetadata) {
        this.microExecutorMetadata = microExecutorMetadata;
    }

    public Consumer<T> getCallBackFunction() {
        return callBackFunction;
    }

    public void setCallBackFunction(Consumer<T> callBackFunction) {
        this.callBackFunction = callBackFunction;
    }
}
