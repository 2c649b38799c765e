/*
 * Base of every fun answer type: each subclass supplies getType, while the messages, setup,
 * variables, buttons, debug info and actions shared by all answers live here. Since getType is a
 * public getter, Jackson writes its value as a type property, and null fields are omitted.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * What a fun answers: its kind, the messages, setup, variables, buttons and actions written with
 * it, and how long it took.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TelbetixDataStructure {

    /**
     * The shared lists start null, unlike the subclass lists, so an answer without messages,
     * variables, buttons or actions writes none of those keys.
     */
    private List<TelbetixMessage> messages;

    private TelbetixSetup setup;

    private List<TelbetixVariable> variables;

    private List<TelbetixDataNode> buttons;

    private DebugInfo debugInfo;

    private List<TelbetixAction> actions;

    /**
     * Each subclass returns the description of its TelbetixDataStructureType; for example a table
     * returns "TelbetixDataTable".
     */
    public abstract String getType();

    /**
     * This structure as the tree it is.
     */
    public TelbetixDataTree asTelbetixDataTree() {
        // Unchecked cast: on a table, layout or scheda it throws ClassCastException, so call it
        // only once getType has returned "TelbetixDataTree".
        return (TelbetixDataTree) this;
    }

    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<TelbetixMessage> messages) {
        this.messages = messages;
    }

    public TelbetixSetup getSetup() {
        return setup;
    }

    public void setSetup(TelbetixSetup setup) {
        this.setup = setup;
    }

    public List<TelbetixVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<TelbetixVariable> variables) {
        this.variables = variables;
    }

    public List<TelbetixDataNode> getButtons() {
        return buttons;
    }

    public void setButtons(List<TelbetixDataNode> buttons) {
        this.buttons = buttons;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public List<TelbetixAction> getActions() {
        return actions;
    }

    public void setActions(List<TelbetixAction> actions) {
        this.actions = actions;
    }

    /**
     * The outer annotations do not reach nested classes, so unknown properties are ignored here by
     * this annotation of its own.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DebugInfo {

        /**
         * A primitive long, so it defaults to 0 and is written even when never set.
         */
        private long executionTime_ms;

        public long getExecutionTime_ms() {
            return executionTime_ms;
        }

        public void setExecutionTime_ms(long executionTime_ms) {
            this.executionTime_ms = executionTime_ms;
        }
    }
}
