/*
 * Checks the two fallback services used for funs whose service has no Java class. Each test writes
 * the same RPGLE program MYSERVICE into lib/JASRC, configures the named fallback service and sends
 * funs. With the signature fallback MYSERVICE runs and the missing NOSERVICE program is reported,
 * while the RPGLE-only fallback also routes KS_191_06 to RPGLE, where no such program exists.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.FunTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A fun whose service is no Java class reaches the RPGLE program of that name.
 */
class RpgleFallbackTest extends FunTestSupport {

    /**
     * Not static, so each test gets a fresh folder and its own configuration.
     */
    @TempDir
    Path folder;

    private void configureWith(String fallbackService) throws Exception {
        Path source = folder.resolve("lib/JASRC/MYSERVICE.rpgle");
        Files.createDirectories(source.getParent());
        // A free-format program with a copy, a parameter FUN set to DONE and a procedure. The
        // tests check only that running it returns no error.
        Files.writeString(source, "**free\n/copy QILEGEN,CPY1\ndcl-pi *n;\n  FUN varchar(1000);\nend-pi;\n"
                + "FUN = 'DONE';\n*inlr = *on;\nreturn;\ndcl-proc FN1;\n  X = 1;\nend-proc;\n");
        configure(folder, """
                fallbackService: %s
                apps:
                  demo:
                    libraries:
                      lib: {path: lib}
                """.formatted(fallbackService));
    }

    @Test
    void signatureFallbackSendsUnknownServicesToRpgle() throws Exception {
        configureWith("com.telbetix.kokos.service.KokosSignatureFallbackServiceImpl");
        // A null from errorOf means the answer carries no error.
        assertNull(errorOf(send("F(EXB;MYSERVICE;RUN)")));
        assertEquals("Program NOSERVICE not found", errorOf(send("F(EXB;NOSERVICE;RUN)")));
    }

    @Test
    void rpgleOnlyFallbackSendsEveryServiceToRpgle() throws Exception {
        configureWith("com.telbetix.kokos.service.KokosFallbackServiceImpl");
        assertNull(errorOf(send("F(EXB;MYSERVICE;RUN)")));
        assertEquals("Program KS_191_06 not found", errorOf(send("F(EXB;KS_191_06;DBG.INF)")));
    }
}
