/*
 * Tests the built-in funs that need no script: session debug info, the list of apps, the ordered
 * list of libraries, log lines written to standard error, spotlight commands turned into funs, and
 * error answers for unknown functions and services. Two apps are configured, but requests run
 * against demo, as the ENV cell shows. Only demo has libraries and a development data source. Each
 * test sends a fun string and walks the JSON answer with path, which gives missing nodes instead
 * of null.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.FunTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServeFunsTest extends FunTestSupport {

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        configure(folder, """
                apps:
                  demo:
                    description: Demo app
                    libraries:
                      first: {path: lib1}
                      second: {path: lib2}
                    dataSources:
                      default_development_environment: {type: webservice, url: "http://localhost:9999"}
                  other:
                    description: Other app
                """);
    }

    @Test
    void debugInfoDescribesTheSession() throws Exception {
        // USER abc and SESSION_ID s1 are not in this configuration, so they come from the session
        // that the support class sends with each request.
        JsonNode cells = send("F(EXB;KS_191_06;DBG.INF)").path("rows").path(0).path("cells");
        assertEquals("abc", cells.path("USER").path("obj").path("k").asText());
        assertEquals("s1", cells.path("SESSION_ID").path("obj").path("k").asText());
        assertEquals("demo", cells.path("ENV").path("obj").path("k").asText());
        // The url of default_development_environment is followed by a folder parameter that holds
        // the user's workspace path, which ends in the user abc and libs.
        assertEquals("http://localhost:9999?folder=/home/kokos/users-workspace/abc/libs",
                cells.path("DEVENV_URL").path("obj").path("k").asText());
    }

    @Test
    void appsAreListedOrNamed() throws Exception {
        JsonNode all = send("F(EXB;KS_196_04;GET.APP)");
        assertEquals(2, all.path("rows").size());
        assertEquals("demo", all.path("rows").path(0).path("cells").path("CODE").path("obj").path("k").asText());
        // Rows are in configuration order, so demo comes first; each row also carries a layout,
        // and the layout of the second row has a first section with id Layout.
        assertEquals("Layout", all.path("rows").path(1).path("layout").path("sections").path(0).path("id").asText());

        // The k field of object 1 selects a single app by name; a name that is not configured
        // answers "App not found" instead of an empty list.
        JsonNode one = send("F(EXB;KS_196_04;GET.APP) 1(;;other)");
        assertEquals("Other app", one.path("rows").path(0).path("cells").path("DESCRIPTION").path("obj").path("k").asText());

        assertEquals("App not found: nope", errorOf(send("F(EXB;KS_196_04;GET.APP) 1(;;nope)")));
    }

    @Test
    void librariesOfTheAppAreListedInOrder() throws Exception {
        JsonNode rows = send("F(EXB;KS_191_05B;LBL.JOB)").path("rows");
        assertEquals(2, rows.size());
        assertEquals("first", rows.path(0).path("cells").path("LIB").path("obj").path("k").asText());
        // POS counts from 1, so the second library is "2"; DES is the library path resolved
        // against the configured folder.
        assertEquals("2", rows.path(1).path("cells").path("POS").path("obj").path("k").asText());
        assertEquals(folder.resolve("lib2").toString(), rows.path(1).path("cells").path("DES").path("obj").path("k").asText());
    }

    @Test
    void errorLinesReachTheLog() throws Exception {
        // Standard error is swapped to capture the log and is put back in finally, so later tests
        // print normally even if send throws.
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // With an empty method, ENV and ERRMSG from the input are logged as the "Environment:"
            // and "Error Message:" lines.
            send("F(FBK;KS_200_01;) INPUT(ENV(prod) ERRMSG(disk full))");
            // PRT expects its message in Base64. The text is ASCII, so the default charset of
            // getBytes gives the same bytes. It is logged at the given level, here INFO, under the
            // KS_200_01 logger name.
            String message = Base64.getEncoder().encodeToString("printed line".getBytes());
            send("F(FBK;KS_200_01;PRT) INPUT(MESSAGE(" + message + ") LVL(info))");
        } finally {
            System.setErr(stderr);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Environment: prod"), text);
        assertTrue(text.contains("Error Message: disk full"), text);
        assertTrue(text.contains("INFO com.telbetix.kokos.service.KS_200_01 - printed line"), text);
    }

    @Test
    void spotlightCommandsBecomeFuns() throws Exception {
        // The command word is matched without regard to case and the argument is upper-cased ("x"
        // becomes X). Known aliases map to fixed schedules, and a fun string passes through
        // unchanged. An unknown command still gives one child, whose fun is empty.
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;X)", spotlight("SCH x"));
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;KS_191_06)", spotlight("jardis"));
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;BATCH)", spotlight("WRKJOBSCDE"));
        assertEquals("F(EXD;*SCO;) 1(MB;SCP_SET;A)", spotlight("EDT SCP_SET A"));
        assertEquals("F(EXB;KS_191_05B;LBL.JOB)", spotlight("el"));
        assertEquals("F(EXB;X;Y)", spotlight("F(EXB;X;Y)"));
        assertEquals("", spotlight("unknown"));
        // EDT with a single argument is rejected because it needs both an MB parameter and a name.
        assertEquals("Syntax of EDT command is wrong. EDT [MB Parameter] [MB Name]",
                errorOf(send("F(TRE;KS_203_02;CAR.LIS) INPUT(FST(EDT A))")));
    }

    /**
     * Sends the command as the FST input of the CAR.LIS tree, requires exactly one child and
     * returns that child's fun text.
     */
    private static String spotlight(String command) throws Exception {
        JsonNode children = send("F(TRE;KS_203_02;CAR.LIS) INPUT(FST(" + command + "))").path("children");
        assertEquals(1, children.size());
        return children.path(0).path("fun").asText();
    }

    @Test
    void failuresAnswerErrors() throws Exception {
        assertEquals("Function NOPE not found in service KS_191_06", errorOf(send("F(EXB;KS_191_06;NOPE)")));
        // Only the presence of the service name in the message is checked, not its full wording.
        assertTrue(errorOf(send("F(EXB;NO_SUCH_SERVICE;X)")).contains("NO_SUCH_SERVICE"));
    }
}
