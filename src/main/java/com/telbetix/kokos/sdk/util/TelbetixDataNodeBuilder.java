/*
 * Fluent builder that fills one TelbetixDataNode with its object, value, fun, icon and forced-leaf
 * flag. build returns the same node the setters changed, so reusing the builder alters nodes
 * already built.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

public class TelbetixDataNodeBuilder {

    private final TelbetixDataNode node = new TelbetixDataNode();

    public static TelbetixDataNodeBuilder builder() {
        return new TelbetixDataNodeBuilder();
    }

    /**
     * Replaces any earlier object with a new TelbetixDataObj built from the three parts, in T, P,
     * K order.
     */
    public TelbetixDataNodeBuilder obj(String t, String p, String k) {
        node.setObj(new TelbetixDataObj(t, p, k));
        return this;
    }

    public TelbetixDataNodeBuilder value(String value) {
        node.setValue(value);
        return this;
    }

    public TelbetixDataNodeBuilder fun(String fun) {
        node.setFun(fun);
        return this;
    }

    public TelbetixDataNodeBuilder icon(String icon) {
        node.setIcon(icon);
        return this;
    }

    public TelbetixDataNodeBuilder forcedLeaf(boolean forcedLeaf) {
        node.setForcedLeaf(forcedLeaf);
        return this;
    }

    public TelbetixDataNode build() {
        return node;
    }
}
