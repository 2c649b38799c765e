package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.EventBrokerDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDBDataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDBDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration every part of the program reads: the apps, the fun timeouts, the fallback
 * service, the event broker and the document database. It is read from the YAML configuration file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicroExecutorBaseConfiguration {

    public static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory())
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The folder of the program's own files (such as the GraphQL schemas): baseTmpDir of the
     * configuration file, else a folder under java.io.tmpdir.
     */
    public static Path BASE_TMP_DIR = Path.of(System.getProperty("java.io.tmpdir"), "me-java-rpgle-std");

    private static MicroExecutorBaseConfiguration instance = new MicroExecutorBaseConfiguration();

    private int port = 8080;
    private int funExecutionTimeout = 60;
    private int funBatchExecutionTimeout = 600;
    private String fallbackService = "com.telbetix.kokos.service.KokosSignatureFallbackServiceImpl";
    private Map<String, App> apps = new LinkedHashMap<>();
    private EventBrokerDataSource dataEventBrokerDataSource = new EventBrokerDataSource();
    private KeyValueDBDataSource dataKeyValueDBDataSource = new KeyValueDBDataSource();
    /**
     * Null when the configuration names no document database.
     */
    private DocumentDBDataSource dataDocumentDBDataSource;
    private String baseTmpDir;

    public static MicroExecutorBaseConfiguration getInstance() {
        return instance;
    }

    /**
     * Reads the configuration file: the whole file into this class, and library folders given
     * relative are taken from the file's folder. Returns the file's tree, for the micro executor's
     * own configuration class.
     */
    public static JsonNode load(Path file) throws IOException {
        JsonNode tree = YAML_MAPPER.readTree(Files.readString(file));
        MicroExecutorBaseConfiguration configuration = YAML_MAPPER.treeToValue(tree, MicroExecutorBaseConfiguration.class);
        Path folder = file.toAbsolutePath().getParent();
        for (App app : configuration.apps.values()) {
            for (SourceLibrary library : app.getLibraries().values()) {
                library.setPath(folder.resolve(library.getPath()).normalize());
            }
        }
        if (configuration.baseTmpDir != null) {
            BASE_TMP_DIR = folder.resolve(configuration.baseTmpDir).normalize();
        }
        instance = configuration;
        return tree;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getFunExecutionTimeout() {
        return funExecutionTimeout;
    }

    public void setFunExecutionTimeout(int funExecutionTimeout) {
        this.funExecutionTimeout = funExecutionTimeout;
    }

    public int getFunBatchExecutionTimeout() {
        return funBatchExecutionTimeout;
    }

    public void setFunBatchExecutionTimeout(int funBatchExecutionTimeout) {
        this.funBatchExecutionTimeout = funBatchExecutionTimeout;
    }

    public String getFallbackService() {
        return fallbackService;
    }

    public void setFallbackService(String fallbackService) {
        this.fallbackService = fallbackService;
    }

    public Map<String, App> getApps() {
        return apps;
    }

    public void setApps(Map<String, App> apps) {
        this.apps = apps;
    }

    public EventBrokerDataSource getDataEventBrokerDataSource() {
        return dataEventBrokerDataSource;
    }

    public void setDataEventBrokerDataSource(EventBrokerDataSource dataEventBrokerDataSource) {
        this.dataEventBrokerDataSource = dataEventBrokerDataSource;
    }

    /**
     * The key-value database (Redis) that caches the cubes.
     */
    public KeyValueDBDataSource getDataKeyValueDBDataSource() {
        return dataKeyValueDBDataSource;
    }

    public void setDataKeyValueDBDataSource(KeyValueDBDataSource dataKeyValueDBDataSource) {
        this.dataKeyValueDBDataSource = dataKeyValueDBDataSource;
    }

    public DocumentDBDataSource getDataDocumentDBDataSource() {
        return dataDocumentDBDataSource;
    }

    public void setDataDocumentDBDataSource(DocumentDBDataSource dataDocumentDBDataSource) {
        this.dataDocumentDBDataSource = dataDocumentDBDataSource;
    }

    public String getBaseTmpDir() {
        return baseTmpDir;
    }

    public void setBaseTmpDir(String baseTmpDir) {
        this.baseTmpDir = baseTmpDir;
    }
}
