/*
 * Runs programs through a JarikoDebugeeContext built from the app's program finders and hands out
 * numbered debugging sources for programs, copies and procedures. Setup writes a program that
 * pulls in CPY1 at the top and CPY2 inside procedure FN1, then configures app demo over that
 * folder. The ids the manager assigns depend on the order of lookups, so the assertions in the
 * second test follow that order.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.ResourceProgramFinder;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyStatementsHolder;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.kokos.FunTestSupport;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.StringValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A debug adapter loads and runs programs and asks for their debugging sources, with the program
 * finders of the app.
 */
class DebuggerHelpersTest extends FunTestSupport {

    @TempDir
    Path folder;

    /**
     * Rebuilt before each test, so swapping its loader and runner in one test does not reach the
     * other.
     */
    private JarikoDebugeeContext debuggee;

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(folder.resolve("lib/JASRC"));
        Files.createDirectories(folder.resolve("lib/QILEGEN"));
        Files.writeString(folder.resolve("lib/JASRC/PGM1.rpgle"), """
                **free
                /copy QILEGEN,CPY1
                dcl-pi *n;
                  A char(5);
                end-pi;
                A = 'DONE';
                *inlr = *on;
                return;
                dcl-proc FN1;
                  /include QILEGEN,CPY2
                  return 'X';
                end-proc;
                """);
        Files.writeString(folder.resolve("lib/QILEGEN/CPY1.rpgle"), "dcl-s B char(1);\n");
        // The library path is relative, so it resolves against the folder that holds config.yaml.
        configure(folder, """
                apps:
                  demo:
                    libraries:
                      lib: {path: lib}
                """);
        ProgramCaller caller = programCaller();
        // Takes the system interface and program finders from a ProgramCaller, so programs resolve
        // through the same libraries a RPG call would use.
        debuggee = new JarikoDebugeeContext(new Configuration(), caller.getJavaSystemInterface(), caller.getProgramFinders());
    }

    @Test
    void contextLoadsAndRunsProgramsByName() throws Exception {
        // The first run uses the context's default loading and running.
        assertEquals(new StringValue("     ", false), debuggee.execute(debuggee.createCommandLineProgram("PGM1")).getNamedParams().get("A"));
        // Replaces how programs are loaded and run. The loader appends "1" to the name, so "PGM"
        // loads PGM1, and the runner calls it with the single argument "hello".
        debuggee.debuggable((context, name) -> RunnerKt.getProgram(name + "1", context.getJavaSystemInterface(), context.getProgramFinders()),
                (context, program) -> program.singleCall(List.of("hello"), context.getConfiguration()));
        // Because of that swap, running "PGM" runs PGM1 and A comes back as the passed "hello".
        assertEquals(new StringValue("hello", false), debuggee.execute(debuggee.createCommandLineProgram("PGM")).getNamedParams().get("A"));
        // A copy name resolves to the URI of its file in the app library.
        assertEquals(folder.resolve("lib/QILEGEN/CPY1.rpgle").toUri(), debuggee.getSourceUriSupplier().apply("CPY1"));
        // B£G02G is not in the folder, yet it resolves to the URI of the shipped JASRC resource.
        assertEquals(new ResourceProgramFinder("JASRC").getRpgProgramURL("B£G02G").toURI(), debuggee.getSourceUriSupplier().apply("B£G02G"));
        // A name that no finder knows gives null.
        assertNull(debuggee.getSourceUriSupplier().apply("NOPGM"));
    }

    @Test
    void managerHandsOutSourcesByPathNameAndId() {
        // The second argument turns a name into the Source reported for it, so every path comes
        // out as "/src/" + name.
        DebuggingSourcesMgr sources = new DebuggingSourcesMgr(debuggee, name -> new Source("/src/" + name));
        // The first lookup of a program gives it id 1. The copies it brings in are numbered right
        // after it.
        DebuggingSource program = sources.getDebuggingSource(new Source("/ws/lib/JASRC/PGM1.rpgle"));
        assertInstanceOf(DebuggingProgram.class, program);
        assertEquals(List.of(1, "PGM1", "/src/PGM1"), List.of(program.getUniqueReferenceId(), program.getName(), program.getSource().getPath()));
        // A path with another root and Windows separators, but the same JASRC/PGM1.rpgle ending,
        // returns the same object, not a new id.
        assertSame(program, sources.getDebuggingSource("C:\\other\\JASRC\\PGM1.rpgle"));
        // The copies found in it come first: CPY1 (2, its holder 3), then CPY2 (4, its holder 5).
        DebuggingCopyInProgram copy = assertInstanceOf(DebuggingCopyInProgram.class, sources.getDebuggingSource(4));
        // The statements of a copy are the directive lines that bring it in, here the /include
        // inside FN1.
        assertEquals(List.of("CPY2", "/src/CPY2", List.of("/include QILEGEN,CPY2")), List.of(copy.getName(), copy.getSource().getPath(), copy.getStatements()));
        // Looking up the copy's own file gives its statements holder, not the copy as placed in
        // the program.
        DebuggingSource holder = sources.getDebuggingSource("/ws/lib/QILEGEN/CPY1.rpgle");
        assertInstanceOf(DebuggingCopyStatementsHolder.class, holder);
        assertEquals(3, holder.getUniqueReferenceId());
        assertSame(holder, sources.getDebuggingSource(3));
        // A copy path not seen before gets the next free id, 6.
        assertEquals(6, sources.getDebuggingSource("/ws/lib/QILEGEN/CPY9.rpgle").getUniqueReferenceId());
        RpgProgram pgm1 = (RpgProgram) debuggee.getJavaSystemInterface().findProgram("PGM1");
        // A procedure is named program.procedure and shares its program's source path. As the next
        // lookup, it takes id 7.
        DebuggingSource function = sources.getDebuggingSource("PGM1", "FN1", pgm1.getCu());
        assertEquals(List.of(7, "PGM1.FN1", "/src/PGM1"), List.of(function.getUniqueReferenceId(), function.getName(), function.getSource().getPath()));
        // Repeating the lookup returns the same object and uses no new id.
        assertSame(function, sources.getDebuggingSource("PGM1", "FN1", pgm1.getCu()));
        // An id that was never assigned throws instead of returning null.
        assertThrows(NoSuchElementException.class, () -> sources.getDebuggingSource(99));
    }
}
