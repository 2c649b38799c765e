package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

public class DataStructureUtil {

    /**
     * One layout whose single section shows the given layouts as tabs: each tab is a section with
     * the node's name as id, its title and icon, and the node layout's orientation and sections.
     */
    public static TelbetixLayout mergeLayouts(List<LayoutNode> nodes) {
        TelbetixLayoutSection tabs = new TelbetixLayoutSection();
        tabs.setSectionsType(TelbetixLayoutSectionType.TAB);
        for (LayoutNode node : nodes) {
            TelbetixLayoutSection tab = new TelbetixLayoutSection();
            tab.setId(node.getName());
            tab.setTitle(node.getTitle());
            tab.setIcon(node.getIcon());
            tab.setHorizontal(node.getLayout().getHorizontal());
            tab.setSections(node.getLayout().getSections());
            tabs.getSections().add(tab);
        }
        TelbetixLayout layout = new TelbetixLayout();
        layout.getSections().add(tabs);
        return layout;
    }
}
