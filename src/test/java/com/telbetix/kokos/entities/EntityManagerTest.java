/*
 * Creates two tables (main rows and a per-code extra with the city) and writes two entity
 * definitions over them. CN/TST is written as Java and splits its fields across the two tables.
 * CN/YML is written as YAML and reads from a filtering query. The tests then create, update, find
 * and delete through EntityManager and check the tables directly with SQL.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.EntityTestSupport;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Entities over two PostgreSQL tables (a main slice and an extra one), defined in ENTITIES/CNTST.java,
 * and one over a query, defined in ENTITIES/CNYML.yaml.
 */
class EntityManagerTest extends EntityTestSupport {

    /**
     * Fixed once when the class loads, so all tests share these tables. The extra table is this
     * name plus "_x".
     */
    private static final String TABLE = "ent_" + Long.toHexString(System.nanoTime());

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // Three customers aged 30, 40 and 50, each with a city row under the same code.
        sql("CREATE TABLE " + TABLE + " (code varchar(10) PRIMARY KEY, name varchar(30), age integer)",
                "CREATE TABLE " + TABLE + "_x (code varchar(10) PRIMARY KEY, city varchar(30))",
                "INSERT INTO " + TABLE + " VALUES ('A1', 'Anna', 30), ('B2', 'Bruno', 40), ('C3', 'Carla', 50)",
                "INSERT INTO " + TABLE + "_x VALUES ('A1', 'Rome'), ('B2', 'Milan'), ('C3', 'Turin')");
        Path entities = Files.createDirectories(folder.resolve("lib/ENTITIES"));
        // The nested Extra class, with its own table source, becomes the second slice. Its CODE
        // column holds the same key as the main table. %1$s reuses the single argument for both
        // table names.
        Files.writeString(entities.resolve("CNTST.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixEntity(type = "CN", parameter = "TST", description = "Customers", idOav = "CODE", descriptionOav = "NAME",
                        actions = @Action(name = "EDIT", exec = "F(EXD;KS_X;EDT)", description = "Edit", i = "pencil"))
                @TableDataSource(id = "db", name = "%1$s")
                public class CNTST {
                    @Oav(description = "Code", column = "code")
                    public String CODE;
                    @Oav(description = "Name", column = "name")
                    public String NAME;
                    @Oav(description = "Age", entityType = "NR", column = "age")
                    public Integer AGE;

                    @TableDataSource(id = "db", name = "%1$s_x")
                    public static class Extra {
                        @Oav(column = "code")
                        public String CODE;
                        @Oav(description = "City", column = "city")
                        public String CITY;
                    }
                }
                """.formatted(TABLE));
        // The query keeps ages 35 to 60, so of the seeded rows only B2 and C3 qualify.
        Files.writeString(entities.resolve("CNYML.yaml"), """
                type: CN
                parameter: YML
                idOav: CODE
                slices:
                  - dataSourceDefinition: {type: table, id: db, query: "SELECT * FROM %1$s WHERE age BETWEEN 35 AND 60"}
                    oavs:
                      CODE: {dataType: STRING, mapping: {tableName: %1$s, columnName: code}}
                """.formatted(TABLE));
        // Written here rather than through configureEntities, so no CNCLI table is made for this
        // class.
        configure(folder, """
                apps:
                  demo:
                    libraries: {lib: {path: lib}}
                    dataSources:
                      db: {type: relational, uri: "%s", username: postgres}
                """.formatted(URI));
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP TABLE " + TABLE, "DROP TABLE " + TABLE + "_x");
    }

    @Test
    void createUpdateAndDeleteShowInBothTables() throws Exception {
        // try-with-resources closes the manager after each test.
        try (EntityManager em = new EntityManager(context(), "CN", "TST")) {
            // CITY belongs to the extra slice, so one create writes a row into each table. The
            // returned code is the given id.
            assertEquals("C9", em.create(new EntityContext(), "C9", Map.of("NAME", "Nine", "AGE", "90", "CITY", "Rome")).getCode());
            // row joins both tables, so this shows both writes landed.
            assertEquals("Nine|90|Rome", row("C9"));

            // Only CITY is given. Name and age stay as they were.
            em.update(new EntityContext(), "C9", Map.of("CITY", "Milan"));
            assertEquals("Nine|90|Milan", row("C9"));

            Entity entity = em.findById(new EntityContext(), "C9");
            // Main slice fields come first, then CITY, and the shared CODE appears once.
            assertEquals(List.of("CODE", "NAME", "AGE", "CITY"), List.copyOf(entity.getOavs().keySet()));
            // The description is taken from NAME, the descriptionOav.
            assertEquals("Nine", entity.getDescription());
            assertEquals("NR", entity.getOavs().get("AGE").getType());
            assertEquals("F(EXD;KS_X;EDT)", entity.getActions().get("EDIT").getExec());

            // Deleting removes the code from both tables.
            em.delete(new EntityContext(), "C9");
            assertNull(row("C9"));
            // A missing id gives null rather than an exception.
            assertNull(em.findById(new EntityContext(), "C9"));
        }
    }

    @Test
    void findFiltersOrdersAndProjects() throws Exception {
        try (EntityManager em = new EntityManager(context(), "CN", "TST")) {
            // IN 30,50 keeps A1 and C3, and name descending puts Carla before Anna.
            assertEquals(List.of("C3", "A1"), codes(em.find(new EntityContext(),
                    RawFilterModel.fromString("Oav(AGE) Ope(IN) Val(30,50)"), RawOrderByModel.fromString("Oav(NAME) Dir(DESC)"))));

            // The semicolon splits two filters. Setting OR on both keeps a row that passes either
            // one.
            List<RawFilterModel> either = RawFilterModel.fromString("Oav(CODE) Ope(contains) Val(A);Oav(NAME) Ope(LIKE) Val(un)");
            either.forEach(f -> f.setLogicalOperator("OR"));
            // A1 passes on its code, and B2 passes only because "un" matches inside Bruno.
            assertEquals(List.of("A1", "B2"), codes(em.find(new EntityContext(), either, RawOrderByModel.fromString("Oav(CODE)"))));

            // Filter on B2, no ordering, and a projection of AGE only.
            Entity projected = em.find(new EntityContext(), RawFilterModel.fromString("Oav(CODE) Ope(=) Val(B2)"), null,
                    ProjectionModel.fromLegacyString("AGE")).next();
            // The projection still returns CODE and NAME (the id and description fields) but drops
            // CITY.
            assertEquals(List.of("CODE", "NAME", "AGE"), List.copyOf(projected.getOavs().keySet()));

            // findMany returns just the listed ids, in the requested order.
            assertEquals(List.of("A1", "C3"), codes(em.findMany(new EntityContext(), List.of("A1", "C3"), RawOrderByModel.fromString("Oav(CODE)"), null)));
            // An empty id list gives no rows, not all of them.
            assertEquals(List.of(), codes(em.findMany(new EntityContext(), List.of(), null, null)));
        }
    }

    @Test
    void definitionsComeFromJavaElseYaml() throws Exception {
        EntityDefinition def = EntityDefinitionManager.getDefinition("CN", "TST", context());
        // The main table plus Extra make two slices.
        assertEquals(2, def.getSlices().size());
        assertEquals("CODE", def.getSlices().get(1).getKeyOav());
        // The Integer field sets the data type, apart from its NR entity type.
        assertEquals(DataTypeDefinition.INTEGER, def.getOavs().get("AGE").getDataType());
        assertEquals(TABLE + "_x", def.getOavs().get("CITY").getMapping().asColumnField().getTableName());

        try (EntityManager em = new EntityManager(context(), "CN", "YML")) {
            // CN/YML has only a YAML definition. A null filter leaves the query's own age range,
            // so only B2 and C3 come back.
            assertEquals(List.of("B2", "C3"), codes(em.find(new EntityContext(), null, RawOrderByModel.fromString("Oav(CODE)"))));
        }
        // The message joins type and parameter with no separator.
        assertEquals("Entity definition CNNOPE not found",
                assertThrows(Exception.class, () -> new EntityManager(context(), "CN", "NOPE")).getMessage());
    }

    private static List<String> codes(Iterator<Entity> entities) {
        List<String> codes = new ArrayList<>();
        // Drains the iterator, keeping only the codes in their returned order.
        entities.forEachRemaining(e -> codes.add(e.getCode()));
        return codes;
    }

    /**
     * The name, age and city of the code as kept in the two tables, or null when neither has it.
     */
    private static String row(String code) throws Exception {
        // FULL JOIN with USING keeps a code found in only one table. concat_ws skips nulls, so a
        // missing city would give "Nine|90".
        try (Connection conn = DriverManager.getConnection("jdbc:" + URI, "postgres", null);
             PreparedStatement ps = conn.prepareStatement("SELECT concat_ws('|', name, age, city) FROM " + TABLE
                     + " FULL JOIN " + TABLE + "_x USING (code) WHERE code = ?")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                // No row means neither table has the code.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
