package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.Map;

public class TelbetixDataCellBuilder {

    private final TelbetixDataCell cell = new TelbetixDataCell();

    public static TelbetixDataCellBuilder builder() {
        return new TelbetixDataCellBuilder();
    }

    public TelbetixDataCellBuilder obj(String t, String p, String k) {
        cell.setObj(new TelbetixDataObj(t, p, k));
        return this;
    }

    public TelbetixDataCellBuilder objK(String k) {
        return obj("", "", k);
    }

    public TelbetixDataCellBuilder fun(String fun) {
        cell.setFun(fun);
        return this;
    }

    public TelbetixDataCellBuilder icon(String icon) {
        cell.setIcon(icon);
        return this;
    }

    public TelbetixDataCellBuilder shape(String shape) {
        cell.setShape(shape);
        return this;
    }

    public TelbetixDataCellBuilder data(Map<String, Object> data) {
        cell.setData(data);
        return this;
    }

    public TelbetixDataCellBuilder styleAttributes(Map<String, String> styleAttributes) {
        cell.setStyleAttributes(styleAttributes);
        return this;
    }

    public TelbetixDataCellBuilder value(String value) {
        cell.setValue(value);
        return this;
    }

    public TelbetixDataCellBuilder editable(boolean editable) {
        cell.setEditable(editable);
        return this;
    }

    public TelbetixDataCellBuilder mandatory(boolean mandatory) {
        cell.setMandatory(mandatory);
        return this;
    }

    public TelbetixDataCellBuilder obj(TelbetixDataObj obj) {
        cell.setObj(obj);
        return this;
    }

    public TelbetixDataCell build() {
        return cell;
    }
}
