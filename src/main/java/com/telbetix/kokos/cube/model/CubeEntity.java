package com.telbetix.kokos.cube.model;

import com.telbetix.kokos.entities.model.EntityOav;

import java.util.LinkedHashMap;

/**
 * A row of a cube: its attribute values (OAVs) by name, in column order.
 */
public class CubeEntity {

    private LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

    public LinkedHashMap<String, EntityOav> getOavs() {
        return oavs;
    }

    public EntityOav getOav(String name) {
        return oavs.get(name);
    }

    public void setOav(String name, EntityOav oav) {
        oavs.put(name, oav);
    }
}
