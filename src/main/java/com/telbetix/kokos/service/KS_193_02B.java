/*
 * Serves two read-only table requests over plain JDBC: TAB.REA streams a table's rows, optionally
 * capped by a LIMIT input, and TAB.STR streams one row per table column with its name, type and
 * display size. Both entry points hand off to processRequest, which takes the table, schema and
 * database names from the Fun objects, rejects blank names and dispatches on the private action
 * enum. Any exception is logged and sent back to the client as an error message. The connection
 * URL is the app's default relational datasource URI, with the database path rewritten by
 * buildJdbcUrl, or filled with DEFAULT_DATABASE by ensureDefault when no name is given. Both
 * readers write column definitions before any data row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KS_193_02B extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_193_02B.class);
    /**
     * Used when Obj3 is absent or its K is null, and by ensureDefault to fill a PostgreSQL URL
     * that has no database path.
     */
    public static final String DEFAULT_DATABASE = "postgres";

    /**
     * Chooses which reader processRequest calls after the shared parsing and validation.
     */
    private enum ServiceAction { READ_CONTENT, READ_STRUCTURE }

    @ServiceMethod("TAB.REA")
    public void readTableContent(Fun fun, ExecutionContext context) {
        LOGGER.info("Request for TAB.REA: {}", fun.toString());
        processRequest(fun, context, ServiceAction.READ_CONTENT);
    }

    @ServiceMethod("TAB.STR")
    public void readTableStructure(Fun fun, ExecutionContext context) {
        LOGGER.info("Request for TAB.STR: {}", fun.toString());
        processRequest(fun, context, ServiceAction.READ_STRUCTURE);
    }

    /**
     * Parses and validates the request, then dispatches; the catch below turns every failure,
     * including SQL errors, into a client error message instead of propagating.
     */
    private void processRequest(Fun fun, ExecutionContext context, ServiceAction action) {
        try {
            // Table comes from Obj1, schema from Obj2 and database from Obj3; a missing object or
            // a null K gives "" for the first two and DEFAULT_DATABASE for the third.
            String tableName = Optional.ofNullable(fun.getObj1()).map(FunObject::getK).orElse("");
            String schemaName = Optional.ofNullable(fun.getObj2()).map(FunObject::getK).orElse("");
            String database = Optional.ofNullable(fun.getObj3()).map(FunObject::getK).orElse(DEFAULT_DATABASE);
            // LIMIT is read from the bracketed key-value text in INPUT and is null when that key
            // is absent.
            String limit = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("LIMIT");


            // Checked before the datasource lookup, so an incomplete request never opens a
            // connection.
            if (schemaName.isEmpty() || tableName.isEmpty()) {
                writeErrorMessage("Schema (OBJ 1) and Table (OBJ 2) names are required.");
                return;
            }

            // Supplies only the base URI; the database segment is replaced later by buildJdbcUrl.
            RelationalDatabaseDataSource dataSource = context.getApp().getDefaultRelationalDatasource();
            RequestParameters params = new RequestParameters(dataSource, database, schemaName, tableName);

            switch (action) {
                case READ_CONTENT:
                    readTableContent(params, limit);
                    break;
                case READ_STRUCTURE:
                    readTableStructure(params);
                    break;
            }

        } catch (Exception e) {
            // A null exception message is formatted as the text "null".
            String errorMessage = String.format("An unexpected error occurred during processing: %s", e.getMessage());
            LOGGER.error(errorMessage, e);
            writeErrorMessage(errorMessage);
        }
    }

    private void readTableContent(RequestParameters params, String limit) throws Exception {
        String uri = buildJdbcUrl("jdbc:" + params.dataSource.getUri(), params.database);
        // Names are double-quoted, so they match case-sensitively, and escapeIdentifier keeps an
        // embedded quote inside the identifier.
        StringBuilder sql = new StringBuilder(String.format("SELECT * FROM \"%s\".\"%s\"", escapeIdentifier(params.schema), escapeIdentifier(params.table)));

        // Only the parsed int is appended, never the raw text: "0010" becomes " LIMIT 10", while
        // "10a" is logged and the query runs with no limit.
        if (limit != null && !limit.isEmpty()) {
            try {
                sql.append(" LIMIT ").append(Integer.parseInt(limit));
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid non-numeric LIMIT value '{}'. It will be ignored.", limit);
            }
        }

        // A new connection per request; try-with-resources closes the result set, statement and
        // connection in reverse order, even when reading fails.
        try (Connection conn = DriverManager.getConnection(uri);
             PreparedStatement pstmt = conn.prepareStatement(sql.toString());
             ResultSet rs = pstmt.executeQuery()) {

            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            // Keeps column names in JDBC order so the row loop can key each cell by name; the list
            // is 0-based and JDBC columns are 1-based, hence i + 1 below.
            List<String> headers = new ArrayList<>();

            for (int i = 1; i <= colCount; i++) {
                String colName = metaData.getColumnName(i);
                headers.add(colName);
                // The name is the physical column name and the title is its label, which differs
                // when the query or driver supplies an alias.
                writeDataColumn(TelbetixDataColumnBuilder.builder().name(colName).title(metaData.getColumnLabel(i)).build());
            }

            while (rs.next()) {
                TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
                for (int i = 0; i < colCount; i++) {
                    // Every value is read as text through getString, so a SQL NULL becomes a null
                    // K in the cell.
                    rowBuilder.cell(headers.get(i), TelbetixDataCellBuilder.builder().objK(rs.getString(i + 1)).build());
                }
                writeDataRow(rowBuilder.build());
            }
        }
    }

    private void readTableStructure(RequestParameters params) throws Exception {
        String uri = buildJdbcUrl("jdbc:" + params.dataSource.getUri(), params.database);
        // LIMIT 0 returns no rows but still yields result-set metadata, so the column layout is
        // read without fetching data.
        String sql = String.format("SELECT * FROM \"%s\".\"%s\" LIMIT 0", escapeIdentifier(params.schema), escapeIdentifier(params.table));

        try (Connection conn = DriverManager.getConnection(uri);
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {

            // Three fixed output columns; each table column becomes one row under them.
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("COLUMN_NAME").title("Column Name").build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("TYPE_NAME").title("Data Type").build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("SIZE").title("Size").build());

            ResultSetMetaData metaData = rs.getMetaData();
            // One row per table column in ordinal order; SIZE is the JDBC display size turned into
            // text.
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                writeDataRow(TelbetixDataRowBuilder.builder()
                        .cell("COLUMN_NAME", TelbetixDataCellBuilder.builder().objK(metaData.getColumnName(i)).build())
                        .cell("TYPE_NAME", TelbetixDataCellBuilder.builder().objK(metaData.getColumnTypeName(i)).build())
                        .cell("SIZE", TelbetixDataCellBuilder.builder().objK(String.valueOf(metaData.getColumnDisplaySize(i))).build())
                        .build());
            }
        }
    }

    // Doubles embedded double quotes so the name stays inside its quoted SQL identifier
    private static String escapeIdentifier(String name) {
        // For example, a name written as a"b becomes a""b.
        return name.replace("\"", "\"\"");
    }

    /**
     * Writes with ERROR gravity and PN mode; a failure while writing is only logged, so the catch
     * in processRequest cannot throw a second time.
     */
    private void writeErrorMessage(String message) {
        try {
            writeMessage(TelbetixMessageBuilder.builder()
                    .message(message)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PN)
                    .build());
        } catch (Exception e) {
            LOGGER.error("Failed to write error message to the client.", e);
        }
    }

    private String buildJdbcUrl(String jdbcUrl, String dbNameOverride) {
        if (jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
            return null;
        }
        if (dbNameOverride == null || dbNameOverride.trim().isEmpty()) {
            return ensureDefault(jdbcUrl);
        }

        final String prefix = "jdbc:postgresql://";
        if (!jdbcUrl.startsWith(prefix)) {
            return jdbcUrl;
        }

        // Searching from the end of the prefix skips the slashes of "//"; everything before the
        // first later slash (host and port) is kept.
        int pathStartIndex = jdbcUrl.indexOf('/', prefix.length());
        String baseUrl = (pathStartIndex == -1) ? jdbcUrl : jdbcUrl.substring(0, pathStartIndex);
        int paramsStartIndex = jdbcUrl.indexOf('?', prefix.length());
        // The query string, from the first '?' onward, is carried over unchanged after the new
        // database name.
        String queryParams = (paramsStartIndex == -1) ? "" : jdbcUrl.substring(paramsStartIndex);

        // The trimmed name is form-encoded, so a space becomes '+'; "my db" becomes "/my+db".
        return baseUrl + "/" + URLEncoder.encode(dbNameOverride.trim(), StandardCharsets.UTF_8) + queryParams;
    }

    /**
     * Fills in DEFAULT_DATABASE only when a PostgreSQL URL has no database: "…//h" becomes
     * "…//h/postgres", "…//h/" becomes "…//h/postgres", "…//h/?ssl=true" becomes
     * "…//h/postgres?ssl=true"; an existing database is left as is.
     */
    private String ensureDefault(String jdbcUrl) {
        if (jdbcUrl == null) {
            return null;
        }
        final String prefix = "jdbc:postgresql://";
        if (!jdbcUrl.startsWith(prefix)) {
            return jdbcUrl;
        }
        int pathStartIndex = jdbcUrl.indexOf('/', prefix.length());
        if (pathStartIndex == -1) {
            return jdbcUrl + "/" + DEFAULT_DATABASE;
        }
        int charAfterSlashIndex = pathStartIndex + 1;
        if (charAfterSlashIndex >= jdbcUrl.length()) {
            return jdbcUrl + DEFAULT_DATABASE;
        }
        if (jdbcUrl.charAt(charAfterSlashIndex) == '?') {
            return jdbcUrl.substring(0, charAfterSlashIndex) + DEFAULT_DATABASE + jdbcUrl.substring(charAfterSlashIndex);
        }
        return jdbcUrl;
    }

    /**
     * Immutable holder that carries the datasource and the three names from processRequest to
     * whichever reader runs.
     */
    private static class RequestParameters {
        final RelationalDatabaseDataSource dataSource;
        final String database;
        final String schema;
        final String table;

        RequestParameters(RelationalDatabaseDataSource ds, String db, String schema, String table) {
            this.dataSource = ds;
            this.database = db;
            this.schema = schema;
            this.table = table;
        }
    }
}
