/*
 * Holds one field of a layout as a JSON-bound data cell. It carries an id, an optional title, a
 * visibility flag, a free list of layout attribute strings and a useAs tag. It also holds two sets
 * of position numbers: the deprecated column and row span, start and end values, and the absolute
 * column, row, length and height values. Jackson reads and writes the annotated fields directly,
 * ignoring unknown properties on read and dropping null fields on write. An instance starts empty
 * or copies an existing TelbetixDataCell, and the setters then fill in the layout values.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutField extends TelbetixDataCell {
    
    /**
     * This is the only property flagged as required, but neither constructor sets it, so id stays
     * null until setId is called or it is read from JSON.
     */
    @JsonProperty(value = "id", required=true)
    private String id;
    
    @JsonProperty(value = "title", required=false)
    private String title;

    /**
     * Starts as an empty list, so the getter is non-null unless setLayoutAttributes(null) is
     * called. NON_NULL still writes an empty list, which appears as [].
     */
    @JsonProperty(value = "layoutAttributes", required=false)
    private List<String> layoutAttributes = new ArrayList<>();

    /**
     * A Boolean wrapper, so an unset value stays null and is left out of JSON instead of being
     * written as false.
     */
    @JsonProperty(value = "visible", required=false)
    private Boolean visible;

    /**
     * Typed as Number, so the concrete class depends on how Jackson read the JSON value. Callers
     * should use intValue() or doubleValue() instead of casting.
     */
    @JsonProperty(value = "colSpan", required = false)
    private Number colSpan;

    @JsonProperty(value = "colStart", required = false)
    private Number colStart;

    @JsonProperty(value = "colEnd", required = false)
    private Number colEnd;

    @JsonProperty(value = "rowSpan", required = false)
    private Number rowSpan;

    @JsonProperty(value = "rowStart", required = false)
    private Number rowStart;

    @JsonProperty(value = "rowEnd", required = false)
    private Number rowEnd;

	/**
	 * The absolute position set is the part of the position data that is not deprecated; the col
	 * and row fields above are.
	 */
	@JsonProperty(value = "absoluteColumn", required = false)
    private Number absoluteColumn;

	@JsonProperty(value = "absoluteRow", required = false)
    private Number absoluteRow;

	@JsonProperty(value = "absoluteLength", required = false)
    private Number absoluteLength;

	@JsonProperty(value = "absoluteHeight", required = false)
    private Number absoluteHeight;

	@JsonProperty(value = "useAs", required = false)
	private String useAs;

    public TelbetixLayoutField() {
		super();
	}

	/**
	 * Cell data comes through the TelbetixDataCell copy constructor. Id, title and the layout values
	 * start unset, and layoutAttributes starts empty.
	 */
	public TelbetixLayoutField(TelbetixDataCell sdc) {
		super(sdc);
	}

	public String getId() {
        return this.id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getTitle() {
        return this.title;
    }
        
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * The deprecation affects only the Java accessors. Jackson uses the annotated field, so a
     * non-null colSpan is still read and written.
     */
    @Deprecated
    public Number getColSpan() {
		return this.colSpan;
	}
    
    @Deprecated
	public void setColSpan(Number colSpan) {
		this.colSpan = colSpan;
	}
    
    @Deprecated
	public Number getColStart() {
		return this.colStart;
	}
    
    @Deprecated
	public void setColStart(Number colStart) {
		this.colStart = colStart;
	}
    
    @Deprecated
	public Number getColEnd() {
		return this.colEnd;
	}
    
    @Deprecated
	public void setColEnd(Number colEnd) {
		this.colEnd = colEnd;
	}
    
    @Deprecated
	public Number getRowSpan() {
		return this.rowSpan;
	}
    
    @Deprecated
	public void setRowSpan(Number rowSpan) {
		this.rowSpan = rowSpan;
	}
    
    @Deprecated
	public Number getRowStart() {
		return this.rowStart;
	}
    
    @Deprecated
	public void setRowStart(Number rowStart) {
		this.rowStart = rowStart;
	}
    
    @Deprecated
	public Number getRowEnd() {
		return this.rowEnd;
	}
    
    @Deprecated
	public void setRowEnd(Number rowEnd) {
		this.rowEnd = rowEnd;
	}
    
    public Number getAbsoluteColumn() {
		return this.absoluteColumn;
	}
    
	public void setAbsoluteColumn(Number absoluteColumn) {
		this.absoluteColumn = absoluteColumn;
	}
    
	public Number getAbsoluteRow() {
		return this.absoluteRow;
	}
    
	public void setAbsoluteRow(Number absoluteRow) {
		this.absoluteRow = absoluteRow;
	}
    
	public Number getAbsoluteLength() {
		return this.absoluteLength;
	}

	public void setAbsoluteLength(Number absoluteLength) {
		this.absoluteLength = absoluteLength;
	}
    
	public Number getAbsoluteHeight() {
		return this.absoluteHeight;
	}

	public void setAbsoluteHeight(Number absoluteHeight) {
		this.absoluteHeight = absoluteHeight;
	}

	public Boolean getVisible() {
		return this.visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	
	public void setUseAs(String useAs) {
		this.useAs = useAs;
	}

	public String getUseAs() {
		return this.useAs;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it are kept and
	 * serialized.
	 */
	public List<String> getLayoutAttributes() {
		return layoutAttributes;
	}

	/**
	 * Stores the caller's reference as given. Passing null removes the property from JSON output
	 * and makes later getLayoutAttributes calls return null.
	 */
	public void setLayoutAttributes(List<String> layoutAttributes) {
		this.layoutAttributes = layoutAttributes;
	}
}
