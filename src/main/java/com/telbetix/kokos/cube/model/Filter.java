package com.telbetix.kokos.cube.model;

import java.util.List;

/**
 * Items that must all match, joined to the other filters by the operator AND or OR.
 */
public class Filter {

    private final String operator;
    private final List<FilterItem> items;

    public Filter(String operator, List<FilterItem> items) {
        this.operator = operator;
        this.items = items;
    }

    public String getOperator() {
        return operator;
    }

    public List<FilterItem> getItems() {
        return items;
    }
}
