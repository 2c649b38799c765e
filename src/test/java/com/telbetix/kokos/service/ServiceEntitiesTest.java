/*
 * Defines entities in the library folder and checks how their data flows. CNSRV is a YAML entity
 * read only through the EntityStore service. CNMIX is a Java entity that joins the support class's
 * SQL table with an EntityStore slice. CNPRA and CNPRB reference each other. EntityStore keeps its
 * rows and every fun it receives in the static ROWS and FUNS, which fill resets before each test.
 * The tests compare the funs sent for reads, writes and bulk reads, the merging of two slices, and
 * the GraphQL schema and query answers built from these definitions.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.EntityTestSupport;
import com.telbetix.kokos.sdk.fun.Fun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Entity CNSRV (YAML) served by service EntityStore, entity CNMIX (Java) with an SQL slice (the CNCLI
 * table) and an EntityStore slice, and GraphQL queries over the app's entities.
 */
class ServiceEntitiesTest extends EntityTestSupport {

    /**
     * This is the JSON the service receives in P(...). It holds the slice's serviceParameters
     * (REGION) and the entity type and parameter, the key OAV, and the slice's OAV codes joined by
     * ';' in declaration order.
     */
    private static final String P = "{\"REGION\":\"north\",\"ENTITY_TYPE\":\"CN\",\"ENTITY_PARAMETER\":\"SRV\","
            + "\"ENTITY_KEY_OAV\":\"CODE\",\"ENTITY_OAV_CODES\":\"CODE;NAME\"}";

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // baseTmpDir tmp is where CRT.SCH later writes tmp/graphql/demo/schema.graphqls.
        configureEntities(folder, "baseTmpDir: tmp\n");
        Files.writeString(folder.resolve("lib/ENTITIES/CNSRV.yaml"), """
                type: CN
                parameter: SRV
                description: Suppliers
                idOav: CODE
                descriptionOav: NAME
                slices:
                  - dataSourceDefinition: {type: service, name: EntityStore, serviceParameters: {REGION: north}}
                    oavs:
                      CODE: {description: Code, secondaryName: CODE}
                      NAME: {description: Name, secondaryName: NAME}
                """);
        // The Java entity is given as source text; %s becomes the support class's table name, so
        // the CODE and NAME columns are read from that table.
        Files.writeString(folder.resolve("lib/ENTITIES/CNMIX.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixEntity(type = "CN", parameter = "MIX", description = "Customer cities", idOav = "CODE", descriptionOav = "NAME")
                @TableDataSource(id = "db", name = "%s")
                public class CNMIX {
                    @Oav(column = "code") public String CODE;
                    @Oav(column = "name") public String NAME;

                    @ServiceDataSource(name = "EntityStore")
                    public static class Cities {
                        @Oav public String CODE;
                        @Oav(description = "City") public String CITY;
                    }
                }
                """.formatted(table));
        // Each array holds the parameter, the description and the parameter of the partner entity.
        // The cast passes the three strings as three format arguments, and the PARTNER OAV of each
        // entity points at the other one.
        for (String[] partners : new String[][] {{"PRA", "Partners", "PRB"}, {"PRB", "Mates", "PRA"}}) {
            Files.writeString(folder.resolve("lib/ENTITIES/CN" + partners[0] + ".yaml"), """
                    type: CN
                    parameter: %s
                    description: %s
                    idOav: CODE
                    descriptionOav: CODE
                    slices:
                      - dataSourceDefinition: {type: service, name: EntityStore}
                        oavs:
                          CODE: {description: Code, secondaryName: CODE}
                          PARTNER: {description: Partner, secondaryName: PARTNER, entityType: CN, entityParameter: %s}
                          RANK: {description: Rank, secondaryName: RANK, dataType: INTEGER}
                    """.formatted((Object[]) partners));
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        dropEntities();
    }

    @BeforeEach
    void fill() {
        // ROWS and FUNS are static and shared by all tests, so they are cleared and S1 is seeded
        // again before each test. The copy into a HashMap makes the row changeable, which Map.of
        // alone would not be.
        EntityStore.ROWS.clear();
        EntityStore.ROWS.put("S1", new HashMap<>(Map.of("CODE", "S1", "NAME", "Sara", "CITY", "Rome")));
        EntityStore.FUNS.clear();
    }

    private static String k(JsonNode row, String cell) {
        return row.path("cells").path(cell).path("obj").path("k").asText();
    }

    private static String lastFun() {
        // The last fun the test service received, as text, for comparing the exact fun the slice
        // sent.
        return EntityStore.FUNS.getLast().toString();
    }

    private static JsonNode query(String query) throws Exception {
        // The query text goes into the INPUT of EXE.QRY as UTF-8 encoded in Base64.
        return send("F(EXB;KS_197_03;EXE.QRY) INPUT(" + Base64.getEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8)) + ")");
    }

    @Test
    void serviceSliceIsReadAndWrittenThroughItsFuns() throws Exception {
        JsonNode details = send("F(EXB;KS_202_01B;OAV.ROW) 1(CN;SRV;S1)").path("rows").path(0);
        assertEquals("Sara", details.path("cells").path("NAME").path("value").asText());
        // A read by id becomes FND.BID, with the entity's object passed on unchanged and the
        // parameters P.
        assertEquals("F(EXB;EntityStore;FND.BID) 1(CN;SRV;S1) P(" + P + ")", lastFun());

        // AziExe selects the write: 01 sends INS.NEW, 02 sends UPD.BID and 04 sends DEL.BID. The
        // values from InzDat are listed in OAV(...), each followed by a space, and the new key
        // comes back in RetOgg.
        JsonNode inserted = send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;SRV;T2) P(AziExe(01)) INPUT(InzDat(CODE(T2) NAME(Tom)))");
        assertEquals("T2", k(inserted.path("rows").path(0), "RetOgg"));
        assertEquals("F(EXB;EntityStore;INS.NEW) 1(CN;SRV;T2) P(" + P + ") INPUT(OAV(CODE(T2) NAME(Tom) ))", lastFun());
        assertEquals(Map.of("CODE", "T2", "NAME", "Tom"), EntityStore.ROWS.get("T2"));

        send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;SRV;T2) P(AziExe(02)) INPUT(InzDat(NAME(Tina)))");
        // The update input names only NAME, yet the fun also carries CODE(T2), which is taken from
        // the object key.
        assertEquals("F(FBK;EntityStore;UPD.BID) 1(CN;SRV;T2) P(" + P + ") INPUT(OAV(CODE(T2) NAME(Tina) ))", lastFun());
        send("F(FBK;KS_202_01D;IMP.DAT) 1(CN;SRV;T2) P(AziExe(04))");
        assertEquals("F(FBK;EntityStore;DEL.BID) 1(CN;SRV;T2) P(" + P + ")", lastFun());
        // After the delete only the seeded S1 is left, so T2 went through insert, update and
        // delete in the store.
        assertEquals(List.of("S1"), List.copyOf(EntityStore.ROWS.keySet()));

        // The entity name is in object 1 and the OAV to show in object 2. The ids are split on '|'
        // and sent as IDS(S1;Z9) under 1(OG;;CNSRV), and the name value comes back in the DESCRI
        // cell.
        JsonNode many = send("F(EXB;KS_203_06;GET.GER) 1(;;CNSRV) 2(;;NAME) INPUT(S1|Z9)").path("rows");
        assertEquals("F(EXB;EntityStore;FND.MNY) 1(OG;;CNSRV) P(" + P + ") INPUT(IDS(S1;Z9))", lastFun());
        assertEquals("Sara", many.path(0).path("cells").path("DESCRI").path("value").asText());

        assertEquals("Entity CNSRV Z9 not found", errorOf(send("F(EXB;KS_202_01B;OAV.ROW) 1(CN;SRV;Z9)")));
    }

    @Test
    void sqlAndServiceSlicesMergeIntoOneEntity() throws Exception {
        // A1 exists both in the SQL table (NAME Anna) and in the store (CITY Milan), so one row
        // must merge both slices.
        EntityStore.ROWS.put("A1", new HashMap<>(Map.of("CODE", "A1", "CITY", "Milan")));
        JsonNode row = send("F(EXB;KS_202_01B;OAV.ROW) 1(CN;MIX;A1)").path("rows").path(0);
        assertEquals("Anna", row.path("cells").path("NAME").path("value").asText());
        assertEquals("Milan", k(row, "CITY"));
        // The Cities slice has no serviceParameters, so there is no REGION, and only that slice's
        // OAVs, CODE;CITY, are listed.
        assertEquals("F(EXB;EntityStore;FND.BID) 1(CN;MIX;A1) P({\"ENTITY_TYPE\":\"CN\",\"ENTITY_PARAMETER\":\"MIX\","
                + "\"ENTITY_KEY_OAV\":\"CODE\",\"ENTITY_OAV_CODES\":\"CODE;CITY\"})", lastFun());
    }

    @Test
    void schemaIsBuiltFromTheEntityDefinitions() throws Exception {
        JsonNode answer = send("F(FBK;KS_197_03;CRT.SCH)");
        assertEquals("GraphQL Schema created correctly", answer.at("/messages/0/message").asText());
        String schema = Files.readString(folder.resolve("tmp/graphql/demo/schema.graphqls"));
        // Fields follow the order of the OAVs, and an integer column maps to the GraphQL type Int.
        assertTrue(schema.contains("type CNCLI {\n  CODE: String\n  NAME: String\n  AGE: Int\n  REF: String\n}"), schema);
        assertTrue(schema.contains("input CNSRVFilterInput {\n  CODE: StringFilterOperatorInput\n"), schema);
        assertTrue(schema.contains("  inlist: [String]\n"), schema);
        // Query names come from the entity description: "Customer cities" becomes
        // getCustomercitiesList.
        assertTrue(schema.contains("getFilteredCustomersList(filter: CNCLIFilterInput): [CNCLI]"), schema);
        assertTrue(schema.contains("getCustomercitiesList: [CNMIX]"), schema);
    }

    @Test
    void queriesAnswerTheEntitiesAsJson() throws Exception {
        // Queries still answer after the schema file is removed, so they don't need CRT.SCH to
        // have run first.
        Files.deleteIfExists(folder.resolve("tmp/graphql/demo/schema.graphqls"));
        assertEquals("{\"getCustomersList\":[{\"CODE\":\"A1\",\"NAME\":\"Anna\",\"AGE\":30},{\"CODE\":\"B2\",\"NAME\":\"Bruno\",\"AGE\":40}]}",
                query("{ getCustomersList { CODE NAME AGE } }").path("data").toString());
        // The filter value is given as the string "40" and still matches the integer AGE of Bruno.
        assertEquals("[{\"CODE\":\"B2\"}]",
                query("{ getFilteredCustomersList(filter: {AGE: {equals: \"40\"}}) { CODE } }").at("/data/getFilteredCustomersList").toString());
        assertEquals("[{\"NAME\":\"Sara\"}]", query("{ getSuppliersList { NAME } }").at("/data/getSuppliersList").toString());

        // S1 is its own partner, so the nested PARTNER fields resolve the same row two levels
        // deep. The empty RANK of an INTEGER OAV answers null.
        EntityStore.ROWS.put("S1", new HashMap<>(Map.of("CODE", "S1", "PARTNER", "S1", "RANK", "")));
        assertEquals("[{\"CODE\":\"S1\",\"RANK\":null,\"PARTNER\":{\"CODE\":\"S1\",\"PARTNER\":{\"CODE\":\"S1\"}}}]",
                query("{ getPartnersList { CODE RANK PARTNER { CODE PARTNER { CODE } } } }").at("/data/getPartnersList").toString());

        // An unknown field answers no data at all, with the messages under "error".
        JsonNode error = query("{ getCustomersList { NOPE } }");
        assertFalse(error.has("data"));
        assertTrue(error.at("/error/0/message").asText().contains("NOPE"), error.toString());
    }
}
