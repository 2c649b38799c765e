// Stand-in for the Argo CD API server that KS_205_01 calls: session login, the applications (list,
// one, update, sync), an application's resource tree, a resource's manifest and its restart action.
// It holds the applications and their resources' live objects in memory.
package com.telbetix.stubs.argocd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Argo CD API on localhost. Applications are Application objects as JSON; each entry of an
 * application's {@code status.resources} gets a live object, whose manifest is answered and which
 * the restart action marks with the time of the restart.
 */
public class ArgoCdServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String username;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ObjectNode> applications = new LinkedHashMap<>();
    private final Map<String, ObjectNode> liveObjects = new HashMap<>();

    public ArgoCdServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    /**
     * Serves on the port given, with the username and password given, the applications of the
     * JSON files named after them, until stopped.
     */
    public static void main(String[] args) throws Exception {
        ArgoCdServer server = new ArgoCdServer(Integer.parseInt(args[0]), args[1], args[2]);
        for (String file : Arrays.copyOfRange(args, 3, args.length)) {
            server.addApplication(Files.readString(Path.of(file)));
        }
        System.out.println("Argo CD stand-in at http://localhost:" + args[0]);
        Thread.currentThread().join();
    }

    /**
     * Holds an application, with a live object for each of its status resources.
     */
    public synchronized void addApplication(String json) throws IOException {
        ObjectNode app = (ObjectNode) MAPPER.readTree(json);
        String name = app.at("/metadata/name").asText();
        applications.put(name, app);
        for (JsonNode resource : app.at("/status/resources")) {
            ObjectNode live = MAPPER.createObjectNode();
            String group = resource.path("group").asText();
            live.put("apiVersion", group.isEmpty() ? resource.path("version").asText() : group + "/" + resource.path("version").asText());
            live.put("kind", resource.path("kind").asText());
            live.putObject("metadata").put("name", resource.path("name").asText()).put("namespace", resource.path("namespace").asText());
            liveObjects.put(key(name, resource.path("kind").asText(), resource.path("namespace").asText(), resource.path("name").asText()), live);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String key(String app, String kind, String namespace, String name) {
        return app + "/" + kind + "/" + namespace + "/" + name;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
            String method = exchange.getRequestMethod();
            JsonNode body = readBody(exchange);
            if (path[0].equals("session") && method.equals("POST")) {
                if (!username.equals(body.path("username").asText()) || !password.equals(body.path("password").asText())) {
                    reply(exchange, 401, error("Invalid username or password", 16));
                    return;
                }
                // The token is a random UUID that never expires, unlike Argo CD, which issues a
                // signed JWT that expires.
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(exchange, 200, MAPPER.createObjectNode().put("token", token));
                return;
            }
            // Only a Bearer header is accepted here, while Argo CD also reads the session token
            // from its argocd.token cookie.
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring("Bearer ".length()))) {
                reply(exchange, 401, error("invalid session", 16));
                return;
            }
            if (!path[0].equals("applications")) {
                reply(exchange, 404, error("not found", 5));
                return;
            }
            // Query parameters such as selector or projects are ignored, so every application is
            // listed, unlike Argo CD, which filters the list by them.
            if (path.length == 1 && method.equals("GET")) {
                ObjectNode list = MAPPER.createObjectNode();
                list.putArray("items").addAll(applications.values());
                reply(exchange, 200, list);
                return;
            }
            ObjectNode app = applications.get(path[1]);
            if (app == null) {
                reply(exchange, 404, error("applications.argoproj.io \"" + path[1] + "\" not found", 5));
                return;
            }
            String action = String.join("/", Arrays.copyOfRange(path, 2, path.length));
            switch (method + " " + action) {
                case "GET " -> reply(exchange, 200, app);
                case "PUT " -> reply(exchange, 200, update(app, body));
                case "POST sync" -> reply(exchange, 200, sync(app, body));
                case "GET resource-tree" -> reply(exchange, 200, resourceTree(app));
                case "GET resource", "POST resource/actions" -> resource(exchange, path[1], body, action.equals("resource"));
                default -> reply(exchange, 404, error("not found", 5));
            }
        }
    }

    /**
     * Takes the sent metadata and spec; a changed spec leaves the application out of sync.
     */
    private ObjectNode update(ObjectNode app, JsonNode sent) {
        if (!sent.path("spec").equals(app.path("spec"))) {
            app.withObject("/status/sync").put("status", "OutOfSync");
        }
        app.set("metadata", sent.path("metadata"));
        app.set("spec", sent.path("spec"));
        return app;
    }

    /**
     * A sync that is no dry run brings the application and its resources in sync.
     */
    private ObjectNode sync(ObjectNode app, JsonNode request) {
        // The sync is finished at once here, whereas Argo CD only records the requested operation
        // and its application controller carries it out later.
        if (!request.path("dryRun").asBoolean()) {
            ObjectNode status = app.withObject("/status");
            status.withObject("/sync").put("status", "Synced");
            status.withArray("resources").forEach(resource -> ((ObjectNode) resource).put("status", "Synced"));
            ObjectNode operation = status.putObject("operationState");
            operation.put("phase", "Succeeded");
            operation.putObject("operation").set("sync", request);
        }
        return app;
    }

    private ObjectNode resourceTree(ObjectNode app) {
        ObjectNode tree = MAPPER.createObjectNode();
        // Only the application's status resources become nodes, without the child resources, such
        // as ReplicaSets and Pods, that Argo CD's resource tree also holds.
        ArrayNode nodes = tree.putArray("nodes");
        for (JsonNode resource : app.at("/status/resources")) {
            ObjectNode node = nodes.addObject();
            for (String field : new String[]{"group", "version", "kind", "namespace", "name", "health"}) {
                if (resource.has(field)) {
                    node.set(field, resource.get(field));
                }
            }
        }
        return tree;
    }

    /**
     * The manifest of the live object the query names, or the restart action on it, which sets
     * the restart time in its pod template's annotations.
     */
    private void resource(HttpExchange exchange, String app, JsonNode body, boolean manifest) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        ObjectNode live = liveObjects.get(key(app, query.get("kind"), query.get("namespace"), query.get("resourceName")));
        if (live == null) {
            reply(exchange, 404, error(query.get("kind") + " \"" + query.get("resourceName") + "\" not found", 5));
        } else if (manifest) {
            reply(exchange, 200, MAPPER.createObjectNode().put("manifest", MAPPER.writeValueAsString(live)));
        } else if (!body.asText().equals("restart") || !live.path("kind").asText().equals("Deployment")) {
            reply(exchange, 400, error("action " + body + " not available", 3));
        } else {
            live.withObject("/spec/template/metadata/annotations").put("kubectl.kubernetes.io/restartedAt", Instant.now().toString());
            reply(exchange, 200, MAPPER.createObjectNode());
        }
    }

    private static JsonNode readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
    }

    private static ObjectNode error(String message, int code) {
        return MAPPER.createObjectNode().put("error", message).put("code", code).put("message", message);
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
