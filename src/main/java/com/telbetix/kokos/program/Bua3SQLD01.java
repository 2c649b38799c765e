/*
 * Runs the SQL that a caller passes in the £SQLD fields, choosing the action from £SQLD_FUNFU.
 * Open queries live across calls in a static map keyed by session id and table name, so OPEN, then
 * NXTREC calls, then CLOSE must come from one session with the same table value. EXEC opens and
 * closes its own connection on each call. SQLException is reported in the output fields rather
 * than thrown.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the statement it is given on the app's default relational data source. OPEN runs a query
 * and keeps it open for the table, NXTREC gives the first column of its next row (blank after the
 * last), EXEC runs an update and CLOSE ends the query. A failure sets £SQLD35 and the database's
 * error code in £SQLDCOD.
 */
@DocsDopedCopy(copy = "£SQLD", description = "SQL statements on the default data source", changed = false)
public class Bua3SQLD01 extends KokosProgram {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3SQLD01.class.getName());

    /**
     * The map is shared by all instances and sessions; each entry owns its connection until CLOSE,
     * or another OPEN on the same key, removes it.
     */
    private static final Map<String, Cursor> CURSORS = new ConcurrentHashMap<>();

    private record Cursor(Connection connection, ResultSet resultSet) {
    }

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        RpgProgramHelper.ProgramEntry entry = getRpgProgramHelper("B£SQLD01").newProgramEntryByParams(params);
        String function = entry.getValue("£SQLD_FUNFU").asString().getValue().trim();
        String statement = entry.getValue("£SQLDString").asString().getValue().trim();
        // Example: session "S1" and table " T1 " give the key "S1/T1".
        String key = context.getUser().getSessionId() + "/" + entry.getValue("£SQLDTable").asString().getValue().trim();
        // The error fields are reset first, so a call that succeeds clears the flag and code left
        // by an earlier failure.
        entry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getFALSE());
        entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        try {
            switch (function) {
                case "OPEN" -> {
                    // Any earlier query on the same key is closed before it is replaced.
                    close(key);
                    Connection connection = connect(context);
                    // The Statement is not kept; closing the connection in close releases it
                    // together with its ResultSet.
                    CURSORS.put(key, new Cursor(connection, connection.createStatement().executeQuery(statement)));
                }
                case "NXTREC" -> {
                    Cursor cursor = CURSORS.get(key);
                    if (cursor == null) {
                        // This and the unknown-function case raise exceptions with error code 0,
                        // so £SQLD35 is set and £SQLDCOD stays 0.
                        throw new SQLException("No open query for " + key);
                    }
                    // Only the first column is read. A finished cursor and a SQL NULL both give
                    // blank.
                    String value = cursor.resultSet().next() ? cursor.resultSet().getString(1) : "";
                    entry.setValue("£SQLDString", new StringValue(value == null ? "" : value, true));
                }
                case "EXEC" -> {
                    // Try-with-resources closes the statement, then the connection, even when
                    // executeUpdate fails; the update count is dropped.
                    try (Connection connection = connect(context); Statement update = connection.createStatement()) {
                        update.executeUpdate(statement);
                    }
                }
                case "CLOSE" -> close(key);
                default -> throw new SQLException("Function " + function + " not implemented");
            }
        } catch (SQLException e) {
            LOGGER.error("£SQLD error:", e);
            entry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            // getErrorCode is the driver's vendor code.
            entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(e.getErrorCode()));
        }
        return entry.getParams();
    }

    private static Connection connect(ExecutionContext context) throws SQLException {
        RelationalDatabaseDataSource dataSource = context.getApp().getDefaultRelationalDatasource();
        if (dataSource == null) {
            throw new SQLException("The app has no relational data source");
        }
        // The stored URI lacks the "jdbc:" prefix, so it is added here; the credentials come from
        // the same data source.
        return DriverManager.getConnection("jdbc:" + dataSource.getUri(), dataSource.getUsername(), dataSource.getPassword());
    }

    private static void close(String key) throws SQLException {
        // The entry is removed before closing, so it is gone even if close throws.
        Cursor cursor = CURSORS.remove(key);
        if (cursor != null) {
            cursor.connection().close();
        }
    }
}
