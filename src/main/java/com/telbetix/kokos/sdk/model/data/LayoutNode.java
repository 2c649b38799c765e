package com.telbetix.kokos.sdk.model.data;

/**
 * One layout of a layout file that has several, with the name, title and icon of its tab.
 */
public class LayoutNode {

    private String name;
    private String title;
    private String icon;
    private TelbetixLayout layout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public TelbetixLayout getLayout() {
        return layout;
    }

    public void setLayout(TelbetixLayout layout) {
        this.layout = layout;
    }
}
