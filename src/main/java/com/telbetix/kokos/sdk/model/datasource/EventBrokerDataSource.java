package com.telbetix.kokos.sdk.model.datasource;

/**
 * The message broker business events are published to: its AMQP URI, e.g.
 * {@code amqp://guest:guest@localhost:5672}.
 */
public class EventBrokerDataSource {

    private String uri = "amqp://localhost:5672";

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
