/*
 * Fluent builder for one TelbetixLayoutSection. It sets the id, dimension, direction, layout
 * attributes and nested sections, and adds content fields one by one. build returns the same
 * section the calls filled, not a copy.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.List;

public class TelbetixLayoutSectionBuilder {

    private final TelbetixLayoutSection section = new TelbetixLayoutSection();

    public static TelbetixLayoutSectionBuilder builder() {
        return new TelbetixLayoutSectionBuilder();
    }

    public TelbetixLayoutSectionBuilder id(String id) {
        section.setId(id);
        return this;
    }

    public TelbetixLayoutSectionBuilder dim(String dim) {
        section.setDim(dim);
        return this;
    }

    public TelbetixLayoutSectionBuilder horizontal(boolean horizontal) {
        section.setHorizontal(horizontal);
        return this;
    }

    public TelbetixLayoutSectionBuilder layoutAttributes(List<String> layoutAttributes) {
        section.setLayoutAttributes(layoutAttributes);
        return this;
    }

    /**
     * Adds one field to the section's content.
     */
    public TelbetixLayoutSectionBuilder content(TelbetixLayoutField field) {
        // Appends to the list that getContent returns, so repeated calls add fields in call order.
        section.getContent().add(field);
        return this;
    }

    public TelbetixLayoutSectionBuilder sections(List<TelbetixLayoutSection> sections) {
        // Nested sections are set as one whole list, while content grows one field per call.
        section.setSections(sections);
        return this;
    }

    public TelbetixLayoutSection build() {
        return section;
    }
}
