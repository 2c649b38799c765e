/*
 * Fluent builder that sets the direction and sections of one TelbetixLayout. build returns that
 * instance, so a builder serves a single layout.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.List;

public class TelbetixLayoutBuilder {

    private final TelbetixLayout layout = new TelbetixLayout();

    public static TelbetixLayoutBuilder builder() {
        return new TelbetixLayoutBuilder();
    }

    public TelbetixLayoutBuilder horizontal(boolean horizontal) {
        layout.setHorizontal(horizontal);
        return this;
    }

    public TelbetixLayoutBuilder sections(List<TelbetixLayoutSection> sections) {
        // Sets all sections at once from the given list, not one at a time.
        layout.setSections(sections);
        return this;
    }

    public TelbetixLayout build() {
        return layout;
    }
}
