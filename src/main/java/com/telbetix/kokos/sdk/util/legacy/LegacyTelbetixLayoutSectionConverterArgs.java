/*
 * Holds the legacy section attributes as raw strings for the section converter. That converter
 * copies Dim, Sty and Columns through as text, and reads Col, Row, Wid and Hei as numbers.
 */
package com.telbetix.kokos.sdk.util.legacy;

/**
 * The attributes of a layout section as the legacy scripts write them: dimension, style, columns,
 * and column, row, width and height.
 */
public class LegacyTelbetixLayoutSectionConverterArgs {

    private String dim;
    private String sty;
    /**
     * Columns stays text and passes to the section unchanged.
     */
    private String columns;
    /**
     * Kept as text. The converter trims it into a BigDecimal and turns null or blank into no
     * value, so a text that is not a number throws NumberFormatException there.
     */
    private String col;
    private String row;
    private String wid;
    private String hei;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getSty() {
        return sty;
    }

    public void setSty(String sty) {
        this.sty = sty;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public String getHei() {
        return hei;
    }

    public void setHei(String hei) {
        this.hei = hei;
    }
}
