package com.telbetix.kokos.cube.model;

/**
 * The attribute the rows are sorted by, and the direction: ASC, else descending.
 */
public class Order {

    private final String attribute;
    private final String direction;

    public Order(String attribute, String direction) {
        this.attribute = attribute;
        this.direction = direction;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getDirection() {
        return direction;
    }
}
