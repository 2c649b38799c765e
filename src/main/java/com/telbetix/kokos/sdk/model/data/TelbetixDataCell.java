package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * One cell of a row: its object, the fun it runs, how it shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataCell {

    private TelbetixDataObj obj;
    private String value;
    private String fun;
    private String icon;
    private String shape;
    private Map<String, Object> data;
    private Map<String, String> styleAttributes;
    private Boolean editable;
    private Boolean mandatory;

    public TelbetixDataCell() {
    }

    public TelbetixDataCell(TelbetixDataCell cell) {
        this.obj = cell.obj;
        this.value = cell.value;
        this.fun = cell.fun;
        this.icon = cell.icon;
        this.shape = cell.shape;
        this.data = cell.data;
        this.styleAttributes = cell.styleAttributes;
        this.editable = cell.editable;
        this.mandatory = cell.mandatory;
    }

    public TelbetixDataObj getObj() {
        return obj;
    }

    public void setObj(TelbetixDataObj obj) {
        this.obj = obj;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, String> getStyleAttributes() {
        return styleAttributes;
    }

    public void setStyleAttributes(Map<String, String> styleAttributes) {
        this.styleAttributes = styleAttributes;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }
}
