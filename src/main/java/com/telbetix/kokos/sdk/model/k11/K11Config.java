package com.telbetix.kokos.sdk.model.k11;

/**
 * The K11 configuration of a loa38 script: the section id it sends and the endpoint it sends to.
 */
public class K11Config {

    private final String id;
    private final String url;

    public K11Config(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
