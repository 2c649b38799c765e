package com.telbetix.kokos.sdk.util.legacy;

/**
 * The attributes of a cell as the legacy scripts write them: text, object (type and parameter, e.g.
 * CNCLI), graphic component, length, decimals, input/output and the others they carry.
 */
public class LegacyTelbetixCellConverterArgs {

    private String txt;
    private String ogg;
    private String cmp;
    private String pfk;
    private String ext;
    private String tfk;
    private String sfk;
    private String io;
    private String lun;
    private String dec;

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public void setPfk(String pfk) {
        this.pfk = pfk;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setTfk(String tfk) {
        this.tfk = tfk;
    }

    public void setSfk(String sfk) {
        this.sfk = sfk;
    }

    public String getIo() {
        return io;
    }

    public void setIo(String io) {
        this.io = io;
    }

    public void setLun(String lun) {
        this.lun = lun;
    }

    public void setDec(String dec) {
        this.dec = dec;
    }
}
