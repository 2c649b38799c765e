package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An app of the configuration: its libraries, in search order, its data sources and its registry.
 */
public class App {

    private String description;
    private LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();
    private Map<String, DataSource> dataSources = new LinkedHashMap<>();
    private Registry registry = new Registry();
    private boolean develop;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LinkedHashMap<String, SourceLibrary> getLibraries() {
        return libraries;
    }

    public void setLibraries(LinkedHashMap<String, SourceLibrary> libraries) {
        this.libraries = libraries;
    }

    public Map<String, DataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(Map<String, DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    /**
     * The app's first relational data source, or null when it has none.
     */
    public RelationalDatabaseDataSource getDefaultRelationalDatasource() {
        return dataSources.values().stream()
                .filter(RelationalDatabaseDataSource.class::isInstance)
                .map(DataSource::asRelationalDatabase)
                .findFirst().orElse(null);
    }

    /**
     * The aliases of services: alias to service, e.g. {@code *SCO} to {@code KS_203_01}.
     */
    public static class Registry {

        private Map<String, String> aliases = new LinkedHashMap<>();

        public Map<String, String> getAliases() {
            return aliases;
        }

        public void setAliases(Map<String, String> aliases) {
            this.aliases = aliases;
        }
    }

    /**
     * True for a development app, whose cached cubes are kept per session.
     */
    public boolean getDevelop() {
        return develop;
    }

    public void setDevelop(boolean develop) {
        this.develop = develop;
    }
}
