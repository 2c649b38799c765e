/*
 * Checks the two program finders: one that reads the sources shipped under a folder name, and one
 * that reads a folder on disk. It covers programs, copies and APIs, along with the null and
 * exception cases.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProgramFindersTest {

    @TempDir
    Path folder;

    @Test
    void resourceFinderFindsShippedSources() {
        ResourceProgramFinder finder = new ResourceProgramFinder("JASRC");
        // Lookup ignores case: the lower-case name finds the program, and its name comes back in
        // upper case.
        assertEquals("B£G02G", finder.findRpgProgram("b£g02g").getName());
        // B£G02G, as shipped, declares five parameters.
        assertEquals(5, finder.findRpgProgram("B£G02G").getParameters().size());
        // An unknown program gives null rather than an exception.
        assertNull(finder.findRpgProgram("NOPGM"));
        assertNotNull(finder.findCopy(new CopyId(null, "qilegen", "testcpy")));
        // The API lookup finds TESTCPY in QILEGEN, as the copy lookup does.
        assertNotNull(finder.findApi(new ApiId(null, "QILEGEN", "TESTCPY")));
        assertNull(finder.findCopy(new CopyId(null, "QILEGEN", "NOCOPY")));
        // A copy id that names a library is rejected outright rather than reported as not found.
        assertEquals("Library not supported",
                assertThrows(IllegalArgumentException.class, () -> finder.findCopy(new CopyId("LIB", "QILEGEN", "TESTCPY"))).getMessage());
    }

    @Test
    void userFinderFindsSourcesInItsFolder() throws Exception {
        Files.createDirectories(folder.resolve("QILEGEN"));
        // Programs sit at the folder root, and copies sit in a subfolder named after their file.
        Files.writeString(folder.resolve("PGM1.rpgle"), "**free\ndcl-pi *n;\n  A char(1);\nend-pi;\n");
        Files.writeString(folder.resolve("QILEGEN/CPY1.rpgle"), "dcl-s B char(1);\n");
        UserProgramFinder finder = new UserProgramFinder(folder);
        assertEquals(folder, finder.getPath());
        assertEquals("PGM1", finder.findRpgProgram("pgm1").getName());
        assertNotNull(finder.findCopy(new CopyId(null, "QILEGEN", "CPY1")));
        assertNotNull(finder.findApi(new ApiId(null, "QILEGEN", "CPY1")));
        // An API id with no file is not found.
        assertNull(finder.findApi(new ApiId(null, null, "NONE")));
        // Calling through the RpgProgramFinder type shows that the library rule also holds when
        // the finder is used as that interface.
        RpgProgramFinder qualified = finder;
        assertThrows(IllegalArgumentException.class, () -> qualified.findApi(new ApiId("LIB", null, "CPY1")));
    }
}
