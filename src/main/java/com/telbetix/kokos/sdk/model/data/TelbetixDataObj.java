/*
 * Holds an object reference as three strings t, p and k, written under those names; null parts are
 * omitted and unknown properties ignored.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The object a cell, node or column shows: type, parameter and code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataObj {

    private String t;
    private String p;
    private String k;

    /**
     * No-argument constructor for Jackson, which then fills t, p and k through the setters.
     */
    public TelbetixDataObj() {
    }

    /**
     * Sets all three parts at once; any may be null and is then left out of the JSON.
     */
    public TelbetixDataObj(String t, String p, String k) {
        this.t = t;
        this.p = p;
        this.k = k;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }
}
