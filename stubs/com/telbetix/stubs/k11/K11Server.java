// Stand-in for the K11 endpoint that JA_00_52 and B£K11G (method FIL) post K11 requests to, and for
// the gateway that B£K11G (method REQ) posts to; the loa38 scripts name their addresses. It holds the
// sections it serves with their configurations, and the requests it was sent.
package com.telbetix.stubs.k11;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A K11 endpoint at {@code /k11} and a gateway at {@code /gateway}, on localhost. A K11 request for
 * a section it does not serve answers 404; else a table row: for a configuration of the section
 * CODE 200, SMUPCODE OK, RSPTXT the payload and RSPHDR its length, for another one CODE 404,
 * SMUPCODE KO and ERRVL why, with no RSPTXT. The gateway answers {@code UiTelbetix.Contenuto}, the
 * Base64 PAYLOAD it is sent decoded.
 */
public class K11Server implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, Set<String>> sections = new ConcurrentHashMap<>();
    private final List<JsonNode> received = new CopyOnWriteArrayList<>();

    /**
     * Serves on a free port.
     */
    public K11Server() throws IOException {
        this(0);
    }

    public K11Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/k11", exchange -> answer(exchange, this::k11));
        server.createContext("/gateway", exchange -> answer(exchange, this::gateway));
        server.start();
    }

    /**
     * Serves on the port given the sections given after it, each as {@code SECTION=CONFIG1,CONFIG2},
     * until stopped.
     */
    public static void main(String[] args) throws Exception {
        K11Server server = new K11Server(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] section = args[i].split("=", 2);
            server.addSection(section[0], section.length > 1 ? section[1].split(",") : new String[0]);
        }
        System.out.println("K11 stand-in at http://localhost:" + server.getPort() + "/k11 and /gateway");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Serves the section with these configurations.
     */
    public void addSection(String sectionId, String... configIds) {
        sections.put(sectionId, Set.of(configIds));
    }

    /**
     * The bodies of the requests sent to either address, in order.
     */
    public List<JsonNode> getReceived() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange, JsonNode request) throws IOException;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        try (exchange) {
            try {
                JsonNode request = MAPPER.readTree(exchange.getRequestBody());
                received.add(request);
                handler.handle(exchange, request);
            } catch (JsonProcessingException | IllegalArgumentException e) {
                send(exchange, 400, e.getMessage());
            }
        }
    }

    private void k11(HttpExchange exchange, JsonNode request) throws IOException {
        Set<String> configs = sections.get(request.path("sectionId").asText());
        if (configs == null) {
            send(exchange, 404, "Section " + request.path("sectionId").asText() + " not served");
            return;
        }
        ObjectNode table = MAPPER.createObjectNode();
        ObjectNode cells = table.putArray("rows").addObject().putObject("cells");
        String configId = request.path("configId").asText();
        String payload = request.path("payload").asText();
        boolean served = configs.contains(configId);
        cells.putObject("CODE").put("value", served ? "200" : "404");
        cells.putObject("SMUPCODE").put("value", served ? "OK" : "KO");
        cells.putObject("RSPTXT").put("value", served ? payload : null);
        cells.putObject("RSPHDR").put("value", served ? "Content-Length: " + payload.length() : null);
        if (!served) {
            cells.putObject("ERRVL").put("value", "Configuration " + configId + " not found");
        }
        cells.fieldNames().forEachRemaining(name -> table.withArray("columns").addObject().put("name", name).put("title", name));
        send(exchange, 200, MAPPER.writeValueAsString(table));
    }

    private void gateway(HttpExchange exchange, JsonNode request) throws IOException {
        String content = new String(Base64.getDecoder().decode(request.path("PAYLOAD").asText()), StandardCharsets.UTF_8);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.putObject("UiTelbetix").put("Contenuto", content);
        send(exchange, 200, MAPPER.writeValueAsString(answer));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
