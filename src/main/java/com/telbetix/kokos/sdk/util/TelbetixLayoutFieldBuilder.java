package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;

import java.util.Map;

public class TelbetixLayoutFieldBuilder {

    private final TelbetixLayoutField field = new TelbetixLayoutField();

    public static TelbetixLayoutFieldBuilder builder() {
        return new TelbetixLayoutFieldBuilder();
    }

    public TelbetixLayoutFieldBuilder id(String id) {
        field.setId(id);
        return this;
    }

    public TelbetixLayoutFieldBuilder data(Map<String, Object> data) {
        field.setData(data);
        return this;
    }

    public TelbetixLayoutField build() {
        return field;
    }
}
