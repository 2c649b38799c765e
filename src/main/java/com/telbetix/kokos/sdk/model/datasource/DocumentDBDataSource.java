package com.telbetix.kokos.sdk.model.datasource;

/**
 * The document database (MongoDB) of component setups, audit and external entity definitions:
 * its connection string, e.g. {@code mongodb://localhost:27017}.
 */
public class DocumentDBDataSource {

    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
