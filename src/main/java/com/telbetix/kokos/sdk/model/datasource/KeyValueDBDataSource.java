package com.telbetix.kokos.sdk.model.datasource;

/**
 * The key-value database (Redis) of the micro executor, by its URI, e.g.
 * {@code redis://localhost:6379}.
 */
public class KeyValueDBDataSource {

    private String uri = "redis://localhost:6379";

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
