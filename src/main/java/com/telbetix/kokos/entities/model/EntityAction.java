package com.telbetix.kokos.entities.model;

/**
 * An action of an entity: the fun it executes, its description and its icon.
 */
public class EntityAction {

    private String exec;
    private String description;
    private String i;

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }
}
