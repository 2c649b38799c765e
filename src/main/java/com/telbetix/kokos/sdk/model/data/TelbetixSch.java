/*
 * Scheda answer with its sections keyed by id in a LinkedHashMap, so sections are written in the
 * order they were put. Its buttons are inherited from TelbetixDataStructure like those of any
 * other answer, and id, info and title are free strings with no checks; null ones are omitted.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A scheda: its title, the fun it was built for and its sections by id; its buttons are those of
 * every answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSch extends TelbetixDataStructure {

    private String id;
    private String info;
    private String title;
    /**
     * Putting an id that is already present replaces that section but keeps it in its first
     * position, as LinkedHashMap does.
     */
    private Map<String, SchSection> sections = new LinkedHashMap<>();

    @Override
    public String getType() {
        return TelbetixDataStructureType.SCH.getDescription();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, SchSection> getSections() {
        return sections;
    }

    public void setSections(Map<String, SchSection> sections) {
        this.sections = sections;
    }
}
