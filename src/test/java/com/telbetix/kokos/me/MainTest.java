/*
 * Starts the REST entry point in-process, then posts two funs to it over HTTP and checks a success
 * and a failure. The failure must come back as HTTP 500 with its text in the first message.
 */
package com.telbetix.kokos.me;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.me.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the program on the configuration that ships beside the README and sends it funs over HTTP.
 */
class MainTest {

    @Test
    void theStartedProgramAnswersFuns() throws Exception {
        // The calls below need the server to keep answering after main returns.
        Main.main(new String[0]);

        // DBG.INF answers with a row whose ENV cell carries the app name, demo.
        HttpResponse<String> answer = post("F(EXB;KS_191_06;DBG.INF)");
        assertEquals(200, answer.statusCode());
        JsonNode cells = ObjectMapperWrapper.getMapper().readTree(answer.body()).path("rows").path(0).path("cells");
        assertEquals("demo", cells.path("ENV").path("obj").path("k").asText());

        // An unknown function of a known service gives HTTP 500, not an empty answer.
        HttpResponse<String> failure = post("F(EXB;KS_191_06;NOPE)");
        assertEquals(500, failure.statusCode());
        assertEquals("Function NOPE not found in service KS_191_06",
                ObjectMapperWrapper.getMapper().readTree(failure.body()).path("messages").path(0).path("message").asText());
    }

    private static HttpResponse<String> post(String fun) throws Exception {
        // The body carries the fun with the user, app and session fields, sent as JSON.
        String body = ObjectMapperWrapper.getMapper().writeValueAsString(
                java.util.Map.of("fun", fun, "username", "abc", "app", "demo", "sessionId", "s1"));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/api/v1/fun"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // A new HttpClient is built for each call.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
