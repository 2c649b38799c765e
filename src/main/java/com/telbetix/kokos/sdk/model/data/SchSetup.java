package com.telbetix.kokos.sdk.model.data;

/**
 * The setup of a scheda: its menu.
 */
public class SchSetup {

    private String menu;

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
}
