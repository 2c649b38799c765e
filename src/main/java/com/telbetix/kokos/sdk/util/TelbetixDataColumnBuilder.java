package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

public class TelbetixDataColumnBuilder {

    private final TelbetixDataColumn column = new TelbetixDataColumn();

    public static TelbetixDataColumnBuilder builder() {
        return new TelbetixDataColumnBuilder();
    }

    public TelbetixDataColumnBuilder name(String name) {
        column.setName(name);
        return this;
    }

    public TelbetixDataColumnBuilder title(String title) {
        column.setTitle(title);
        return this;
    }

    /**
     * The object type of the column as one text, its first two characters the type, e.g. "OJ*LIB".
     */
    public TelbetixDataColumnBuilder obj(String typeAndParameter) {
        int split = Math.min(2, typeAndParameter.length());
        return obj(typeAndParameter.substring(0, split), typeAndParameter.substring(split));
    }

    public TelbetixDataColumnBuilder obj(String t, String p) {
        column.setObj(new TelbetixDataObj(t, p, ""));
        return this;
    }

    public TelbetixDataColumnBuilder visible(boolean visible) {
        column.setVisible(visible);
        return this;
    }

    public TelbetixDataColumnBuilder editable(boolean editable) {
        column.setEditable(editable);
        return this;
    }

    public TelbetixDataColumnBuilder key(boolean key) {
        column.setKey(key);
        return this;
    }

    public TelbetixDataColumnBuilder useAs(String useAs) {
        column.setUseAs(useAs);
        return this;
    }

    public TelbetixDataColumnBuilder length(int length) {
        column.setLength(length);
        return this;
    }

    public TelbetixDataColumnBuilder obj(TelbetixDataObj obj) {
        column.setObj(obj);
        return this;
    }

    public TelbetixDataColumn build() {
        return column;
    }
}
