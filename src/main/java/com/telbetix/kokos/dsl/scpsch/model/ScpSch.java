package com.telbetix.kokos.dsl.scpsch.model;

import java.util.List;

/**
 * A script read for a scheda: the script's name, the name of the scheda (the script itself or one
 * of its sub-schede) and its lines.
 */
public class ScpSch {

    private String scriptName;
    private String schName;
    private List<String> content;

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }
}
