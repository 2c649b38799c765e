/*
 * Creates a fresh PostgreSQL table of two customers, writes the CNCLI entity class over it into
 * the library's ENTITIES folder, and configures app demo with that library and a relational data
 * source "db". configureEntities must run before rows or dropEntities, since both read the table
 * name it sets.
 */
package com.telbetix.kokos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * An app whose library defines entity CNCLI (code, name, age and the customer who referred it) over a
 * PostgreSQL table made for the test class.
 */
public abstract class EntityTestSupport extends FunTestSupport {

    /**
     * Used with a "jdbc:" prefix for direct JDBC access and as is in the YAML data source, so both
     * reach one database.
     */
    protected static final String URI = "postgresql://localhost:5432/test";

    /**
     * Static, so it holds the table of the last configureEntities call.
     */
    protected static String table;

    protected static void configureEntities(Path folder, String extraYaml) throws Exception {
        // A new name on each call, from nanoTime in hex: a reading of 255 would give "cli_ff".
        table = "cli_" + Long.toHexString(System.nanoTime());
        // A1 refers to B2 and B2 refers to no one, so the REF link has one filled case and one
        // null case.
        sql("CREATE TABLE " + table + " (code varchar(10) PRIMARY KEY, name varchar(30), age integer, ref varchar(10))",
                "INSERT INTO " + table + " VALUES ('A1', 'Anna', 30, 'B2'), ('B2', 'Bruno', 40, null)");
        Path entities = Files.createDirectories(folder.resolve("lib/ENTITIES"));
        // The table name is formatted into the class source. REF is typed CN/CLI, so it points
        // back to this same entity.
        Files.writeString(entities.resolve("CNCLI.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixEntity(type = "CN", parameter = "CLI", description = "Customers", idOav = "CODE", descriptionOav = "NAME",
                        actions = @Action(name = "EDIT", exec = "F(EXD;KS_X;EDT) 1(CN;CLI;[K])", description = "Edit", i = "pencil"))
                @TableDataSource(id = "db", name = "%s")
                public class CNCLI {
                    @Oav(description = "Code", column = "code")
                    public String CODE;
                    @Oav(description = "Name", column = "name")
                    public String NAME;
                    @Oav(description = "Age", entityType = "NR", column = "age")
                    public Integer AGE;
                    @Oav(description = "Referrer", entityType = "CN", entityParameter = "CLI", column = "ref")
                    public String REF;
                }
                """.formatted(table));
        // extraYaml starts at column zero, so its keys sit at the top level of the file. An empty
        // string adds nothing.
        configure(folder, """
                apps:
                  demo:
                    libraries:
                      lib: {path: lib}
                    dataSources:
                      db: {type: relational, uri: "%s", username: postgres}
                %s""".formatted(URI, extraYaml));
    }

    protected static void dropEntities() throws Exception {
        sql("DROP TABLE " + table);
    }

    /**
     * Runs the statements in order on one connection. The first failure throws, and later
     * statements do not run.
     */
    protected static void sql(String... statements) throws Exception {
        // User postgres with a null password.
        try (Connection connection = DriverManager.getConnection("jdbc:" + URI, "postgres", null);
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The rows of the test table, each "code name age", by code.
     */
    protected static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:" + URI, "postgres", null);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT code, name, age FROM " + table + " ORDER BY code")) {
            while (rs.next()) {
                // getObject keeps a null age printable as "null". Anna's row reads "A1 Anna 30".
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getObject(3));
            }
        }
        return rows;
    }
}
