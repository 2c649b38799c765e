package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a scheda: its components, in the order the script gives them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchSection {

    private List<SchComponent> components = new ArrayList<>();

    public List<SchComponent> getComponents() {
        return components;
    }

    public void setComponents(List<SchComponent> components) {
        this.components = components;
    }
}
