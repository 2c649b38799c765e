/*
 * Serves both as a layout answer and as a value nested in a row or a layout node. horizontal is a
 * Boolean, so null leaves the orientation unstated and unwritten, and sections start as an empty
 * list that is written as [].
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a layout: its orientation and its sections. It is also the answer of a layout.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayout extends TelbetixDataStructure {

    private Boolean horizontal;

    /**
     * Sections keep list order, which is the order in which they are written.
     */
    private List<TelbetixLayoutSection> sections = new ArrayList<>();

    @Override
    public String getType() {
        return TelbetixDataStructureType.LAY.getDescription();
    }

    public Boolean getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(Boolean horizontal) {
        this.horizontal = horizontal;
    }

    public List<TelbetixLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<TelbetixLayoutSection> sections) {
        this.sections = sections;
    }
}
