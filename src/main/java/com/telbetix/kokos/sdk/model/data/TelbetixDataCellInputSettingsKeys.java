package com.telbetix.kokos.sdk.model.data;

/**
 * The settings of an input cell, by the attribute name they are written with.
 */
public enum TelbetixDataCellInputSettingsKeys {

    CHECK_VALUE_ON_EXIT("checkValueOnExit"),
    CHECK_OBJECT("checkObject");

    private final String attributeName;

    TelbetixDataCellInputSettingsKeys(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
