package com.telbetix.kokos.sdk.updatedatatable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.util.UpdatePayloadOperation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One changed row of an editable component: its values before and after, by column, and the
 * operation (null for an update).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateDataTablePayload {

    private UpdatePayloadOperation operation;
    private Map<String, String> before = new LinkedHashMap<>();
    private Map<String, String> after = new LinkedHashMap<>();

    public UpdatePayloadOperation getOperation() {
        return operation;
    }

    public void setOperation(UpdatePayloadOperation operation) {
        this.operation = operation;
    }

    public Map<String, String> getBefore() {
        return before;
    }

    public void setBefore(Map<String, String> before) {
        this.before = before;
    }

    public Map<String, String> getAfter() {
        return after;
    }

    public void setAfter(Map<String, String> after) {
        this.after = after;
    }
}
