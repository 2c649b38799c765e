/*
 * Runs the JA_00_52 service and the B£K11G program against a local K11Server that records each
 * JSON request it receives. setUp starts the server with configuration ORD under section SALES,
 * writes one loa38 script per section pointing at the server's /k11 and /gateway addresses, and
 * configures app demo with that library; tearDown closes the server. Tests send funs, or call the
 * program through k11, and then read the last recorded request with lastRequest and the program
 * outputs with text and out. Requests accumulate on one server for the whole class, so lastRequest
 * reflects only the most recent call.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.FunTestSupport;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.stubs.k11.K11Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * JA_00_52 and B£K11G against the K11 stand-in, which loa38 scripts of sections SALES (gateway
 * active) and OTHER (gateway inactive, section not served) point at.
 */
class K11Test extends FunTestSupport {

    @TempDir
    static Path folder;

    /**
     * Static, so setUp, every test and tearDown share one server and its list of received
     * requests.
     */
    static K11Server server;

    @BeforeAll
    static void setUp() throws Exception {
        server = new K11Server();
        // Only SALES gets a configuration, ORD. Section OTHER and configuration NOPE are therefore
        // not known to the server.
        server.addSection("SALES", "ORD");
        String url = "http://localhost:" + server.getPort();
        Files.createDirectories(folder.resolve("lib/SCP_SET"));
        for (String section : new String[]{"SALES", "OTHER"}) {
            // The gateway is written as active only in the SALES script, which the REQ test relies
            // on when it calls through OTHER.
            Files.writeString(folder.resolve("lib/SCP_SET/LOA38_" + section + ".set"), "::K11 Id(" + section + ") Url(" + url + "/k11)\n"
                    + "::GATEWAY Active(" + (section.equals("SALES") ? "yes" : "No") + ") Address(" + url + "/gateway)\n");
        }
        configure(folder, "apps:\n  demo:\n    libraries:\n      lib: {path: lib}\n");
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    static JsonNode lastRequest() {
        // getLast throws on an empty list, so call this only after a request has reached the
        // server.
        return server.getReceived().getLast();
    }

    @Test
    void payloadIsSentToTheK11EndpointAndItsAnswerShown() throws Exception {
        // The section comes from object 1 and the configuration from object 2. PAYLOAD is sent as
        // written, and MSGOUT's pairs A(1) B(2) become the variables map.
        JsonNode answer = send("F(FBK;JA_00_52;SND.PAY) 1(;;SALES) 2(;;ORD) INPUT(PAYLOAD(hello) MSGOUT(A(1) B(2)))");
        assertEquals("SALES", lastRequest().path("sectionId").asText());
        assertEquals("ORD", lastRequest().path("configId").asText());
        assertEquals("{\"username\":\"abc\",\"app\":\"demo\",\"sessionId\":\"s1\"}", lastRequest().path("context").toString());
        assertEquals("hello", lastRequest().path("payload").asText());
        assertEquals("{\"A\":\"1\",\"B\":\"2\"}", lastRequest().path("variables").toString());

        // The answer's third column is RSPTXT, and it echoes the sent payload back along with code
        // 200.
        assertEquals("RSPTXT", answer.at("/columns/2/name").asText());
        assertEquals("200", answer.at("/rows/0/cells/CODE/value").asText());
        assertEquals("hello", answer.at("/rows/0/cells/RSPTXT/value").asText());
        assertEquals("Payload Sended", answer.at("/messages/0/message").asText());
    }

    @Test
    void unservedSectionAndMissingScriptAreReported() throws Exception {
        // OTHER has a script but no configuration on the server, so the call itself succeeds and
        // reports the 404. NONE has no loa38 script at all, which is an error.
        assertEquals("Call successful; delegate return an error: 404",
                send("F(FBK;JA_00_52;SND.PAY) 1(;;OTHER) 2(;;ORD) INPUT(PAYLOAD(x))").at("/messages/0/message").asText());
        assertEquals("loa38 file not found", errorOf(send("F(FBK;JA_00_52;SND.PAY) 1(;;NONE) 2(;;ORD) INPUT(PAYLOAD(x))")));
    }

    /**
     * Calls B£K11G with function SND, the method and sub given, payload "hello", SK variable A=1 and
     * EK variable B.
     */
    static RpgProgramHelper.ProgramEntry k11(String method, String sub, String b) throws Exception {
        ProgramCaller caller = programCaller();
        RpgProgramHelper helper = caller.getRpgProgramHelper("B£K11G");
        RpgProgramHelper.ProgramEntry entry = helper.newProgramEntry();
        entry.setFieldValue("£K11DI", "£K11I_FU", new StringValue("SND", false));
        entry.setFieldValue("£K11DI", "£K11I_ME", new StringValue(method, false));
        entry.setFieldValue("£K11DI", "£K11I_SB", new StringValue(sub, false));
        entry.setFieldValue("£K11DI", "£K11I_PL", new StringValue("hello", false));
        // Each variable is fixed width: a 50-character name followed by a value padded by %-Ns to
        // 1000 characters for SK and 5000 for EK, so the 1500-character value of the REQ test
        // fits.
        entry.setValue("$K11SK", String.format("%-50s%-1000s", "A", "1"));
        entry.setValue("$K11EK", String.format("%-50s%-5000s", "B", b));
        // Wraps the returned parameters in a new entry, so outputs can be read by the same data
        // structure and field names.
        return helper.newProgramEntryByParams(caller.callProgram("B£K11G", entry.getParams()));
    }

    static String text(RpgProgramHelper.ProgramEntry entry, String name) {
        // Trims the space padding of fixed-length fields before comparing.
        return entry.getValue(name).asString().getValue().trim();
    }

    static String out(RpgProgramHelper.ProgramEntry entry, String field) {
        return entry.getFieldValue("£K11DO", field).asString().getValue().trim();
    }

    @Test
    void filSendsToTheK11EndpointAndKeepsItsAnswer() throws Exception {
        // FIL sends the payload Base64 encoded, so both the request and the answer text are
        // compared with the encoding of hello.
        String hello = Base64.getEncoder().encodeToString("hello".getBytes());
        RpgProgramHelper.ProgramEntry result = k11("FIL", "SALES.ORD", "2");
        assertEquals("ORD", lastRequest().path("configId").asText());
        assertEquals(hello, lastRequest().path("payload").asText());
        assertEquals("{\"A\":\"1\",\"B\":\"2\"}", lastRequest().path("variables").toString());
        assertEquals("200", out(result, "£K11O_RC"));
        assertEquals("OK", out(result, "£K11O_ST"));
        assertEquals(hello, text(result, "£K11SO"));
        // 8 is the length of the Base64 of the 5 bytes of hello: ceil(5/3) × 4 = 8.
        assertEquals("Content-Length: 8", text(result, "£K11HO"));
        assertEquals("0", out(result, "£K11O_35"));

        // An unknown configuration gives 404 and KO, puts the server's message in £K11SO and sets
        // £K11O_35 to 1 instead of 0.
        result = k11("FIL", "SALES.NOPE", "2");
        assertEquals("404", out(result, "£K11O_RC"));
        assertEquals("KO", out(result, "£K11O_ST"));
        assertEquals("Configuration NOPE not found", text(result, "£K11SO"));
        assertEquals("1", out(result, "£K11O_35"));
    }

    @Test
    void reqPostsToAnActiveGatewayOnly() throws Exception {
        // A value of 1500 b characters checks that the EK value reaches the request uncut past
        // 1000 characters. The request's method is SEND, the last part of the sub, not REQ.
        RpgProgramHelper.ProgramEntry result = k11("REQ", "SALES.X.SEND", "b".repeat(1500));
        assertEquals("SALES.X.SEND", lastRequest().path("sub").asText());
        assertEquals("SEND", lastRequest().path("method").asText());
        // For REQ the payload goes under PAYLOAD, Base64 encoded, and the variables under msgout,
        // while the answer text read back is plain hello.
        assertEquals(Base64.getEncoder().encodeToString("hello".getBytes()), lastRequest().path("PAYLOAD").asText());
        assertEquals("1", lastRequest().at("/msgout/A").asText());
        assertEquals(1500, lastRequest().at("/msgout/B").asText().length());
        assertEquals("hello", text(result, "£K11SO"));
        assertEquals("0", out(result, "£K11O_35"));

        // Counting requests before the OTHER call shows that nothing is sent through an inactive
        // gateway, and £K11O_35 stays 0 as on success.
        int sent = server.getReceived().size();
        result = k11("REQ", "OTHER.X.SEND", "2");
        assertEquals(sent, server.getReceived().size());
        assertEquals("", text(result, "£K11SO"));
        assertEquals("0", out(result, "£K11O_35"));
    }
}
