/*
 * Loads the configuration, runs the startup callback, then serves funs over HTTP on the configured
 * port, bound to localhost. Each request runs handleFun on a pooled thread. handleFun builds a
 * user and an execution context from the JSON body and dispatches the fun with writeErrors false,
 * so failures come back as exceptions. Any failure becomes status 500 with a single error
 * feedback. The answer is buffered in memory so its length is known before the headers go out.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP server of a micro executor. {@code POST /api/v1/fun} with
 * {@code {"fun": "F(..) ..", "username": "..", "app": "..", "sessionId": ".."}} executes the fun
 * for that user and answers what the service wrote.
 */
public class RestApi {

    public static final String CONFIGURATION_VARIABLE = "KOKOS_CONFIGURATION";
    public static final String DEFAULT_CONFIGURATION = "me-java-rpgle-std.yaml";

    private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);

    /**
     * Reads the configuration file that {@value CONFIGURATION_VARIABLE} names (else
     * {@value DEFAULT_CONFIGURATION} in the working folder), hands it to the startup callback and
     * serves funs on the configured port.
     */
    public static <T> HttpServer startServer(MicroExecutorStartupContext<T> startupContext) throws Exception {
        // A relative name resolves against the working folder.
        String file = System.getenv().getOrDefault(CONFIGURATION_VARIABLE, DEFAULT_CONFIGURATION);
        JsonNode tree = MicroExecutorBaseConfiguration.load(Path.of(file));
        // Binds the loaded tree to the startup context's own configuration class.
        T configuration = MicroExecutorBaseConfiguration.YAML_MAPPER.treeToValue(tree, startupContext.getConfigurationClass());
        // The callback is optional.
        if (startupContext.getCallBackFunction() != null) {
            startupContext.getCallBackFunction().accept(configuration);
        }
        // The port comes from the base configuration singleton, not from the object bound above.
        int port = MicroExecutorBaseConfiguration.getInstance().getPort();
        // Bound to localhost, so only the same host can connect; a backlog of 0 asks for the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A cached pool starts threads as needed and reuses idle ones, so concurrent funs do not
        // wait on each other.
        server.setExecutor(Executors.newCachedThreadPool());
        // The context matches this path and any path beneath it.
        server.createContext("/api/v1/fun", RestApi::handleFun);
        server.start();
        LOGGER.info("{} {} serving funs on port {}", startupContext.getMicroExecutorId(),
                startupContext.getMicroExecutorMetadata(), port);
        return server;
    }

    private static void handleFun(HttpExchange exchange) throws IOException {
        // Buffered so that a failure midway can be replaced by an error answer, and so the body
        // length is known.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int status = 200;
        try {
            FunRequest request = ObjectMapperWrapper.getReader().readValue(exchange.getRequestBody(), FunRequest.class);
            KokosUser user = new KokosUser();
            user.setUsername(request.username);
            user.setApp(request.app);
            user.setSessionId(request.sessionId);
            ExecutionContext context = new ExecutionContext(user);
            // With writeErrors false, a service failure is thrown here instead of being written
            // into the answer.
            context.getServiceCaller().dispatch(Fun.fromString(request.fun), context, answer, false);
        } catch (Exception e) {
            status = 500;
            // Drops whatever the service wrote before failing, so the body holds only the error
            // feedback.
            answer.reset();
            ServiceCaller.writeError(answer, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A zero length here would make the exchange use chunked encoding.
        exchange.sendResponseHeaders(status, answer.size());
        // Closing the body stream ends the exchange.
        try (OutputStream body = exchange.getResponseBody()) {
            answer.writeTo(body);
        }
    }

    /**
     * Extra JSON fields are ignored; missing ones stay null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FunRequest {
        public String fun;
        public String username;
        public String app;
        public String sessionId;
    }
}
