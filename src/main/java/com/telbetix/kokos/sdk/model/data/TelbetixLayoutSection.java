/*
 * Describes a layout section as a tree. Each section holds its own fields in content and its child
 * sections in sections, so a whole layout reads and writes as one nested JSON document. It also
 * carries display settings (dim, collapsible, horizontal, icon, styleName, title, columns), a
 * sectionsType tag, a deprecated grid set and an absolute position set. Content, sections and
 * layoutAttributes start as empty lists. Every other value starts null and is left out of output
 * until it is set.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the same Jackson rules as TelbetixLayoutField: unknown properties are ignored and nulls are
 * left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutSection extends DynamicAttributeMap {

    /**
     * Unlike TelbetixLayoutField's id, this id is not flagged as required.
     */
    @JsonProperty(value = "id")
    private String id;
        
    /**
     * The fields placed directly in this section, kept separate from the fields of nested
     * sections.
     */
    @JsonProperty(value = "content")
    private List<TelbetixLayoutField> content = new ArrayList<>();

    /**
     * Child sections are serialized recursively. The nesting must stay a tree: a section placed
     * inside its own subtree makes serialization recurse without end.
     */
    @JsonProperty(value = "sections")
    private List<TelbetixLayoutSection> sections = new ArrayList<>();

    @JsonProperty(value = "layoutAttributes")
    private List<String> layoutAttributes = new ArrayList<>();

    @JsonProperty(value = "dim")
    private String dim;

    /**
     * Boolean wrapper: null means unset and is omitted, which is different from an explicit false.
     */
    @JsonProperty(value = "collapsible")
    private Boolean collapsible;

    @JsonProperty(value = "horizontal")
    private Boolean horizontal;

    @JsonProperty(value = "icon")
    private String icon;

    /**
     * Written through the JsonValue of TelbetixLayoutSectionType, so TAB appears as "tab".
     */
    @JsonProperty(value = "sectionsType")
    private TelbetixLayoutSectionType sectionsType;

	@JsonProperty(value = "styleName")
    private String styleName;

    /**
     * gridCols, gridRows and gap are the deprecated grid settings. Jackson still reads and writes
     * them through the field annotations.
     */
    @JsonProperty(value = "gridCols")
    private Number gridCols;

    @JsonProperty(value = "gridRows")
    private Number gridRows;

    @JsonProperty(value = "gap")
    private Number gap;

    @JsonProperty(value = "title")
    private String title;

	@JsonProperty(value = "absoluteColumn")
	private Number absoluteColumn;

	/**
	 * Sections use absoluteWidth where TelbetixLayoutField uses absoluteLength. Keep both JSON names
	 * when mapping between the two classes.
	 */
	@JsonProperty(value = "absoluteWidth")
	private Number absoluteWidth;

	@JsonProperty(value = "absoluteRow")
	private Number absoluteRow;

	@JsonProperty(value = "absoluteHeight")
	private Number absoluteHeight;

	/**
	 * A String, not a Number like the other size values, so the JSON must supply text here.
	 */
	@JsonProperty(value = "columns")
	private String columns;

    /**
     * Returns the live list, so fields added through it are serialized with this section.
     */
    public List<TelbetixLayoutField> getContent() {
        return this.content;
    }
        
    public void setContent(List<TelbetixLayoutField> content) {
        this.content = content;
    }

	public String getDim() {
		return this.dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	/**
	 * The JSON name comes from the field annotation, so the is-prefix on a Boolean wrapper does
	 * not affect mapping. It returns null when unset, so unboxing it into a boolean can throw.
	 */
	public Boolean isHorizontal() {
		return this.horizontal;
	}

	public void setHorizontal(Boolean horizontal) {
		this.horizontal = horizontal;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<TelbetixLayoutSection> getSections() {
		return this.sections;
	}

	/**
	 * Replaces the whole child list by reference. Passing null drops "sections" from output.
	 */
	public void setSections(List<TelbetixLayoutSection> sections) {
		this.sections = sections;
	}

	public String getStyleName() {
		return this.styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	@Deprecated
	public Number getGridCols() {
		return this.gridCols;
	}

	@Deprecated
	public void setGridCols(Number gridCols) {
		this.gridCols = gridCols;
	}

	@Deprecated
	public Number getGridRows() {
		return this.gridRows;
	}

	@Deprecated
	public void setGridRows(Number gridRows) {
		this.gridRows = gridRows;
	}

	@Deprecated
	public Number getGap() {
		return this.gap;
	}

	@Deprecated
	public void setGap(Number gap) {
		this.gap = gap;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return this.icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Null unless a sectionsType was set or read. An unmatched JSON string does not map to TAB.
	 */
	public TelbetixLayoutSectionType getSectionsType() {
		return this.sectionsType;
	}

	public void setSectionsType(TelbetixLayoutSectionType sectionsType) {
		this.sectionsType = sectionsType;
	}
	
	public Number getAbsoluteColumn() {
		return this.absoluteColumn;
	}
    
	public void setAbsoluteColumn(Number absoluteColumn) {
		this.absoluteColumn = absoluteColumn;
	}
    
	public Number getAbsoluteWidth() {
		return this.absoluteWidth;
	}
    
	public void setAbsoluteWidth(Number absoluteWidth) {
		this.absoluteWidth = absoluteWidth;
	}
    
	public Number getAbsoluteRow() {
		return this.absoluteRow;
	}
    
	public void setAbsoluteRow(Number absoluteRow) {
		this.absoluteRow = absoluteRow;
	}
    
	public Number getAbsoluteHeight() {
		return this.absoluteHeight;
	}
    
	public void setAbsoluteHeight(Number absoluteHeight) {
		this.absoluteHeight = absoluteHeight;
	}

	public Boolean getCollapsible() {
		return this.collapsible;
	}
	
	public void setCollapsible(Boolean collapsible) {
		this.collapsible = collapsible;
	}
	
	public String getColumns() {
		return this.columns;
	}
    
	public void setColumns(String columns) {
		this.columns = columns;
	}
    
    public List<String> getLayoutAttributes() {
		return this.layoutAttributes;
	}
    
    /**
     * Stores the given reference, and null drops the property from output, as in
     * TelbetixLayoutField.
     */
    public void setLayoutAttributes(List<String> layoutAttributes) {
		this.layoutAttributes = layoutAttributes;
	}
}
