package com.telbetix.kokos.sdk.model.data;

/**
 * The settings of a cell's shape, by the attribute name they are written with in its data.
 */
public enum TelbetixDataCellShapeSettingsKeys {

    MINIMUM_CHARS("minimumChars"),
    DISPLAY_MODE("displayMode");

    private final String attributeName;

    TelbetixDataCellShapeSettingsKeys(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
