/*
 * Holds one table row as a map of cells, an optional layout and a row id. The map is a
 * LinkedHashMap, so cells are written in the order they were put.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a table: its cells by column name, and the layout it is shown with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataRow {

    /**
     * Starts empty, not null, so cells can be added without calling setCells.
     */
    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();

    /**
     * When set, a full TelbetixLayout is nested inside the row's JSON; when null it is omitted.
     */
    private TelbetixLayout layout;
    /**
     * rowId is a free string; nothing here checks it is unique within a table.
     */
    private String rowId;

    public Map<String, TelbetixDataCell> getCells() {
        return cells;
    }

    public void setCells(Map<String, TelbetixDataCell> cells) {
        this.cells = cells;
    }

    public TelbetixLayout getLayout() {
        return layout;
    }

    public void setLayout(TelbetixLayout layout) {
        this.layout = layout;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
}
