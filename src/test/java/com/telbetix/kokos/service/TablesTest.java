/*
 * Runs against a PostgreSQL server at localhost:5432, database test, user postgres. setUp
 * recreates schema ks_tables with a two-row items table and configures app demo with a relational
 * data source db at the same URI. The tests read rows and column types through the TAB.REA and
 * TAB.STR funs of KS_193_02B and check error answers. tearDown drops the schema.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.FunTestSupport;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads a PostgreSQL table of this machine through the app's default relational data source.
 */
class TablesTest extends FunTestSupport {

    /**
     * The URI is used by JDBC with a "jdbc:" prefix and by the app configuration as it is.
     */
    static final String URI = "postgresql://localhost:5432/test?user=postgres";

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // The schema is dropped first, so a schema left behind by an interrupted run doesn't make
        // CREATE fail.
        sql("DROP SCHEMA IF EXISTS ks_tables CASCADE",
                "CREATE SCHEMA ks_tables",
                "CREATE TABLE ks_tables.items (id integer, name varchar(20))",
                "INSERT INTO ks_tables.items VALUES (1, 'one'), (2, 'two')");
        configure(folder, """
                apps:
                  demo:
                    dataSources:
                      db: {type: relational, uri: "%s"}
                """.formatted(URI));
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP SCHEMA ks_tables CASCADE");
    }

    static void sql(String... statements) throws Exception {
        // All statements run in order on one statement object, and both resources close even if
        // one statement throws.
        try (Connection connection = DriverManager.getConnection("jdbc:" + URI); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @Test
    void tableRowsAndStructureAreRead() throws Exception {
        JsonNode content = send("F(EXB;KS_193_02B;TAB.REA) 1(;;items) 2(;;ks_tables) INPUT(LIMIT(1))");
        assertEquals("name", content.path("columns").path(1).path("name").asText());
        assertEquals(1, content.path("rows").size());
        assertEquals("one", content.path("rows").path(0).path("cells").path("name").path("obj").path("k").asText());
        assertEquals(2, send("F(EXB;KS_193_02B;TAB.REA) 1(;;items) 2(;;ks_tables) 3(;;test)").path("rows").size());

        JsonNode structure = send("F(EXB;KS_193_02B;TAB.STR) 1(;;items) 2(;;ks_tables)").path("rows");
        // TYPE_NAME gives PostgreSQL's own type names: integer reads as int4.
        assertEquals("int4", structure.path(0).path("cells").path("TYPE_NAME").path("obj").path("k").asText());
        assertEquals("varchar", structure.path(1).path("cells").path("TYPE_NAME").path("obj").path("k").asText());
    }

    @Test
    void missingSchemaOrTableAnswersTheError() throws Exception {
        // With object 2 missing, the request answers this error instead of querying.
        assertEquals("Schema (OBJ 1) and Table (OBJ 2) names are required.",
                errorOf(send("F(EXB;KS_193_02B;TAB.REA) 1(;;items)")));
        // A database error passes through after a fixed prefix, so the test matches only the start
        // of the message.
        assertTrue(errorOf(send("F(EXB;KS_193_02B;TAB.STR) 1(;;nothing) 2(;;ks_tables)"))
                .startsWith("An unexpected error occurred during processing: ERROR: relation \"ks_tables.nothing\" does not exist"));
    }
}
