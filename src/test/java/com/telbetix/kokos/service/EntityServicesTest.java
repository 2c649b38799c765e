/*
 * Exercises the entity services end to end over the entities that setUp configures once for the
 * class, instances A1 and B2 of CN;CLI, and that tearDown drops after the last test. Each test
 * sends a fun string through the inherited send helper and walks the JSON answer. The cell and
 * values helpers pull cells out of rows and collect one text per node, so whole column or row
 * lists can be compared in one assertion. All tests read the same shared rows, so their expected
 * values, such as A1's REF pointing at B2, hold only while that data is unchanged.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.EntityTestSupport;
import com.telbetix.kokos.dsl.config.TelbetixFormulaManager;
import com.telbetix.kokos.sdk.fun.Fun;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The services over entity CNCLI (Anna A1, referred by Bruno B2).
 */
class EntityServicesTest extends EntityTestSupport {

    /**
     * Static, so JUnit creates it once before setUp and every test of the class shares it.
     */
    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // Sets the resolver batch size to 1, so any batched lookup of the two instances, as in the
        // FRM.BAT loop below, needs more than one batch.
        configureEntities(folder, "resolver: {batchSize: 1}\n");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Pairs with configureEntities in setUp, so the entities set up here are removed once
        // every test has run.
        dropEntities();
    }

    /**
     * Uses path rather than get, so a missing cells object or name yields a missing node whose
     * asText is empty and asBoolean is false, instead of a null.
     */
    private static JsonNode cell(JsonNode row, String name) {
        return row.path("cells").path(name);
    }

    /**
     * Collects, in node order, the text at the JSON pointer path of each element. A missing
     * element gives an empty string, and a missing or value node has no elements and gives an
     * empty list.
     */
    private static List<String> values(JsonNode nodes, String path) {
        List<String> values = new ArrayList<>();
        nodes.forEach(node -> values.add(node.at(path).asText()));
        return values;
    }

    @Test
    void detailsShowTheAttributes() throws Exception {
        // The details of A1 have five columns. REF is an object link to B2, and of the two checked
        // cells only REF has the tooltip flag.
        JsonNode details = send("F(EXB;KS_202_01B;OAV.ROW) 1(CN;CLI;A1)");
        assertEquals(List.of("OBJ", "CODE", "NAME", "AGE", "REF"), values(details.path("columns"), "/name"));
        JsonNode row = details.path("rows").path(0);
        assertEquals("A1", cell(row, "OBJ").at("/obj/k").asText());
        assertEquals("Anna", cell(row, "NAME").path("value").asText());
        assertEquals("B2", cell(row, "REF").at("/obj/k").asText());
        assertTrue(cell(row, "REF").path("tooltip").asBoolean());
        assertFalse(cell(row, "AGE").path("tooltip").asBoolean());

        // RIS.OAV must give exactly the same rows as OAV.ROW, and its first message must have
        // gravity WARNING.
        JsonNode deprecated = send("F(EXB;KS_202_01B;RIS.OAV) 1(CN;CLI;A1)");
        assertEquals(details.path("rows"), deprecated.path("rows"));
        assertEquals("WARNING", deprecated.at("/messages/0/gravity").asText());

        // The grid for class CNCLI is expected to hold one row, in which OBJ is read-only and REF
        // is editable.
        JsonNode grid = send("F(EXB;KS_202_01B;OAV.GRI) 1(;;CNCLI)").path("rows");
        assertEquals(1, grid.size());
        assertFalse(cell(grid.path(0), "OBJ").path("editable").asBoolean());
        assertTrue(cell(grid.path(0), "REF").path("editable").asBoolean());
    }

    @Test
    void actionsBecomeNodes() throws Exception {
        // The actions of A1 come back as tree children, and the [K] placeholder is kept as written
        // in the node's fun, not replaced by A1.
        JsonNode actions = send("F(TRE;KS_202_01C;) 1(CN;CLI;A1)").path("children");
        assertEquals("F(EXD;KS_X;EDT) 1(CN;CLI;[K])", actions.at("/0/fun").asText());
        assertEquals("pencil", actions.at("/0/icon").asText());
        // FUN.SWI must give the same children as the empty method, while FUN.SWF and FUN.SWK both
        // answer with a TelbetixFeedback instead of a tree.
        assertEquals(actions, send("F(TRE;KS_202_01C;FUN.SWI) 1(CN;CLI;A1)").path("children"));
        assertEquals("TelbetixFeedback", send("F(TRE;KS_202_01C;FUN.SWF) 1(CN;CLI;A1)").path("type").asText());
        assertEquals("TelbetixFeedback", send("F(TRE;KS_202_01C;FUN.SWK) 1(CN;CLI;A1)").path("type").asText());
    }

    @Test
    void instancesAreListedForAutocompleteAndLists() throws Exception {
        // P(K(...)) narrows the instances to those matching the text. Ann keeps only A1, with its
        // name in ID_DE, and Bru leaves a single tree node.
        JsonNode table = send("F(EXB;KS_202_01E;ELK.COM) 1(CN;CLI;) P(K(Ann))");
        assertEquals(List.of("A1"), values(table.path("rows"), "/cells/ID_LI/obj/k"));
        assertEquals("Anna", table.at("/rows/0/cells/ID_DE/value").asText());
        assertEquals(List.of("Bruno"), values(send("F(TRE;KS_202_01E;ELK.COM) 1(CN;CLI;) P(K(Bru))").path("children"), "/value"));

        // RPa(1) caps the answer at one record. The service still answers, with that row and a
        // message stating how many records were loaded.
        JsonNode truncated = send("F(EXB;KS_202_01E;ELK.COM) 1(CN;CLI;) P(RPa(1))");
        assertEquals(1, truncated.path("rows").size());
        assertEquals("Data can be truncated, 1 records loaded!", truncated.at("/messages/0/message").asText());

        // FILTER keeps rows whose AGE is 30 or 40 and ORDER_BY sorts them by AGE descending. B2,
        // whose AGE is 40 as the FRM.VAL check shows, therefore comes before A1, and Ele(NAME)
        // limits the columns to OBJ, CODE and NAME.
        JsonNode list = send("F(EXB;KS_202_01E;) 1(OG;;CNCLI) INPUT(FILTER(Oav(AGE) Ope(IN) Val(30,40)) "
                + "ORDER_BY(Oav(AGE) Dir(DESC)) Ele(NAME))");
        assertEquals(List.of("B2", "A1"), values(list.path("rows"), "/cells/OBJ/obj/k"));
        assertEquals(List.of("OBJ", "CODE", "NAME"), values(list.path("columns"), "/name"));
        // Without INPUT no Ele limit applies, and the fifth column (index 4) must have shape Acp.
        assertEquals("Acp", send("F(EXB;KS_202_01E;) 1(OG;;CNCLI)").at("/columns/4/shape").asText());
    }

    @Test
    void addedColumnsAreListedAndFilled() throws Exception {
        // LIS.GER lists the class attributes without OBJ. With FLT(ag), LIS.FLT keeps only AGE, so
        // lowercase ag matches uppercase AGE.
        assertEquals(List.of("CODE", "NAME", "AGE", "REF"), values(send("F(TRE;KS_203_06;LIS.GER) 1(;;CNCLI)").path("children"), "/obj/k"));
        assertEquals(List.of("AGE"), values(send("F(TRE;KS_203_06;LIS.FLT) 1(;;CNCLI) INPUT(FLT(ag))").path("children"), "/obj/k"));
        // GET.GER takes the attribute from 2(;;NAME) for each code in INPUT split on the bar. A1
        // gets its name in DESCRI, while the unknown Z9 still gets a row whose DESCRI object code
        // is empty.
        JsonNode rows = send("F(EXB;KS_203_06;GET.GER) 1(;;CNCLI) 2(;;NAME) INPUT(A1|Z9)").path("rows");
        assertEquals("Anna", cell(rows.path(0), "DESCRI").path("value").asText());
        assertEquals("", cell(rows.path(1), "DESCRI").at("/obj/k").asText());
    }

    @Test
    void tooltipMatrixShowsTheInstance() throws Exception {
        // MAT.ALL gives the attribute values as object cells and keeps the action buttons. MAT.PRI
        // sets the first column length to 15, drops the buttons and reports an unknown code as an
        // error.
        JsonNode all = send("F(EXB;KS_203_07;MAT.ALL) 1(CN;CLI;A1)");
        assertEquals("Anna", cell(all.path("rows").path(0), "NAME").at("/obj/k").asText());
        assertEquals("F(EXD;KS_X;EDT) 1(CN;CLI;[K])", all.at("/buttons/0/fun").asText());
        JsonNode primary = send("F(EXB;KS_203_07;MAT.PRI) 1(CN;CLI;A1)");
        assertEquals(15, primary.at("/columns/0/length").asInt());
        assertTrue(primary.path("buttons").isMissingNode());
        assertEquals("Object CN;CLI;Z9 not found", errorOf(send("F(EXB;KS_203_07;MAT.PRI) 1(CN;CLI;Z9)")));
    }

    @Test
    void inputPanelOfAFunWithPlaceholders() throws Exception {
        // Each # in the inner fun becomes one input field, in the order it appears: one from
        // object 1, three from 2(#;#;#) and two from the P parameters, six in all.
        JsonNode panel = send("F(EXB;KS_203_04;GET.INP) P(MODE(DLG)) INPUT(F(EXB;X;) 1(CN;CLI;#) 2(#;#;#) P(A(#) B(#)))");
        assertEquals(List.of("OBJ1.K", "OBJ2.T", "OBJ2.P", "OBJ2.K", "P1", "P2"), values(panel.path("columns"), "/name"));
        assertEquals(List.of("Customers", "Object 2 type", "Object 2 parameter", "Object 2 code", "P field 1", "P field 2"),
                values(panel.path("columns"), "/title"));
        assertEquals("ACP", cell(panel.path("rows").path(0), "OBJ1.K").path("shape").asText());
        assertEquals("ITX", cell(panel.path("rows").path(0), "P2").path("shape").asText());
        // The object 2 code field takes its type and parameter from the other two fields, as
        // bracketed references to their names.
        JsonNode code = cell(panel.path("rows").path(0), "OBJ2.K").path("obj");
        assertEquals("[OBJ2.T] [OBJ2.P]", code.path("t").asText() + " " + code.path("p").asText());
        assertEquals("", panel.at("/setup/options/INP/0/Position").asText());
    }

    @Test
    void formulasFollowTheAttributeChain() throws Exception {
        // P(REF;NAME) follows a chain of attributes: from A1 through REF to B2, then its NAME. The
        // column name joins the class and the attributes with %.
        JsonNode solved = send("F(EXB;KS_202_02B;FRM.SOL) 1(OG;;CNCLI) P(REF;NAME) INPUT(A1)");
        assertEquals("CNCLI%REF%NAME", solved.at("/columns/0/name").asText());
        assertEquals(List.of("Bruno"), values(solved.path("rows"), "/cells/CNCLI%REF%NAME/obj/k"));

        JsonNode given = send("F(EXB;KS_202_02B;FRM.VAL) 1(OG;;CNCLI) P(AGE) INPUT(B2)").path("rows");
        assertEquals(List.of("40"), values(given, "/cells/CNCLI%AGE/obj/k"));
        // Without INPUT both functions solve every instance. Sorting makes the comparison
        // independent of row order, and an unknown class gives an error naming it.
        for (String function : List.of("FRM.VAL", "FRM.BAT")) {
            JsonNode all = send("F(EXB;KS_202_02B;" + function + ") 1(OG;;CNCLI) P(NAME)").path("rows");
            List<String> names = values(all, "/cells/CNCLI%NAME/obj/k");
            names.sort(null);
            assertEquals(List.of("Anna", "Bruno"), names, function);
            assertEquals("Entity definition ZZNOPE not found", errorOf(send("F(EXB;KS_202_02B;" + function + ") 1(OG;;ZZNOPE) P(NAME)")), function);
        }
        // resolveFormulae replaces each class%code%attribute chain in the text. CNCLI%A1%REF%NAME
        // becomes B2's name, while the chain through the unknown Z9 and the rest of the line stay
        // as written.
        assertEquals("::D.FUN.STD F(EXB;X;Y) INPUT(N(Bruno) M(CNCLI%Z9%NAME))", new TelbetixFormulaManager(Fun.fromString("F(EXB;X;)"), context())
                .resolveFormulae("::D.FUN.STD F(EXB;X;Y) INPUT(N(CNCLI%A1%REF%NAME) M(CNCLI%Z9%NAME))", context()));
    }
}
