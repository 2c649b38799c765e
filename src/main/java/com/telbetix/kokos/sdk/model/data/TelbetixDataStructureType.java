package com.telbetix.kokos.sdk.model.data;

/**
 * The kinds of answer, with the type each one writes.
 */
public enum TelbetixDataStructureType {

    TABLE("TelbetixDataTable"),
    TREE("TelbetixDataTree"),
    FBK("TelbetixFeedback"),
    SCH("TelbetixSch"),
    LAY("TelbetixLayout");

    private final String description;

    TelbetixDataStructureType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
