/*
 * Holds three strings that default to empty. fromString parses them from "T;P;K", and the chained
 * type, parameter and code calls fill them in.
 */
package com.telbetix.kokos.sdk.fun;

/**
 * One object of a fun: type, parameter and code, written "T;P;K".
 */
public class FunObject {

    private String t = "";
    private String p = "";
    private String k = "";

    public static FunObject builder() {
        return new FunObject();
    }

    static FunObject fromString(String text) {
        // With limit 3, "A;B;C;D" gives k "C;D". Input "A" gives empty p and k.
        String[] parts = text.split(";", 3);
        FunObject obj = new FunObject();
        obj.t = parts[0];
        obj.p = parts.length > 1 ? parts[1] : "";
        obj.k = parts.length > 2 ? parts[2] : "";
        return obj;
    }

    public FunObject type(String t) {
        this.t = t;
        return this;
    }

    public FunObject parameter(String p) {
        this.p = p;
        return this;
    }

    public FunObject code(String k) {
        this.k = k;
        return this;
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

    /**
     * Fun.toString uses this check to leave out objects with no content.
     */
    boolean isEmpty() {
        return t.isEmpty() && p.isEmpty() && k.isEmpty();
    }

    @Override
    public String toString() {
        // Both semicolons are always written, so an empty object prints ";;", which fromString
        // reads back as three empty strings.
        return t + ";" + p + ";" + k;
    }
}
