package com.telbetix.kokos.entities.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of an entity instance that one data source holds: its code and attribute values.
 */
public class EntitySlice {

    private String code;
    private Map<String, EntityOav> oavs = new LinkedHashMap<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<String, EntityOav> getOavs() {
        return oavs;
    }
}
