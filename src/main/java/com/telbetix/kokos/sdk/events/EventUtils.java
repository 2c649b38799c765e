/*
 * Each call opens a new broker connection and channel, declares the exchange, publishes one event
 * and closes both. Nothing is kept between calls.
 */
package com.telbetix.kokos.sdk.events;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeoutException;

/**
 * Publishes business events, as JSON, to the topic exchange {@link #EXCHANGE} of the configured
 * event broker, with the routing key {@code <app>.<type>}.
 */
public class EventUtils {

    public static final String EXCHANGE = "kokos.business-events";

    public static void submitBusinessEvent(TelbetixBusinessEvent event) throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        try {
            // The broker URI is read from the current configuration instance on every call, so a
            // configuration loaded later is picked up. A malformed URI or a TLS setup error is
            // rethrown as IOException.
            factory.setUri(MicroExecutorBaseConfiguration.getInstance().getDataEventBrokerDataSource().getUri());
        } catch (URISyntaxException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Try-with-resources closes the channel and then the connection, even when publishing
        // throws.
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // The exchange is declared durable on every publish; declaring it again with the same
            // type and durability has no further effect.
            channel.exchangeDeclare(EXCHANGE, "topic", true);
            // Delivery mode 2 marks the message as persistent.
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("application/json")
                    .deliveryMode(2)
                    .build();
            // For example, app "SALES" and type "ORDER" give the routing key "SALES.ORDER".
            channel.basicPublish(EXCHANGE, event.getApp() + "." + event.getType(), properties,
                    ObjectMapperWrapper.getWriter().writeValueAsBytes(event));
        }
    }
}
