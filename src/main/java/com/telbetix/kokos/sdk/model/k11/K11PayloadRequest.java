package com.telbetix.kokos.sdk.model.k11;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

/**
 * What is sent to the K11 endpoint: the section and configuration, the context of the caller, the
 * payload and the variables.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class K11PayloadRequest {

    private String sectionId;
    private String configId;
    private Map<String, String> context;
    private String payload;
    private Map<String, String> variables;

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setContext(Map<String, String> context) {
        this.context = context;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
