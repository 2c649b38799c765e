/*
 * Provides three audit service methods whose storage work is done by AuditDataToolManager, handled
 * here through the MongoDB driver's FindIterable, DeleteResult and BSON Document types. WRI.AUD
 * passes the base64 EVENT input straight to the manager. GET.AUD writes nine fixed read-only
 * columns, then one row per stored document for the requested event, each cell read from a
 * dot-separated path. DLT.AUD parses a nested DATES map of business levels to yyyyMMdd dates,
 * deletes through the manager and reports the deleted count. Each method copies the parsed INPUT
 * into a case-insensitive TreeMap, and getFieldValue with getNestedValue walks Documents and Maps
 * key by key, falling back to a default when a step is missing or the value is empty.
 */
package com.telbetix.kokos.service;

import com.mongodb.client.FindIterable;
import com.mongodb.client.result.DeleteResult;
import com.telbetix.kokos.entities.tools.AuditDataToolManager;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>KS_194_02</h2>
 */
@DocsService(name = "KS_194_02",
        description = "Save Audit")
public class KS_194_02 extends KokosService {

    /**
     * Shared by the read and delete paths to record row-building failures and a missing result
     * set.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KS_194_02.class.getName());

    /**
     * <h2>Method WRI.AUD</h2>
     */
    @ServiceMethod("WRI.AUD")
    @DocsServiceMethod(component = "FBK", function = "",
            input = @DocsServiceParam(param = "EVENT"),
            description = "")
    public void saveBase64Audit(Fun fun, ExecutionContext context) {
        // The case-insensitive comparator lets "EVENT", "Event" and "event" all match; keys that
        // differ only in case collapse into one entry.
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        // Null when EVENT is absent; it is passed to the manager unchanged, without a check here.
        String eventBase64 = args.get("event");

        // A new manager per call; nothing is shared between requests in this class.
        AuditDataToolManager audit = new AuditDataToolManager();
        audit.saveBase64Audit(eventBase64);
    }

