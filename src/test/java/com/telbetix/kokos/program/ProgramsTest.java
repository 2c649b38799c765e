/*
 * Drives shipped RPG programs the way the server does: by KS_191_02 funs with an ENTRY input, or
 * by direct calls through a ProgramCaller. It writes one test source B£JAXT and configures app
 * demo with its library and a PostgreSQL data source. The numerator test builds and drops its own
 * tables, which it expects to exist under both lower-case and quoted upper-case names.
 */
package com.telbetix.kokos.program;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.FunTestSupport;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProgramsTest extends FunTestSupport {

    /**
     * Used with a "jdbc:" prefix for direct JDBC and as is in the YAML data source "db".
     */
    static final String URI = "postgresql://localhost:5432/test";

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // A program in the app library whose only parameter is a 33-character structure: a
        // 10-character name, a 3-character type, and a 20-character value.
        Path source = folder.resolve("lib/JASRC/B£JAXT.rpgle");
        Files.createDirectories(source.getParent());
        Files.writeString(source, """
                **free
                dcl-ds £JaxDSVar_T;
                  £JaxVarNam char(10);
                  £JaxVarTip char(3);
                  £JaxVarVal char(20);
                end-ds;
                dcl-pi *n;
                  £JaxDSVar likeds(£JaxDSVar_T);
                end-pi;
                """);
        configure(folder, """
                apps:
                  demo:
                    libraries:
                      lib: {path: lib}
                    dataSources:
                      db: {type: relational, uri: "%s", username: postgres}
                """.formatted(URI));
    }

    private static JsonNode g02(String entry) throws Exception {
        // Calls B£G02G with the given ENTRY text and returns the cells of the answer's first row.
        return send("F(EXB;KS_191_02;) 1(OJ;PGM;B£G02G) INPUT(ENTRY(" + entry + "))").path("rows").path(0).path("cells");
    }

    private static String cell(JsonNode cells, String name) {
        // RPG fields are fixed-width, so values are trimmed.
        return cells.path(name).path("obj").path("k").asText().trim();
    }

    @Test
    void stringsAreEncodedDecodedAndHashed() throws Exception {
        // ENC fills £G02EN from £G02PL. A £G0235 of "0" means success.
        JsonNode encoded = g02("£G02FU(ENC) £G02ME(BASE64) £G02PL(hello world)");
        assertEquals(Base64.getEncoder().encodeToString("hello world".getBytes()), cell(encoded, "£G02EN"));
        assertEquals("0", cell(encoded, "£G0235"));
        // DEC works the other way, from £G02EN back to £G02PL.
        assertEquals("hello world", cell(g02("£G02FU(DEC) £G02ME(BASE64) £G02EN(aGVsbG8gd29ybGQ=)"), "£G02PL"));
        // HASH writes the digest of £G02PL into £G02EN as lowercase hex.
        String hash = cell(g02("£G02FU(HASH) £G02ME(SHA-256) £G02PL(abc)"), "£G02EN");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hash);
        // CHKHASH hashes £G02PL again and compares it with £G02EN: a match gives "0".
        assertEquals("0", cell(g02("£G02FU(CHKHASH) £G02ME(SHA-256) £G02PL(abc) £G02EN(" + hash + ")"), "£G0235"));
        // Different text, a different method, a missing plain text, and an unknown function each
        // give "1".
        assertEquals("1", cell(g02("£G02FU(CHKHASH) £G02ME(SHA-256) £G02PL(abd) £G02EN(" + hash + ")"), "£G0235"));
        assertEquals("1", cell(g02("£G02FU(CHKHASH) £G02ME(MD5) £G02PL(abc) £G02EN(" + hash + ")"), "£G0235"));
        assertEquals("1", cell(g02("£G02FU(CHKHASH) £G02ME(SHA-256) £G02EN(xyz)"), "£G0235"));
        assertEquals("1", cell(g02("£G02FU(ZIP) £G02ME(BASE64) £G02PL(x)"), "£G0235"));
    }

    @Test
    void sessionVariablesAreSavedAndReadBack() throws Exception {
        // One caller serves all three calls, so they share one session.
        ProgramCaller caller = programCaller();
        RpgProgramHelper helper = caller.getRpgProgramHelper("B£G00A");
        RpgProgramHelper.ProgramEntry out = helper.newProgramEntry();
        // OUT stores £G00RE under the name in £G00TE.
        out.setValue("£G00FU", "OUT");
        out.setFieldValue("£G00DA", "£G00TE", new StringValue("COLOR", false));
        out.setFieldValue("£G00DA", "£G00RE", new StringValue("blue", false));
        caller.callProgram("B£G00A", out.getParams());

        RpgProgramHelper.ProgramEntry in = helper.newProgramEntry();
        // IN reads the value back by the same name.
        in.setValue("£G00FU", "IN");
        in.setFieldValue("£G00DA", "£G00TE", new StringValue("COLOR", false));
        RpgProgramHelper.ProgramEntry read = helper.newProgramEntryByParams(caller.callProgram("B£G00A", in.getParams()));
        assertEquals("blue", read.getFieldValue("£G00DA", "£G00RE").asString().getValue().trim());
        // A false £G0035 means the name was found.
        assertEquals(false, read.getValue("£G0035").asBoolean().getValue());

        // The same entry is switched to DEL. After the delete, both flags come back true.
        in.setValue("£G00FU", "DEL");
        read = helper.newProgramEntryByParams(caller.callProgram("B£G00A", in.getParams()));
        assertEquals(true, read.getValue("£G0035").asBoolean().getValue());
        assertEquals(true, read.getValue("£G0036").asBoolean().getValue());
    }

    @Test
    void numeratorIsIncrementedInItsTable() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:" + URI, "postgres", null);
             Statement statement = connection.createStatement()) {
            // Unquoted names are read in lower case and quoted ones as written, as the program's SQL mixes both.
            statement.execute("DROP TABLE IF EXISTS tabds00f; DROP VIEW IF EXISTS tabelz0f; DROP TABLE IF EXISTS \"TABELZ0F\"");
            statement.execute("CREATE TABLE tabds00f (s$sett varchar(3), s$subs varchar(2), s$arap varchar(10))");
            statement.execute("INSERT INTO tabds00f VALUES ('CRN', 'AB', 'Z')");
            statement.execute("CREATE TABLE \"TABELZ0F\" (\"TTSETT\" varchar(10), \"TTELEM\" varchar(15), \"TTLIBE\" varchar(100))");
            // The lower-case view over the quoted table lets unquoted and quoted references reach
            // the same rows.
            statement.execute("CREATE VIEW tabelz0f AS SELECT * FROM \"TABELZ0F\"");
            // The current INVOICE number, 41, sits in the first ten characters.
            statement.execute("INSERT INTO \"TABELZ0F\" VALUES ('CRNAB', 'INVOICE', '0000000041')");

            ProgramCaller caller = programCaller();
            RpgProgramHelper.ProgramEntry entry = caller.getRpgProgramHelper("B£CRNI").newProgramEntry();
            entry.setValue("N£SUBS", "AB");
            entry.setValue("N£NNUM", "INVOICE");
            // Each call returns the next number, so 41 becomes 42.
            assertEquals("0000000042", caller.callProgram("B£CRNI", entry.getParams()).get("N£NUME").asString().getValue());
            // Reusing the same parameters gives the next number again, 43.
            LinkedHashMap<String, Value> result = caller.callProgram("B£CRNI", entry.getParams());

            assertEquals("0000000043", result.get("N£NUME").asString().getValue());
            try (ResultSet rs = statement.executeQuery("SELECT \"TTLIBE\" FROM \"TABELZ0F\"")) {
                rs.next();
                // Only the first ten characters hold the number. The stored value has moved to 43,
                // so the count is kept in the table, not in memory.
                assertEquals("0000000043", rs.getString(1).substring(0, 10));
            }
            statement.execute("DROP VIEW tabelz0f; DROP TABLE \"TABELZ0F\"; DROP TABLE tabds00f");
        }
    }

    @Test
    void printedVariableReachesTheAnswer() throws Exception {
        // "COLOR" plus five spaces fills the 10-character name, SEC fills the 3-character type,
        // and blue starts the value.
        JsonNode answer = send("F(EXB;KS_191_02;) 1(OJ;PGM;B£JAXT) INPUT(ENTRY(£JaxDSVar(COLOR     SEC" + "blue)))");
        assertEquals("COLOR", answer.path("variables").path(0).path("name").asText());
        // The type comes back in lower case, and the value comes back trimmed.
        assertEquals("sec", answer.path("variables").path(0).path("type").asText());
        assertEquals("blue", answer.path("variables").path(0).path("value").asText());
    }
}
