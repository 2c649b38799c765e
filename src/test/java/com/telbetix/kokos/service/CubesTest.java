/*
 * Checks the cube functions of KS_202_03 (query, build, cache listing and clearing) and
 * CubeDataToolManager, on cube classes written as Java source into lib/SCP_277 while the tests
 * run. setUp adds Carla to the customer table held in table, creates an orders table next to it
 * and defines entity CNORD over that table. Each cube joins orders to CNCLI through CUSTOMER =
 * CODE, groups by customer NAME, and yields the name, an order count and the AMOUNT total. Builds
 * finish after CUB.BLD answers, so built polls cache-only queries until rows show up. The cache is
 * cleared before and after the class so keys from other runs do not skew listings.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.EntityTestSupport;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.tools.CubeDataToolManager;
import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDBDataSource;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cubes over orders (entity CNORD) joined to their customers (CNCLI), grouped by customer name
 * with the count and the sum of the amounts, cached in the Redis of this machine.
 */
class CubesTest extends EntityTestSupport {

    @TempDir
    static Path folder;

    static String orders;

    @BeforeAll
    static void setUp() throws Exception {
        configureEntities(folder, "");
        // Swapping the cli_ prefix keeps the rest of the customer table's name, so both tables are
        // named alike.
        orders = table.replace("cli_", "ord_");
        // Orders per customer: A1 Anna has 10 and 20, B2 Bruno has 5 and 1, C3 Carla has 7;
        // unfiltered that gives Anna 2 30.0, Bruno 2 6.0 and Carla 1 7.0.
        sql("INSERT INTO " + table + " VALUES ('C3', 'Carla', 50)",
                "CREATE TABLE " + orders + " (code varchar(10) PRIMARY KEY, customer varchar(10), amount integer)",
                "INSERT INTO " + orders + " VALUES ('O1', 'A1', 10), ('O2', 'A1', 20), ('O3', 'B2', 5), ('O4', 'C3', 7), ('O5', 'B2', 1)");
        // The cubes name CNORD as their entity, so this definition must exist before any cube is
        // queried.
        Files.writeString(folder.resolve("lib/ENTITIES/CNORD.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixEntity(type = "CN", parameter = "ORD", description = "Orders", idOav = "CODE", descriptionOav = "CODE")
                @TableDataSource(id = "db", name = "%s")
                public class CNORD {
                    @Oav(column = "code") public String CODE;
                    @Oav(column = "customer") public String CUSTOMER;
                    @Oav(column = "amount") public Integer AMOUNT;
                }
                """.formatted(orders));
        // Cube classes go into this folder, which parameter 1 names as SCP_277.
        Files.createDirectories(folder.resolve("lib/SCP_277"));
        // Starts from an empty cache so cache-only reads see only what these tests build.
        send("F(FBK;KS_202_03;CCH.CLR)");
    }

    @AfterAll
    static void tearDown() throws Exception {
        send("F(FBK;KS_202_03;CCH.CLR)");
        dropEntities();
        sql("DROP TABLE " + orders);
    }

    @Test
    void queryGivesTheRowsAfterFiltersGroupingOrderAndLimit() throws Exception {
        // Worked example: AMOUNT GE 5 drops O5 (amount 1), leaving Anna 2 30, Bruno 1 5 and Carla
        // 1 7. Ordered by TOTAL descending and limited to 2, that leaves Anna then Carla.
        cube("SALES", "@CubeQuery(filters = @CubeFilter(items = @CubeFilterItem(field = \"AMOUNT\", operator = \"GE\", value = \"5\")),"
                + " orderBy = \"TOTAL\", direction = \"DESC\", limit = 2)");
        JsonNode answer = send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;SALES)");
        assertEquals("CUSTOMER_NAME", answer.path("columns").path(0).path("name").asText());
        assertEquals(List.of("Anna 2 30.0", "Carla 1 7.0"), rows(answer));

        // SALES was never built, so a cache-only read finds nothing.
        assertEquals(List.of(), rows(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;SALES) P(CACHE_ONLY(true))")));
        // The query is only offered as EXB; asked as FBK it answers an error.
        assertEquals("Unable to return requested component", errorOf(send("F(FBK;KS_202_03;CUB.QRY) 1(;SCP_277;SALES)")));
        assertTrue(errorOf(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;NOPE)")).startsWith("Cube class not found"));
    }

    @Test
    void buildCachesTheCubeThatQueriesThenRead() throws Exception {
        cube("BUILT", "@CubeQuery(orderBy = \"CUSTOMER_NAME\")");
        assertEquals("Building task for Cube BUILT started!",
                send("F(FBK;KS_202_03;CUB.BLD) 1(;SCP_277;BUILT)").path("messages").path(0).path("message").asText());
        // The build has not filled the cache yet when CUB.BLD answers, so the first cache-only
        // read is empty.
        assertEquals(List.of(), rows(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;BUILT) P(CACHE_ONLY(true))")));
        built("BUILT");
        // O6 is added only after the build. Both reads still give Carla 1 7.0 rather than 2 10.0,
        // which shows a plain query also answers from the cache once the cube is built.
        sql("INSERT INTO " + orders + " VALUES ('O6', 'C3', 3)");
        try {
            List<String> built = List.of("Anna 2 30.0", "Bruno 2 6.0", "Carla 1 7.0");
            assertEquals(built, rows(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;BUILT) P(CACHE_ONLY(true))")));
            assertEquals(built, rows(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;BUILT)")));
        } finally {
            // Removing O6 restores the five orders the other tests count on.
            sql("DELETE FROM " + orders + " WHERE code = 'O6'");
        }
    }

    @Test
    void cachedKeysAreListedAndCleared() throws Exception {
        cube("LIST1", "");
        cube("LIST2", "");
        send("F(FBK;KS_202_03;CUB.BLD) 1(;SCP_277;LIST1)");
        send("F(FBK;KS_202_03;CUB.BLD) 1(;SCP_277;LIST2)");
        built("LIST1");
        built("LIST2");
        // Keys read cubes_session:demo:NAME; containsAll tolerates keys of cubes built by other
        // tests, whose order is not fixed.
        assertTrue(rows(send("F(EXB;KS_202_03;CCH.LIS)")).containsAll(List.of("cubes_session:demo:LIST1", "cubes_session:demo:LIST2")));

        assertEquals("Cubes Redis cache cleared", send("F(FBK;KS_202_03;CCH.CLR)").path("messages").path(0).path("message").asText());
        assertEquals(List.of(), rows(send("F(EXB;KS_202_03;CCH.LIS)")));
    }

    @Test
    void cubeDataToolManagerDefinesQueriesAndBuildsOneCube() throws Exception {
        cube("TOOL", "@CubeQuery(orderBy = \"CUSTOMER_NAME\")");
        // Loads the class from the cube source just written; the tool reads the cube's annotations
        // from it.
        Class<?> dsl = EntityDefinitionManager.getClassByPath(folder.resolve("lib/SCP_277/TOOL.java"), context());
        CubeDataToolManager tool = new CubeDataToolManager();
        // init must come before define, query and build.
        tool.init(context());
        assertEquals("Sales by customer", tool.define(dsl).getDescription());
        List<String> all = List.of("Anna 2 30.0", "Bruno 2 6.0", "Carla 1 7.0");
        assertEquals(all, rows(tool.query(dsl)));
        // query computes from the database without caching, so the cache is still empty here.
        assertFalse(tool.queryCacheOnly(dsl).hasNext());
        // Unlike CUB.BLD, build returns once the three grouped entities exist, so the cache can be
        // read at once without polling.
        assertEquals(3, tool.build(dsl).getEntities().size());
        assertEquals(all, rows(tool.queryCacheOnly(dsl)));
        tool.close();
    }

    @Test
    void orFiltersKeepOnlyTheRowsOneOfThemMatches() throws Exception {
        // Two OR filters. Per the expected rows, the NAME filter keeps both of Anna's orders, and
        // the AMOUNT LT 2 filter keeps only Bruno's O5, giving Bruno 1 1.0. Carla's single order,
        // 7, matches neither filter and drops out.
        cube("EITHER", "@CubeQuery(filters = {@CubeFilter(operator = \"OR\", items = @CubeFilterItem(field = \"NAME\", operator = \"BG\", value = \"an\")),"
                + " @CubeFilter(operator = \"OR\", items = @CubeFilterItem(field = \"AMOUNT\", operator = \"LT\", value = \"2\"))}, orderBy = \"CUSTOMER_NAME\")");
        assertEquals(List.of("Anna 2 30.0", "Bruno 1 1.0"), rows(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;EITHER)")));
    }

    @Test
    void withoutRedisCubesAreCachedInMemoryAcrossCalls() throws Exception {
        cube("MEMORY", "@CubeQuery(orderBy = \"CUSTOMER_NAME\", limit = 1)");
        KeyValueDBDataSource redis = MicroExecutorBaseConfiguration.getInstance().getDataKeyValueDBDataSource();
        String uri = redis.getUri();
        // Binding port 0 yields a free port, and closing the socket right away leaves nothing
        // listening there, so the Redis URI points nowhere.
        try (ServerSocket socket = new ServerSocket(0)) {
            redis.setUri("redis://localhost:" + socket.getLocalPort());
        }
        try {
            send("F(FBK;KS_202_03;CUB.BLD) 1(;SCP_277;MEMORY)");
            // Ordered by name with limit 1, only Anna remains; a cache-only read still finds the
            // row without Redis.
            assertEquals(List.of("Anna 2 30.0"), built("MEMORY"));
        } finally {
            // The original URI is restored even on failure, so later tests reach Redis again.
            redis.setUri(uri);
        }
    }

    /**
     * The cached rows of cube NAME, once its build, which runs after CUB.BLD answers, has cached them.
     */
    private static List<String> built(String name) throws Exception {
        // Polls up to 100 times, 100 ms apart, about 10 seconds in all. It then returns the last
        // result even if empty, so a build that never finishes shows up as a failed comparison at
        // the caller.
        List<String> rows = List.of();
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            Thread.sleep(100);
            rows = rows(send("F(EXB;KS_202_03;CUB.QRY) 1(;SCP_277;" + name + ") P(CACHE_ONLY(true))"));
        }
        return rows;
    }

    /**
     * Writes cube class NAME: the orders joined to their customers, grouped by customer name.
     */
    private static void cube(String name, String query) throws Exception {
        // %1$s is used both in the annotation and as the class name, so the public class matches
        // its file name. %2$s inserts an optional @CubeQuery or nothing. ORDERS, a measure with no
        // function, comes out as the count per group.
        Files.writeString(folder.resolve("lib/SCP_277/" + name + ".java"), """
                import com.telbetix.kokos.cube.annotations.*;

                @TelbetixCube(name = "%1$s", description = "Sales by customer", entity = "CNORD",
                        relations = @CubeRelation(entity = "CNCLI", conditions = @CubeCondition(field = "CUSTOMER", value = "CODE")))
                %2$s
                public class %1$s {
                    @CubeDimension(fieldToGroup = "NAME") public String CUSTOMER_NAME;
                    @CubeMeasure public String ORDERS;
                    @CubeMeasure(function = "SUM", sourceFields = "AMOUNT") public String TOTAL;
                }
                """.formatted(name, query));
    }

    /**
     * Each row's cell values joined by spaces.
     */
    private static List<String> rows(JsonNode answer) {
        List<String> rows = new ArrayList<>();
        // Cells are read in field order, so each row reads name, count, total, such as "Anna 2
        // 30.0".
        answer.path("rows").forEach(row -> {
            List<String> values = new ArrayList<>();
            row.path("cells").forEach(cell -> values.add(cell.path("obj").path("k").asText()));
            rows.add(String.join(" ", values));
        });
        return rows;
    }

    /**
     * Joins the oav values of each entity in getOavs order, giving the same strings as the JSON
     * answers so the two can be compared directly.
     */
    private static List<String> rows(Iterator<CubeEntity> entities) {
        List<String> rows = new ArrayList<>();
        entities.forEachRemaining(e -> rows.add(String.join(" ", e.getOavs().values().stream().map(o -> o.getValue().toString()).toList())));
        return rows;
    }
}
