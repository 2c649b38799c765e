/*
 * Calls B£K21G by name through a ProgramCaller, with the function and event text in its input
 * structure, and reads back the error flag and message. One test binds a queue on the local
 * RabbitMQ and checks the published JSON. The other checks that an unimplemented function, or a
 * broker that cannot be reached, sets the flag.
 */
package com.telbetix.kokos.program;

import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.telbetix.kokos.FunTestSupport;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.rpgparser.interpreter.StringValue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * B£K21G called by name, publishing to the RabbitMQ of this machine.
 */
class BusinessEventsTest extends FunTestSupport {

    /**
     * A minimal app demo with no libraries, enough for a user context.
     */
    static final String APPS = "apps:\n  demo: {description: Demo}\n";

    @TempDir
    static Path folder;

    /**
     * Fills £K21DSI with the function and the event, calls the program, and wraps the returned
     * parameters so output fields can be read.
     */
    private static RpgProgramHelper.ProgramEntry k21(String function, String event) throws Exception {
        ProgramCaller caller = programCaller();
        RpgProgramHelper helper = caller.getRpgProgramHelper("B£K21G");
        RpgProgramHelper.ProgramEntry entry = helper.newProgramEntry();
        entry.setFieldValue("£K21DSI", "£K21I_FU", new StringValue(function, false));
        entry.setFieldValue("£K21DSI", "£K21I_EV", new StringValue(event, false));
        return helper.newProgramEntryByParams(caller.callProgram("B£K21G", entry.getParams()));
    }

    private static boolean failed(RpgProgramHelper.ProgramEntry out) {
        // A true £K21O_35 means the call failed.
        return out.getFieldValue("£K21DSO", "£K21O_35").asBoolean().getValue();
    }

    @Test
    void eventReachesTheBrokerWithTheUsersApp() throws Exception {
        configure(folder, APPS);
        // The client's defaults connect to localhost on the standard port.
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            // Declared here as a durable topic exchange so the queue can be bound before the event
            // is sent. Declaring it again with the same settings changes nothing.
            channel.exchangeDeclare(EventUtils.EXCHANGE, "topic", true);
            // A server-named queue that is exclusive and deleted when the connection closes.
            String queue = channel.queueDeclare().getQueue();
            // demo.# matches every routing key that starts with "demo.".
            channel.queueBind(queue, EventUtils.EXCHANGE, "demo.#");

            // TE, UT, TS, CL, IS and DT feed the routing key and the user, timestamp, objClass,
            // objCode and data fields checked below.
            assertEquals(false, failed(k21("EVE", "TE(ORDER) UT(mario) TS(1700000000000) CL(CNCLI) IS(C01) DT(total 10)")));
            GetResponse response = channel.basicGet(queue, true);
            // The message may arrive after the call returns, so the queue is polled up to 50 more
            // times, 100 ms apart (about five seconds).
            for (int i = 0; i < 50 && response == null; i++) {
                Thread.sleep(100);
                response = channel.basicGet(queue, true);
            }
            assertNotNull(response);
            // The routing key is the user's app, then the event type.
            assertEquals("demo.ORDER", response.getEnvelope().getRoutingKey());
            JsonNode event = ObjectMapperWrapper.getMapper().readTree(response.getBody());
            assertEquals("demo", event.path("app").asText());
            assertEquals("mario", event.path("user").asText());
            assertEquals(1700000000000L, event.path("timestamp").asLong());
            assertEquals("CNCLI", event.path("objClass").asText());
            assertEquals("C01", event.path("objCode").asText());
            assertEquals("total 10", event.path("data").asText());
        }
    }

    @Test
    void otherFunctionsAndAnUnreachableBrokerSetTheErrorFlag() throws Exception {
        configure(folder, APPS);
        RpgProgramHelper.ProgramEntry out = k21("SND", "TE(ORDER)");
        assertEquals(true, failed(out));
        // The message field is fixed-width, so it is trimmed before comparing.
        assertEquals("Function not implemented", out.getFieldValue("£K21DSO", "£K21O_VA").asString().getValue().trim());

        // Replaces the configuration with a broker URI that nothing answers at. The same EVE call
        // then sets the flag instead of throwing.
        configure(folder, "dataEventBrokerDataSource: {uri: \"amqp://localhost:1\"}\n" + APPS);
        assertEquals(true, failed(k21("EVE", "TE(ORDER)")));
    }
}
