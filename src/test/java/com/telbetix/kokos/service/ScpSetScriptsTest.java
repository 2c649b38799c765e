/*
 * Checks that a script file in an app library is answered as a table by EXB funs or as a tree by
 * TRE funs, that a delay input holds back the answer, and that other components or unknown script
 * names answer error messages. setUp writes one script under a temporary folder and then
 * configures app demo with library lib. Each test sends a fun string through the inherited send
 * and reads the JSON answer by pointer.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.FunTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScpSetScriptsTest extends FunTestSupport {

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // The object 1(MB;SCP_SET;PROTO) in the tests matches this layout: SCP_SET is the folder
        // and PROTO is the file name without its .set extension.
        Path script = folder.resolve("lib/SCP_SET/PROTO.set");
        Files.createDirectories(script.getParent());
        Files.writeString(script, """
                ::D.COL Cod(NAME) Txt(Name)
                ::D.COL Cod(AGE) Txt(Age)
                ::D.ROW NAME(Rossi) AGE(40)
                  ::D.ROW NAME(Bianchi) AGE(35)
                ::D.OGG T(CN) P(CLI) K(001) D(Rossi) E(F(EXB;KS_196_06;WRK.SCP))
                ::FUN F(EXB;KS_191_06;DBG.INF)
                """);
        // The library path lib is relative; ServeFunsTest shows library paths are reported
        // resolved against the configured folder.
        configure(folder, "apps:\n  demo:\n    libraries:\n      lib: {path: lib}\n");
    }

    @Test
    void scriptGivesItsTableOrItsTree() throws Exception {
        JsonNode table = send("F(EXB;KS_196_06;WRK.SCP) 1(MB;SCP_SET;PROTO)");
        // Column 1 is the second D.COL line: Cod gives the name AGE and Txt gives the title Age.
        assertEquals("AGE", table.at("/columns/1/name").asText());
        assertEquals("Age", table.at("/columns/1/title").asText());
        assertEquals(2, table.path("rows").size());
        // Row 1 is Bianchi; cells are keyed by column code and the value sits in obj.k as text, so
        // AGE(35) reads back as "35".
        assertEquals("35", table.at("/rows/1/cells/AGE/obj/k").asText());

        // The tree keeps only the D.OGG line, so there is exactly one node; its T, P and K become
        // obj t, p and k, D becomes value, and the inner content of E(...) becomes fun.
        JsonNode nodes = send("F(TRE;KS_196_06;WRK.SCP) 1(MB;SCP_SET;PROTO)").path("children");
        assertEquals(1, nodes.size());
        assertEquals("CN;CLI;001", nodes.at("/0/obj/t").asText() + ";" + nodes.at("/0/obj/p").asText() + ";" + nodes.at("/0/obj/k").asText());
        assertEquals("Rossi", nodes.at("/0/value").asText());
        assertEquals("F(EXB;KS_196_06;WRK.SCP)", nodes.at("/0/fun").asText());
    }

    @Test
    void delayedScriptWaitsBeforeItsTable() throws Exception {
        long start = System.currentTimeMillis();
        // Delay(1) is counted in seconds, as the check against 1000 ms on the next line shows.
        JsonNode table = send("F(EXB;KS_196_12;WRK.SCP) 1(MB;SCP_SET;PROTO) INPUT(Delay(1))");
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("Rossi", table.at("/rows/0/cells/NAME/obj/k").asText());
    }

    @Test
    void otherComponentsAndMissingScriptsAreErrors() throws Exception {
        assertEquals("Prototypes with TelbetixDataStructure FBK not implemented yet",
                errorOf(send("F(FBK;KS_196_06;WRK.SCP) 1(MB;SCP_SET;PROTO)")));
        assertEquals("Script NOPE not found", errorOf(send("F(TRE;KS_196_12;WRK.SCP) 1(MB;SCP_SET;NOPE)")));
        // This name climbs out of SCP_SET and back to the same PROTO file, yet it gets the same
        // not-found message as a name with no file.
        assertEquals("Script ../../lib/SCP_SET/PROTO not found",
                errorOf(send("F(EXB;KS_196_06;WRK.SCP) 1(MB;SCP_SET;../../lib/SCP_SET/PROTO)")));
    }
}