    /**
     * <h2>Method GET.AUD</h2>
     */
    @ServiceMethod("GET.AUD")
    @DocsServiceMethod(component = "EXB", function = "",
            input = @DocsServiceParam(param = "EVENT", optional = false),
            description = "")
    public void getAuditList(Fun fun, ExecutionContext context) throws Exception {
        // Columns
        writeDataColumns(List.of(
                TelbetixDataColumnBuilder.builder().editable(false).name("CRT").title("Created At").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("EVTOBJ").title("Event Object").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("EVTTP").title("Event Type").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("EVTUS").title("Event User").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("TIT").title("Title").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("BFSTS").title("Before Status").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("AFSTS").title("After Status").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("BFTNT").title("Before Note").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("AFNT").title("After Note").build()
        ));

        // The same case-insensitive parsing as WRI.AUD, done after the columns are already
        // written.
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        String eventName = args.get("event");

        AuditDataToolManager audit = new AuditDataToolManager();
        // A null event name is passed through as is.
        FindIterable<Document> results = audit.getAuditList(eventName);
        // With null results the columns are already sent, so the client sees an empty grid and
        // only the log shows the failure.
        if (results != null) {
            results.forEach(r -> {
                // A failure for one document is logged and that row is skipped; the other
                // documents are still written. The title uses before.description when present and
                // non-empty, otherwise after.description, otherwise "-", because a null default
                // makes getFieldValue return null for the fallback. Path segments such as I/04 are
                // plain keys, since only dots split the path.
                try {
                    // Rows
                    writeDataRow(TelbetixDataRowBuilder.builder()
                            .cell("CRT", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "createdAt", "-")).build())
                            .cell("EVTOBJ", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.object", "-")).build())
                            .cell("EVTTP", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.eventType", "-")).build())
                            .cell("EVTUS", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.user", "-")).build())
                            .cell("TIT", TelbetixDataCellBuilder.builder().value(Optional.ofNullable(getFieldValue(r, "event.data.before.description", null)).orElse(getFieldValue(r, "event.data.after.description", "-"))).build())
                            .cell("BFSTS", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.data.before.oavs.I/04.value", "-")).build())
                            .cell("AFSTS", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.data.after.oavs.I/04.value", "-")).build())
                            .cell("BFTNT", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.data.before.oavs.I/05.value", "-")).build())
                            .cell("AFNT", TelbetixDataCellBuilder.builder().value(getFieldValue(r, "event.data.after.oavs.I/05.value", "-")).build())
                            .build());
                } catch (Exception e) {
                    LOGGER.error("Error during generate row", e);
                }
            });
        } else {
            LOGGER.error("Error during generate row");
        }
    }

    /**
     * <h2>Method DLT.AUD</h2>
     */
    @ServiceMethod("DLT.AUD")
    @DocsServiceMethod(component = "FBK", function = "",
            input = @DocsServiceParam(param = "DATES"),
            description = "")
    public void deleteAudit(Fun fun, ExecutionContext context) throws Exception {
        // DATES is required; without it a client ERROR message is written and nothing is deleted.
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));

        if (args.containsKey("dates")) {
            // Each date must be eight digits in year-month-day order; anything else throws while
            // parsing.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            // Sorted by the keys' natural ordering rather than input order.
            Map<TelbetixBusinessLevelData, Date> dates = new TreeMap<>();
            // The DATES value is itself bracketed key-value text parsed a second time. Each key
            // must be an exact TelbetixBusinessLevelData name for valueOf, and a bad key or date
            // throws out of the method before any deletion.
            RegexManager.parseKeyValueBetweenBrackets(args.get("dates")).forEach((key, val) -> {
                LocalDate date = LocalDate.parse(val, formatter);
                // Converted at midnight in the JVM's default time zone, so the stored instant
                // depends on the server's zone.
                dates.put(TelbetixBusinessLevelData.valueOf(key), Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            });

            AuditDataToolManager audit = new AuditDataToolManager();
            DeleteResult result = audit.deleteAudit(dates);
            // A null result writes no message at all, so the client gets no confirmation.
            if (result != null) {
                // Write Fast message
                writeMessage(TelbetixMessageBuilder.builder()
                        .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                        .mode(TelbetixMessage.TelbetixMessageMode.PM)
                        .message(String.format("Deleted %s documents", result.getDeletedCount()))
                        .build());
            }
        } else {
            // Write Fast message
            writeMessage(TelbetixMessageBuilder.builder()
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PM)
                    .message("Field \"DATES\" must be present in INPUT")
                    .build());
        }
    }

    /*******************************************
     *                Utilities                *
     *******************************************/
    /**
     * Retrieve a field from a BSON Document using a dot-notation path.
     *
     * @param doc          the BSON Document to retrieve the field from.
     * @param path         the dot-separated path to the field (e.g., "event.user").
     * @param defaultString value to use as a default
     * @return the value of the field if found, or {@code defaultString} if not found, {@code null} value or the char is empty.
     */
    public String getFieldValue(Document doc, String path, String defaultString) {
        // The dot is escaped because split takes a regex; "event.user" gives ["event", "user"].
        List<String> keys = Arrays.asList(path.split("\\."));
        Object value = getNestedValue(doc, keys, 0);
        // An empty string is treated like a missing value; with a null default the method returns
        // null, which the title fallback relies on.
        return value == null || value.toString().isEmpty() ? defaultString : value.toString();
    }

    /**
     * Recursive method to traverse nested keys of a BSON Document.
     *
     * @param current the current object in the traversal (Document, Map, etc.).
     * @param keys    the list of keys representing the path.
     * @param index   the current key index in the traversal.
     * @return the value of the field if found, or {@code null} if any key is missing.
     */
    private Object getNestedValue(Object current, List<String> keys, int index) {
        // Stops when a step yields null or the index runs past the path, so a missing key anywhere
        // gives null.
        if (current == null || index >= keys.size()) {
            return null;
        }

        String key = keys.get(index);

        // On the last key a direct lookup returns the raw value, which may be any type and is
        // turned into text by getFieldValue.
        if (index == keys.size() - 1) {
            // Last key in the path
            if (current instanceof Document doc) {
                return doc.get(key); // Return the value of the last key
            } else if (current instanceof Map<?, ?> map) {
                return map.get(key); // Return the value if current is a Map
            }
            return null; // If the current object is neither Document nor Map
        }

        // Recur for nested objects
        if (current instanceof Document doc) {
            return getNestedValue(doc.get(key), keys, index + 1);
        } else if (current instanceof Map<?, ?> map) {
            return getNestedValue(map.get(key), keys, index + 1);
        }

        return null; // If the current object is neither Document nor Map
    }
}
