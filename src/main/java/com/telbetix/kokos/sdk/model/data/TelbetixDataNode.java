/*
 * A Jackson bean shared by tree children and answer buttons, holding the object, its text, the fun
 * to run and an icon. A null field is left out of the written JSON and unknown read properties are
 * skipped.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A node of a tree, a button or a command: its object, text, fun and icon, and whether it is a leaf.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataNode {

    private TelbetixDataObj obj;
    private String value;
    private String fun;
    private String icon;
    /**
     * A Boolean, so null, meaning "not set", is omitted; the class holds no child list of its own.
     */
    private Boolean forcedLeaf;

    public TelbetixDataObj getObj() {
        return obj;
    }

    public void setObj(TelbetixDataObj obj) {
        this.obj = obj;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Boolean getForcedLeaf() {
        return forcedLeaf;
    }

    public void setForcedLeaf(Boolean forcedLeaf) {
        this.forcedLeaf = forcedLeaf;
    }
}
