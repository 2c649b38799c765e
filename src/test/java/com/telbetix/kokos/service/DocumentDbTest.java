/*
 * Runs component setups (KS_203_05), audit events (KS_194_02) and externally stored entity
 * definitions (KS_202_04) against an in-memory MongoDB server on a free local port. setUp starts
 * and binds that server before configureEntities, so its connection string can be passed in as
 * dataDocumentDBDataSource; tearDown stops it and drops the entity tables. Audit events and
 * definitions are sent base64-encoded, and answers are read through message and values.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.EntityTestSupport;
import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Component setups, audit and external entity definitions, kept in an in-process MongoDB.
 */
class DocumentDbTest extends EntityTestSupport {

    @TempDir
    static Path folder;

    private static MongoServer mongo;

    @BeforeAll
    static void setUp() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // Port 0 takes any free port; getConnectionString then reports the one actually bound.
        mongo.bind("localhost", 0);
        configureEntities(folder, "dataDocumentDBDataSource: {uri: \"" + mongo.getConnectionString() + "\"}");
    }

    @AfterAll
    static void tearDown() throws Exception {
        mongo.shutdownNow();
        dropEntities();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String message(JsonNode answer) {
        return answer.path("messages").path(0).path("message").asText();
    }

    private static List<String> values(JsonNode rows, String cell) {
        // Gives one cell's plain value per row, in row order; a missing cell yields an empty
        // string.
        return rows.valueStream().map(r -> r.path("cells").path(cell).path("value").asText()).toList();
    }

    @Test
    void setupsAreSavedListedAndDeleted() throws Exception {
        // Str and Con select the component and context; the Col and Sort options of CurrentSetup
        // are what gets saved.
        String p = "P(AziExe(01) Str(GRA_MAT) Con(CTX) CurrentSetup(Col(A) Sort(B)))";
        JsonNode panel = send("F(EXB;KS_203_05;*INIT) P(AziExe(01))");
        // The panel opens with the session user abc filled in.
        assertEquals(List.of("abc"), values(panel.path("rows"), "USER"));
        // An empty NAME gets a required-field error on the NAME cell rather than a saved setup.
        assertEquals("Il campo deve essere compilato",
                send("F(EXB;KS_203_05;*UPDATE) " + p + " INPUT({\"before\":{\"USER\":\"abc\",\"NAME\":\"\"}})")
                        .path("rows").path(0).path("cells").path("NAME").path("data").path("error").asText());

        // The trailing semicolon is dropped: the setup is created, listed and deleted as Mine.
        JsonNode saved = send("F(EXB;KS_203_05;*UPDATE) " + p + " INPUT({\"before\":{\"USER\":\"abc\"},\"after\":{\"NAME\":\"Mine;\"}})");
        assertEquals("Setup \"Mine\" creato", message(saved));
        assertEquals("CLOSE", saved.path("actions").path(0).path("exec").asText());

        JsonNode list = send("F(EXB;KS_203_05;LIS.SET) P(Str(GRA_MAT) Con(CTX))");
        assertEquals(List.of("-", "Gestione", "Salva con nome..."), list.path("buttons").valueStream().map(b -> b.path("value").asText()).toList());
        // The name is stored alongside the saved options, after Col and Sort.
        assertEquals("{\"Col\":\"A\",\"Sort\":\"B\",\"Name\":\"Mine\"}", list.path("setup").path("options").path("EXB").path(0).toString());

        JsonNode matrix = send("F(EXB;KS_203_05;EDT.SET) P(Str(GRA_MAT) Con(CTX))");
        assertEquals(List.of("Mine"), values(matrix.path("rows"), "NAME"));
        assertEquals(List.of("A"), values(matrix.path("rows"), "Col"));
        String delete = matrix.path("rows").path(0).path("cells").path("OP").path("fun").asText();
        // The delete fun holds the placeholders [STR], [CON] and [NAME]; the next call sends real
        // values in their place.
        assertEquals("F(FBK;KS_203_05;DEL.SET) P(Str([STR]) Con([CON]) Name([NAME])) NOTIFY(*SUB)", delete);

        assertEquals("Setup \"Mine\" cancellato", message(send("F(FBK;KS_203_05;DEL.SET) P(Str(GRA_MAT) Con(CTX) Name(Mine))")));
        // After deletion the options field is gone; get returns null for it, where path would give
        // a missing node.
        assertNull(send("F(EXB;KS_203_05;LIS.SET) P(Str(GRA_MAT) Con(CTX))").path("setup").get("options"));
        for (String function : List.of("*SETUP", "*EXIT")) {
            JsonNode nothing = send("F(EXB;KS_203_05;" + function + ")");
            // *SETUP and *EXIT answer a bare feedback with no messages.
            assertEquals("TelbetixFeedback 0", nothing.path("type").asText() + " " + nothing.path("messages").size());
        }
    }

    @Test
    void auditIsWrittenListedAndClearedByLevel() throws Exception {
        // An UPDATE event at level LOW with before and after states. Per the expected row, the
        // before description becomes TIT and the I/04 values become BFSTS and AFSTS.
        send("F(FBK;KS_194_02;WRI.AUD) INPUT(EVENT(" + base64("""
                {"object": "CNCLI;A1", "eventType": "UPDATE", "user": "abc", "level": "LOW", "data": {
                 "before": {"description": "Anna", "oavs": {"I/04": {"value": "10"}}},
                 "after": {"description": "Anna B", "oavs": {"I/04": {"value": "20"}}}}}""") + "))");
        // A second event, DELETE at level HIGH with no user, is what the level-based deletion must
        // spare.
        send("F(FBK;KS_194_02;WRI.AUD) INPUT(EVENT(" + base64("{\"object\": \"CNCLI;B2\", \"eventType\": \"DELETE\", \"level\": \"HIGH\"}") + "))");

        JsonNode rows = send("F(EXB;KS_194_02;GET.AUD) INPUT(EVENT(UPDATE))").path("rows");
        assertEquals(1, rows.size());
        // Columns the event does not fill come back as "-".
        assertEquals(List.of("CNCLI;A1", "UPDATE", "abc", "Anna", "10", "20", "-", "-"), Stream.of("EVTOBJ", "EVTTP", "EVTUS", "TIT", "BFSTS", "AFSTS", "BFTNT", "AFNT")
                .map(c -> rows.path(0).path("cells").path(c).path("value").asText()).toList());

        // Formatted as yyyyMMdd, the same form as 20000101.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // Only the LOW-level UPDATE event goes; the next two reads show that the HIGH-level DELETE
        // event survives.
        assertEquals("Deleted 1 documents", message(send("F(FBK;KS_194_02;DLT.AUD) INPUT(DATES(LOW(" + tomorrow + ") HIGH(20000101)))")));
        assertEquals(0, send("F(EXB;KS_194_02;GET.AUD) INPUT(EVENT(UPDATE))").path("rows").size());
        assertEquals(List.of("CNCLI;B2"), values(send("F(EXB;KS_194_02;GET.AUD) INPUT(EVENT(DELETE))").path("rows"), "EVTOBJ"));

        assertEquals("Field \"DATES\" must be present in INPUT", errorOf(send("F(FBK;KS_194_02;DLT.AUD) INPUT(X(1))")));
    }

    @Test
    void externalDefinitionsAreStoredReadUsedAndDeleted() throws Exception {
        // Maps CODE and NAME onto the customer table. Here table is still the inherited field,
        // because the local JsonNode named table is declared further down.
        String json = """
                {"type": "CN", "parameter": "EXT", "idOav": "CODE", "descriptionOav": "NAME", "slices": [{
                 "dataSourceDefinition": {"type": "table", "id": "db", "table": "%1$s"},
                 "oavs": {"CODE": {"dataType": "STRING", "mapping": {"tableName": "%1$s", "columnName": "code"}},
                          "NAME": {"dataType": "STRING", "mapping": {"tableName": "%1$s", "columnName": "name"}}}}]}""".formatted(table);
        assertEquals("Successfully updated entity definition",
                message(send("F(FBK;KS_202_04;SET.DSL) 1(OG;;CNEXT) INPUT(DATA(" + base64(json) + "))")));

        // The lower-case cnext still finds the definition stored as CNEXT.
        JsonNode table = send("F(EXB;KS_202_04;GET.DSL) 1(OG;;cnext)");
        JsonNode stored = ObjectMapperWrapper.getMapper().readTree(table.path("rows").path(0).path("cells").path("DSL").path("obj").path("k").asText());
        // A definition saved through SET.DSL is flagged externalDefined.
        assertEquals(true, stored.path("externalDefined").asBoolean());
        assertEquals("name", stored.path("slices").path(0).path("oavs").path("NAME").path("mapping").path("columnName").asText());
        // The TRE form returns the same stored JSON as the value of its first child.
        assertEquals(stored, ObjectMapperWrapper.getMapper().readTree(
                send("F(TRE;KS_202_04;GET.DSL) 1(OG;;CNEXT)").path("children").path(0).path("value").asText()));

        try (EntityManager em = new EntityManager(context(), "CN", "EXT")) {
            // The stored definition is enough for EntityManager to read B2 from the customer
            // table.
            assertEquals("Bruno", em.findById(new EntityContext(), "B2").getDescription());
        }
        // The layout title CNEXT%B2%NAME resolves to Bruno through the external definition.
        Files.writeString(Files.createDirectories(folder.resolve("lib/SCP_SCH")).resolve("EXT.sch"), "::S.EXD.LAY Title=\"CNEXT%B2%NAME\"\n");
        assertEquals("Bruno", send("F(EXD;KS_203_01;) 2(MB;SCP_SCH;EXT)").path("title").asText());

        // CNCLI is defined by a Java class, not stored externally, so GET.DSL refuses it.
        assertEquals("Unable to handle entity definition, cause: missing @ExternalDefinitionEntity",
                errorOf(send("F(EXB;KS_202_04;GET.DSL) 1(OG;;CNCLI)")));
        assertEquals("Deleted entity definition", message(send("F(FBK;KS_202_04;DEL.DSL) 1(OG;;CNEXT)")));
        // After deletion the definition can no longer be found.
        assertEquals("Entity definition CNEXT not found", errorOf(send("F(EXB;KS_202_04;GET.DSL) 1(OG;;CNEXT)")));
    }
}
