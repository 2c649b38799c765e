/*
 * Drives entity CNCLI, with rows A1 Anna 30 and B2 Bruno 40 and fields CODE, NAME and AGE. It
 * works both through RPG programs called directly with ProgramCaller and through the KS_202_02A,
 * KS_202_01D, KS_202_01A and KS_191_04 services that rely on them. A direct call builds a
 * ProgramEntry from the program's helper, sets named fields and passes its params to callProgram.
 * When output is needed, an entry is rebuilt from the returned params. Writes are checked against
 * rows(), read as space-joined CODE NAME AGE strings.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.EntityTestSupport;
import com.telbetix.kokos.dsl.config.TelbetixVariableManager;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.StringValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Entity CNCLI over a PostgreSQL table, through the standard programs and the services that call
 * them.
 */
class EntityProgramsTest extends EntityTestSupport {

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        configureEntities(folder, "");
    }

    @AfterAll
    static void tearDown() throws Exception {
        dropEntities();
    }

    private static String k(JsonNode row, String cell) {
        return row.path("cells").path(cell).path("obj").path("k").asText();
    }

    @Test
    void objectsAreDecoded() throws Exception {
        ProgramCaller caller = programCaller();
        RpgProgramHelper helper = caller.getRpgProgramHelper("B£DEC0");
        RpgProgramHelper.ProgramEntry entry = helper.newProgramEntry();
        entry.setValue("£DECTP", "CN");
        entry.setValue("£DECPA", "CLI");
        entry.setValue("£DECCD", "A1");
        // Rebuilding an entry from the returned params lets output fields be read by name, like
        // the inputs.
        RpgProgramHelper.ProgramEntry out = helper.newProgramEntryByParams(caller.callProgram("B£DEC0", entry.getParams()));
        // The description field is fixed-length, so it is trimmed before comparing.
        assertEquals("Anna", out.getValue("£DECDE").asString().getValue().trim());
        assertEquals("0", out.getValue("£DEC35").asString().getValue());

        JsonNode found = send("F(EXB;KS_202_02A;DEC.OGG) 1(CN;CLI;A1)").path("rows").path(0);
        // ESI is 1 for a found object and 0 for an unknown one such as Z9.
        assertEquals("1", k(found, "ESI"));
        assertEquals("Anna", k(found, "DEC"));
        assertEquals("0", k(send("F(EXB;KS_202_02A;DEC.OGG) 1(CN;CLI;Z9)").path("rows").path(0), "ESI"));
        // Both forms name the entity class itself, not an instance, and decode to its description,
        // Customers.
        for (String entityClass : List.of("1(OG;;CNCLI)", "1(CN;CLI;)")) {
            JsonNode decoded = send("F(EXB;KS_202_02A;DEC.OGG) " + entityClass).path("rows").path(0);
            assertEquals("1 Customers", k(decoded, "ESI") + " " + k(decoded, "DEC"));
        }
        assertEquals("0", k(send("F(EXB;KS_202_02A;DEC.OGG) 1(OG;;XXNONE)").path("rows").path(0), "ESI"));

        // Each object is given as type, parameter and key, ended by a semicolon; rows come back in
        // request order, so B2 comes before A1.
        JsonNode many = send("F(EXB;KS_202_02A;DEC.MUL) INPUT(OBJECTS(T(CN) P(CLI) K(B2);T(CN) P(CLI) K(A1);))").path("rows");
        assertEquals(2, many.size());
        assertEquals("Bruno", k(many.path(0), "DEC"));
        assertEquals("Anna", k(many.path(1), "DEC"));
    }

    @Test
    void instancesAreInsertedUpdatedAndDeleted() throws Exception {
        ProgramCaller caller = programCaller();
        RpgProgramHelper.ProgramEntry entry = caller.getRpgProgramHelper("B£K89G").newProgramEntry();
        entry.setValue("£K89I_FU", "EXE");
        entry.setValue("£K89I_TP", "CNCLI");
        entry.setValue("£K89I_CD", "C3");
        // As the IMP.DAT calls below show, AziExe(01) inserts, 02 updates and 04 deletes; InzDat
        // carries the field values.
        entry.setValue("£K89I_PA", "AziExe(01) InzDat(CODE(C3) NAME(Carla) AGE(50))");
        caller.callProgram("B£K89G", entry.getParams());
        assertTrue(rows().contains("C3 Carla 50"), rows().toString());

        JsonNode inserted = send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;CLI;D4) P(AziExe(01)) INPUT(InzDat(CODE(D4) NAME(Dario) AGE(22)))");
        assertEquals("*SUCCESS", k(inserted.path("rows").path(0), "RetCod"));
        assertEquals("D4", k(inserted.path("rows").path(0), "RetOgg"));
        // Only NAME is sent, so AGE keeps its value of 22.
        send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;CLI;D4) P(AziExe(02)) INPUT(InzDat(NAME(Dora)))");
        assertTrue(rows().contains("D4 Dora 22"), rows().toString());
        send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;CLI;D4) P(AziExe(04))");
        assertTrue(rows().stream().noneMatch(row -> row.startsWith("D4")), rows().toString());

        // A1 already exists, so the insert fails with *ERROR and the database's duplicate-key
        // text.
        JsonNode failed = send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;CLI;A1) P(AziExe(01)) INPUT(InzDat(CODE(A1) NAME(Again)))");
        assertEquals("*ERROR", k(failed.path("rows").path(0), "RetCod"));
        assertTrue(errorOf(failed).contains("duplicate key"), errorOf(failed));
    }

    @Test
    void gridIsLoadedAndSaved() throws Exception {
        // AGE = 40 matches only B2, since Anna is 30.
        JsonNode grid = send("F(EXB;KS_202_01A;*INIT) 1(OG;;CNCLI) P(FILTER(Oav(AGE) Ope(=) Val(40)))");
        assertEquals(4, grid.path("columns").size());
        assertEquals("Key", grid.path("columns").path(0).path("useAs").asText());
        assertEquals(1, grid.path("rows").size());
        assertEquals("B2", k(grid.path("rows").path(0), "CODE"));
        assertTrue(grid.path("setup").path("operations").path("delete").asBoolean());

        // One batch inserts E5, renames B2 and then deletes E5. The end state, with B2 Bea 40 and
        // no E5, holds only if the operations run in list order, and the update leaves AGE as it
        // was.
        send("F(EXB;KS_202_01A;*UPDATE) 1(OG;;CNCLI) INPUT(["
                + "{\"operation\":\"INSERT\",\"after\":{\"CODE\":\"E5\",\"NAME\":\"Eva\",\"AGE\":\"60\"}},"
                + "{\"operation\":\"UPDATE\",\"before\":{\"CODE\":\"B2\"},\"after\":{\"NAME\":\"Bea\"}},"
                + "{\"operation\":\"DELETE\",\"before\":{\"CODE\":\"E5\"}}])");
        List<String> rows = rows();
        assertTrue(rows.contains("B2 Bea 40"), rows.toString());
        assertTrue(rows.stream().noneMatch(row -> row.startsWith("E5")), rows.toString());
    }

    @Test
    void scriptVariablesResolveFromSessionAndEntity() throws Exception {
        ProgramCaller caller = programCaller();
        RpgProgramHelper.ProgramEntry save = caller.getRpgProgramHelper("B£G00A").newProgramEntry();
        save.setValue("£G00FU", "OUT");
        // £G00TE and £G00RE are subfields of the data structure £G00DA: the variable name COLOR
        // and its value blue.
        save.setFieldValue("£G00DA", "£G00TE", new StringValue("COLOR", false));
        save.setFieldValue("£G00DA", "£G00RE", new StringValue("blue", false));
        caller.callProgram("B£G00A", save.getParams());
        Path script = Files.createDirectories(folder.resolve("lib/SCP_SET")).resolve("VARS.set");
        // &COLOR in the script is replaced by the value stored above before the fun runs, as the
        // executed text with X(blue) shows.
        Files.writeString(script, "::FUN F(EXB;KS_191_06;DBG.INF) INPUT(X(&COLOR))\n");
        assertTrue(send("F(FBK;KS_191_04;EXE.FUN) 1(MB;SCP_SET;VARS)").path("messages").path(0).path("message").asText()
                .startsWith("Executed fun: F(EXB;KS_191_06;DBG.INF) INPUT(X(blue)) in "));

        TelbetixVariableManager variables = new TelbetixVariableManager(Fun.fromString("F(EXB;X;)"), context());
        variables.setupEntity("CN", "CLI", "A1");
        // &OA.<field> reads fields of the entity set by setupEntity; an unknown variable is left
        // as written.
        assertEquals("Anna is 30, &UNKNOWN", variables.resolve("&OA.NAME is &OA.AGE, &UNKNOWN"));
    }
}
