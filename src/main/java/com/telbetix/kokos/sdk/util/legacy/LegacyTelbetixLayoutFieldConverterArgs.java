package com.telbetix.kokos.sdk.util.legacy;

/**
 * The attributes of a layout field as the legacy scripts write them: its fun, its column, row and
 * shown length, its value and the others they carry.
 */
public class LegacyTelbetixLayoutFieldConverterArgs {

    private String ori;
    private String fun;
    private String par;
    private String obb;
    private String format;
    private String col;
    private String row;
    private String luv;
    private String vte;

    public void setOri(String ori) {
        this.ori = ori;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public void setPar(String par) {
        this.par = par;
    }

    public void setObb(String obb) {
        this.obb = obb;
    }

    public void setFormat(String format) {
        this.format = format;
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

    public String getLuv() {
        return luv;
    }

    public void setLuv(String luv) {
        this.luv = luv;
    }

    public String getVte() {
        return vte;
    }

    public void setVte(String vte) {
        this.vte = vte;
    }
}
