/*
 * Holds one component setup record that maps to JSON and to BSON, with plain getters and setters.
 * The setup values are kept as a free-form string-to-string map.
 */
package com.telbetix.kokos.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * ignoreUnknown lets JSON with extra properties deserialize without error; those properties are
 * dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentSetupDto {
    /**
     * These constants name the BSON fields, so renaming one changes the stored document key and
     * breaks the mapping of data already stored.
     */
    public static final String STRUCTURE = "structure";
    public static final String CONTEXT = "context";
    public static final String USER = "user";
    public static final String NAME = "name";
    public static final String APP = "app";
    public static final String SETUP = "setup";

    @BsonProperty(STRUCTURE)
    private String structure;

    @BsonProperty(CONTEXT)
    private String context;

    @BsonProperty(USER)
    private String user;

    @BsonProperty(APP)
    private String app;

    @BsonProperty(NAME)
    private String name;

    @BsonProperty(SETUP)
    private Map<String, String> setup;

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public String getStructure() {
        return structure;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getContext() {
        return context;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getApp() {
        return app;
    }

    public void setSetup(Map<String, String> setup) {
        this.setup = setup;
    }

    public Map<String, String> getSetup() {
        return setup;
    }
}
