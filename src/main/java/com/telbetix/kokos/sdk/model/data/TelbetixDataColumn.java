/*
 * A plain Jackson bean for one table column; every field is optional, a null one is left out of
 * the written JSON and unknown properties are skipped on read. Nothing here ties the column to the
 * rows, so whoever fills the table must keep name equal to the key under which each row holds this
 * column's cell.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A column of a table: the name its cells are keyed by, its title and the object type it shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataColumn {

    private String name;
    private String title;
    private TelbetixDataObj obj;
    /**
     * visible, editable and key are Boolean wrappers, so null means "not stated" and is not
     * written, whereas false is.
     */
    private Boolean visible;
    private Boolean editable;
    private Boolean key;
    private String useAs;
    /**
     * An Integer for the same reason: null leaves it out of the JSON rather than writing 0.
     */
    private Integer length;
    /**
     * useAs, fill and shape are free strings; no value is checked here.
     */
    private String fill;
    private String shape;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TelbetixDataObj getObj() {
        return obj;
    }

    public void setObj(TelbetixDataObj obj) {
        this.obj = obj;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getKey() {
        return key;
    }

    public void setKey(Boolean key) {
        this.key = key;
    }

    public String getUseAs() {
        return useAs;
    }

    public void setUseAs(String useAs) {
        this.useAs = useAs;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }
}
