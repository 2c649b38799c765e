/*
 * Checks how library members are found, linked, run and reset across the four libraries of app
 * demo. setUp writes every file under a temporary folder with write, then configures the libraries
 * in the order first, second, xgitlib, gitlib; the lookup tests show that this order decides which
 * copy of a member is used. The webservice data source gives the base address used in links.
 * member reads a member's text through KS_191_05 LET, and git runs the git command line in a
 * folder, failing the test on a non-zero exit.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LibraryFilesTest extends FunTestSupport {

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // HELLO exists in first and second, and first is configured first, so the copy in second
        // is never read.
        write("first/SCP_SET/HELLO.set", "one\ntwo\n");
        write("second/SCP_SET/HELLO.set", "shadowed\n");
        write("gitlib/SCP_SET/G.set", "committed\n");
        write("xgitlib/SCP_SET/G.set", "other\n");
        // Customer exists only in second, so its lookup goes on past first.
        write("second/ENTITIES/Customer.yaml", "type: CN\n");
        // Two lines start with ::FUN and one does not; the run test expects exactly two messages.
        write("first/SCP_SET/TWO_FUNS.set", """
                ::FUN F(EXB;KS_191_06;DBG.INF)
                not a fun
                ::FUN F(TRE;KS_203_02;CAR.LIS) INPUT(FST(EL))
                """);
        // Only the mobile app bar and the web side bar are written, so asking for the side bar
        // without a device finds no file.
        write("first/public/demo/appBarMobile.json", """
                {"columns":[{"name":"A","title":"Title A"}],"rows":[{"cells":{"A":{"obj":{"k":"x"}}}}],"setup":{"title":"bar"}}
                """);
        write("first/public/demo/sideBarWeb.json", """
                {"columns":[{"name":"B"}],"rows":[],"setup":{"title":"side"}}
                """);
        configure(folder, """
                apps:
                  demo:
                    libraries:
                      first: {path: first}
                      second: {path: second}
                      xgitlib: {path: xgitlib}
                      gitlib: {path: gitlib}
                    dataSources:
                      default_development_environment: {type: webservice, url: "http://localhost:9999"}
                """);
    }

    /**
     * Paths are relative to the temporary folder, and parent folders are created as needed.
     * Files.writeString overwrites an existing file, which the reset test uses to change gitlib
     * files.
     */
    private static void write(String path, String text) throws Exception {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static String member(String p, String k) throws Exception {
        // Returns the value of the first child. An error answer has no children, which gives an
        // empty string.
        return send("F(CDE;KS_191_05;LET) 1(MB;" + p + ";" + k + ")").path("children").path(0).path("value").asText();
    }

    @Test
    void memberTextComesFromTheFirstLibraryThatHoldsIt() throws Exception {
        assertEquals("one\ntwo\n", member("SCP_SET", "HELLO"));
        assertEquals("type: CN\n", member("ENTITIES", "Customer"));
        // An unknown member folder is not supported, and a missing member names the file it looked
        // for. A code containing ../ is not resolved into the sibling library and is reported as
        // not found.
        assertEquals("MB;NOPE;HELLO not supported!", errorOf(send("F(CDE;KS_191_05;LET) 1(MB;NOPE;HELLO)")));
        assertEquals("File SCP_SET/MISSING.set not found", errorOf(send("F(CDE;KS_191_05;LET) 1(MB;SCP_SET;MISSING)")));
        assertEquals("File SCP_SET/../first/SCP_SET/HELLO.set not found",
                errorOf(send("F(CDE;KS_191_05;LET) 1(MB;SCP_SET;../first/SCP_SET/HELLO)")));
    }

    @Test
    void linkOpensTheMemberFolderOrTheLibrary() throws Exception {
        JsonNode link = send("F(TRE;KS_191_05;EDT.LNK) 1(MB;SCP_SET;HELLO)").path("children").path(0);
        // The link is the data source URL with the folder that holds the member, here
        // first/SCP_SET. ROOT(Yes) gives the library folder instead.
        assertEquals("http://localhost:9999?folder=" + folder.resolve("first/SCP_SET"), link.path("obj").path("k").asText());
        JsonNode root = send("F(TRE;KS_191_05;EDT.LNK) 1(MB;SCP_SET;HELLO) INPUT(ROOT(Yes))").path("children").path(0);
        assertEquals("http://localhost:9999?folder=" + folder.resolve("first"), root.path("obj").path("k").asText());
    }

    @Test
    void scriptFunsRunWithTheirTimes() throws Exception {
        JsonNode messages = send("F(FBK;KS_191_04;EXE.FUN) 1(MB;SCP_SET;TWO_FUNS)").path("messages");
        assertEquals(2, messages.size());
        // Each message names the fun, its run time and the server time in milliseconds; the
        // pattern escapes the parentheses. The non-fun line produces no message.
        assertTrue(messages.path(0).path("message").asText()
                .matches("Executed fun: F\\(EXB;KS_191_06;DBG.INF\\) in \\d+ ms -- Server Time: \\d+ ms"));
        assertTrue(messages.path(1).path("message").asText().startsWith("Executed fun: F(TRE;KS_203_02;CAR.LIS) INPUT(FST(EL)) in "));
        assertEquals("Script ../x not found", errorOf(send("F(FBK;KS_191_04;EXE.FUN) 1(MB;SCP_SET;../x)")));
    }

    @Test
    void componentPropsComeFromTheStoredJson() throws Exception {
        // With no DEVICE the mobile file appBarMobile.json is read, and its columns and rows are
        // returned without its setup.
        JsonNode bar = send("F(EXB;KS_203_08;GET.BAR)");
        assertEquals("Title A", bar.path("columns").path(0).path("title").asText());
        assertEquals("x", bar.path("rows").path(0).path("cells").path("A").path("obj").path("k").asText());
        assertTrue(bar.path("setup").isMissingNode());

        // DEVICE(W) selects sideBarWeb.json, whose setup is kept in the answer.
        JsonNode side = send("F(EXB;KS_203_08;GET.DRW) SS(DEVICE(W))");
        assertEquals("side", side.path("setup").path("title").asText());

        JsonNode missing = send("F(EXB;KS_203_08;GET.DRW)");
        // Without a device the mobile side bar, which was never written, is looked up. The error
        // names its J1;PATHFILE path and no columns are sent.
        assertEquals("Unable to retrieve J1;PATHFILE;public/demo/sideBarMobile.json", errorOf(missing));
        assertFalse(missing.has("columns"));
    }

    @Test
    void libraryCloneIsResetToItsBranch() throws Exception {
        // Builds a bare origin holding one pushed commit. gitlib is then left one unpushed commit
        // ahead on main, switched to branch work, with a changed tracked file and 3000 untracked
        // files.
        Path origin = folder.resolve("origin.git");
        Path clone = folder.resolve("gitlib");
        git(folder, "init", "-q", "--bare", "-b", "main", origin.toString());
        git(clone, "init", "-q", "-b", "main");
        git(clone, "remote", "add", "origin", origin.toString());
        git(clone, "add", "SCP_SET/G.set");
        git(clone, "-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-m", "first");
        git(clone, "push", "-q", "origin", "main");
        write("gitlib/SCP_SET/G.set", "not pushed\n");
        git(clone, "-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-a", "-m", "local");
        git(clone, "checkout", "-q", "-b", "work");
        write("gitlib/SCP_SET/G.set", "changed\n");
        for (int i = 0; i < 3000; i++) {
            write("gitlib/SCP_SET/UNTRACKED" + i + ".set", "new\n");
        }

        // Resetting gitlib to main must bring back the pushed content, discarding the local commit
        // and the edit, and remove the untracked files.
        JsonNode answer = send("F(FBK;KS_191_05A;RST.DSL) 1(;;gitlib) 2(;;main)");
        assertEquals("Library gitlib restored successfully", answer.path("messages").path(0).path("message").asText());
        assertEquals("committed\n", Files.readString(clone.resolve("SCP_SET/G.set")));
        assertFalse(Files.exists(clone.resolve("SCP_SET/UNTRACKED0.set")));

        // second is not a git clone, so the reset fails with a message ending in that question.
        assertTrue(errorOf(send("F(FBK;KS_191_05A;RST.DSL) 1(;;second) 2(;;main)"))
                .endsWith("was it cloned from a git repository?"));
    }

    private static void git(Path directory, String... arguments) throws Exception {
        // Prepends git to the arguments. The folder is created first so the process can start in
        // it; inheritIO shows git's output in the test console, and waitFor blocks until git
        // exits.
        String[] command = new String[arguments.length + 1];
        command[0] = "git";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Files.createDirectories(directory);
        assertEquals(0, new ProcessBuilder(command).directory(directory.toFile()).inheritIO().start().waitFor());
    }
}
