/*
 * Jackson data object with no logic of its own. When reading, unknown JSON properties are ignored;
 * when writing, null fields are left out. An unset field therefore neither fails input nor appears
 * in output.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * What a component does on an event: the components it targets, what it executes, and the
 * variables it passes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComponentDynamism {

    private String event;
    /**
     * The lists are stored as given and stay null until set. A null list is omitted from JSON,
     * while an empty list is still written as [].
     */
    private List<String> targets;
    private String exec;
    private String enabled;
    private String focus;
    private List<TelbetixVariable> variables;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public List<String> getTargets() {
        return targets;
    }

    public void setTargets(List<String> targets) {
        this.targets = targets;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public List<TelbetixVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<TelbetixVariable> variables) {
        this.variables = variables;
    }
}
