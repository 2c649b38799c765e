/*
 * Tree answer whose children are TelbetixDataNode items; the list starts empty, so a tree with no
 * nodes writes children as [].
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataTree extends TelbetixDataStructure {

    private List<TelbetixDataNode> children = new ArrayList<>();

    @Override
    public String getType() {
        // Returns "TelbetixDataTree", the value callers check before using asTelbetixDataTree.
        return TelbetixDataStructureType.TREE.getDescription();
    }

    public List<TelbetixDataNode> getChildren() {
        return children;
    }

    public void setChildren(List<TelbetixDataNode> children) {
        this.children = children;
    }
}
