/*
 * Serves the GET.INP function by turning '#' placeholders in the caller's INPUT fields into a
 * single editable input row. Numbered object fields are split into T;P;K parts. Depending on which
 * parts hold a '#', they become chained object columns or columns whose titles come from one
 * batched DEC.MUL decode call. P and INPUT fields get one free-text column per '#'.
 * Insertion-ordered maps carry the column keys from parsing through decoding to output, and decode
 * results are matched back to keys by position. Columns, one row of cells and an INP setup are
 * then written.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.model.ApplicationMessage;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixSetupBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service run through KokosService; GET.INP is its only service method and every other member is a
 * helper for it.
 */
@DocsService(
    name = "KS_203_04",
    description =  "Diesis managment service")
public class KS_203_04 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_203_04.class.getName());
    /**
     * Together with the letters pattern, splits non-object keys such as P2 or INPUT1 into a name
     * and a number for their column labels.
     */
    private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");
    private static final Pattern LETTERS_PATTERN = Pattern.compile("[A-Za-z]+");

    /**
     * Looked up in the parsed P of the Fun; when MODE equals DLG the INP setup gets an empty
     * Position instead of INLINE.
     */
    private static final String FUN_USER_INPUT_MODE = "MODE";
    private static final String FUN_USER_INPUT_MODE_DIALOG = "DLG";
    /**
     * The %O placeholder is swapped by String.replace, not by format, for the concatenated object
     * parts.
     */
    private static final String DECODE_FUN_TEMPLATE = "F(EXB;KS_202_02A;DEC.MUL) INPUT(OBJECTS(%O))";
    /**
     * Marks object columns: numeric INPUT keys receive it, and later methods test for it to choose
     * object handling.
     */
    private static final String OBJ_PREFIX = "OBJ";

    /**
     * The steps form a fixed chain. Parsing fills itemsForDataTable (column key to cell value) and
     * objectsToDecode. The decode call needs objectsToDecode complete, and output needs both maps
     * plus the decoded titles. The decode function runs even when nothing is queued, with an empty
     * OBJECTS() payload. An exception from it leaves this method.
     */
    @ServiceMethod("GET.INP")
    @DocsServiceMethod(
        component = "EXB",
        function = "GET.INP",
        description = "")
    public void diesisINPProviderMethod(Fun fun, ExecutionContext executionContext) throws Exception {

        // LinkedHashMap, so columns are written in the order attributes are processed.
        Map<String, Object> itemsForDataTable = new LinkedHashMap<>();
        Map<String, String> attributesToShow = extractDiesisFromFunFields(fun.getINPUT());
        // Parsed separately; it only supplies the MODE value read in writeSetup.
        Map<String, String> attributesInP = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        // Insertion order matters because createDecodeResultsMap pairs these entries with decode
        // result rows by index.
        Map<String, TelbetixDataObj> objectsToDecode = new LinkedHashMap<>();

        processAttributes(attributesToShow, itemsForDataTable, objectsToDecode);

        String decodeFun = buildDecodeFunction(objectsToDecode);
        TelbetixDataTable decodeResults = executeDecodeFunction(decodeFun, executionContext);

        Map<String, String> decodedResultsMap = createDecodeResultsMap(objectsToDecode, decodeResults);
        writeOutput(executionContext, itemsForDataTable, decodedResultsMap, attributesInP);

    }

    // Reading logic

    private void processAttributes(Map<String, String> attributesToShow,
                                   Map<String, Object> itemsForDataTable,
                                   Map<String, TelbetixDataObj> objectsToDecode) {

        // Each attribute adds zero or more columns. Keys differ per attribute (OBJn.T/P/K, P1,
        // INPUT1 and so on), so attributes never overwrite each other's items.
        for (Map.Entry<String, String> entry : attributesToShow.entrySet()) {
            String rawKey = entry.getKey();
            String value = entry.getValue();

            // Only keys built from the digits 1 to 6 carry the prefix; P and INPUT go to the
            // counting branch.
            if (rawKey.startsWith(OBJ_PREFIX)) {
                processObjectAttribute(rawKey, value, itemsForDataTable, objectsToDecode);
            } else {
                processNonObjectAttribute(rawKey, value, itemsForDataTable);
            }

        }
    }

    /**
     * The value is read as T;P;K. The limit of 3 keeps any later semicolons inside K, and a value
     * with fewer than two semicolons leaves parts too short, so the indexing below throws
     * ArrayIndexOutOfBoundsException.
     */
    private void processObjectAttribute(String rawKey,
                                        String value,
                                        Map<String, Object> itemsForDataTable,
                                        Map<String, TelbetixDataObj> objectsToDecode) {

        String[] parts = value.split(";", 3);
        String t = parts[0];
        String p = parts[1];
        String k = parts[2];

        // Cases are tested from widest to narrowest. For example, 'A;#;#' takes the P-and-K branch
        // and '#;B;#' falls to the K-only branch because P has no '#'. Values such as 'A;#;C' or
        // '#;B;C' add no column, since K holds no '#'.
        if (allContainDiesis(t, p, k)) {
            handleTPKDiesisCase(rawKey, itemsForDataTable);
        } else if (containsDiesis(p) && containsDiesis(k)) {
            handlePKDiesisCase(rawKey, t, itemsForDataTable);
        } else if (containsDiesis(k)) {
            handleKDiesisCase(rawKey, t, p, itemsForDataTable, objectsToDecode);
        }
    }

    private boolean allContainDiesis(String... values) {
        return Arrays.stream(values).allMatch(this::containsDiesis);
    }

    /**
     * All three parts are open, so T becomes an OG object, P takes its P from the T column, and K
     * takes both its parts from the other two columns of the same object.
     */
    private void handleTPKDiesisCase(String rawKey, Map<String, Object> itemsForDataTable) {

        itemsForDataTable.put(rawKey + ".T", new TelbetixDataObj("OG", "OG", ""));
        itemsForDataTable.put(rawKey + ".P", new TelbetixDataObj("OG", "[" + rawKey + ".T]", ""));
        // For rawKey "OBJ1" this gives T="[OBJ1.T]" and P="[OBJ1.P]". The parts refer to the T and
        // P columns of the same object by their bracketed names.
        itemsForDataTable.put(rawKey + ".K", new TelbetixDataObj(
                "[" + rawKey + ".T]",
                "[" + rawKey + ".P]",
                ""));

    }

    /**
     * T is fixed, so the P cell is an OG object with that T as its P. The K cell keeps the fixed T
     * and reads its P from this object's P column. For example, OBJ2 with T 'A' gives K the object
     * (A, [OBJ2.P]).
     */
    private void handlePKDiesisCase(String rawKey, String t, Map<String, Object> itemsForDataTable) {

        itemsForDataTable.put(rawKey + ".P", new TelbetixDataObj("OG", t, ""));
        itemsForDataTable.put(rawKey + ".K", new TelbetixDataObj(t, "[" + rawKey + ".P]", ""));

    }

    /**
     * Only K is open, so the known T and P pair is queued for decoding. The decoded text later
     * becomes the title of the OBJn.K column.
     */
    private void handleKDiesisCase(String rawKey, String t, String p,
                                   Map<String, Object> itemsForDataTable,
                                   Map<String, TelbetixDataObj> objectsToDecode) {

        objectsToDecode.put(rawKey + ".K", new TelbetixDataObj(t, p, ""));
        itemsForDataTable.put(rawKey + ".K", new TelbetixDataObj(t, p, ""));

    }


    /**
     * Adds one text column per '#', numbered from 1. Key P with value '##' gives P1 and P2, each
     * holding an empty string; a value with no '#' gives no column.
     */
    private void processNonObjectAttribute(String rawKey, String value, Map<String, Object> itemsForDataTable) {
        int diesisCount = countDiesisInString(value);
        for (int i = 1; i <= diesisCount; i++) {
            itemsForDataTable.put(rawKey + i, "");
        }
    }

    // Operations to perform DEC.MUL call

    private String buildDecodeFunction(Map<String, TelbetixDataObj> objectsToDecode) {

        // Joined without a separator because every part already ends with ';'.
        String payload = objectsToDecode.values().stream()
                .map(this::createMultipleDecodeObjectPart)
                .collect(Collectors.joining());

        return DECODE_FUN_TEMPLATE.replace("%O", payload);
    }

    private TelbetixDataTable executeDecodeFunction(String decodeFun, ExecutionContext executionContext) throws Exception {

        // The returned table must hold one row per queued object, in queue order, for
        // createDecodeResultsMap to pair them.
        return executionContext.executeFun(Fun.fromString(decodeFun), TelbetixDataTable.class);

    }

    // Operations to perform writing

    private void writeOutput(
            ExecutionContext executionContext,
            Map<String, Object> itemsForDataTable,
            Map<String, String> decodedResultsMap,
            Map<String, String> attributesInP) {

        // Columns and the row share the same key set, so every cell has a column of the same name.
        writeColumns(executionContext, itemsForDataTable.keySet(), decodedResultsMap);
        writeRow(itemsForDataTable);
        writeSetup(attributesInP);
    }

    private void writeColumns(
            ExecutionContext executionContext,
            Set<String> keys,
            Map<String, String> decodedResultsMap) {

        for (String key : keys) {
            TelbetixDataColumn column = new TelbetixDataColumn();
            column.setName(key);
            // getOrDefault evaluates its second argument first, so evaluateColumnTitle runs, and
            // may translate, for every key even when a decoded title exists. For OBJn.K columns
            // from the K-only case, the decoded text wins.
            column.setTitle(decodedResultsMap.getOrDefault(key, evaluateColumnTitle(executionContext, key)));
            column.setVisible(true);

            try {
                writeDataColumn(column);
            } catch (Exception e) {
                // Checked failures are rethrown unchecked, with the original exception's text
                // placed in the message.
                throw new RuntimeException("Error during INP column writing: " + e);
            }
        }
    }

    private void writeRow(Map<String, Object> itemsForDataTable) {

        TelbetixDataRow row = new TelbetixDataRow();
        Map<String, TelbetixDataCell> cells = new HashMap<>();

        // All items go into one row, so each call writes exactly one data row.
        for (Map.Entry<String, Object> entry : itemsForDataTable.entrySet()) {
            try {
                cells.put(entry.getKey(), buildCell(entry.getValue()));
            } catch (Exception e) {
                throw new RuntimeException("Error during cell building: " + e);

            }
        }

        row.setCells(cells);

        try {
            writeDataRow(row);
        } catch (Exception e) {
            throw new RuntimeException("Error during INP row writing: " + e);
        }
    }

    /**
     * Every cell is editable and mandatory, and shows code and description. A String becomes a
     * free-text ITX cell on the ** object. A TelbetixDataObj becomes an ACP cell whose value is
     * the object's K, checked on exit but not as an object. Any other type gets only the common
     * settings.
     */
    private TelbetixDataCell buildCell(Object value) {
        Map<String, Object> data = Map.of("displayMode", "CodeAndDesc");

        TelbetixDataCellBuilder builder = new TelbetixDataCellBuilder()
                .editable(true)
                .mandatory(true)
                .data(data);

        try {
            if (value instanceof String) {
                builder.value((String) value)
                        .obj(new TelbetixDataObj("**", "", ""))
                        .shape("ITX");
            } else if (value instanceof TelbetixDataObj) {
                builder.value(((TelbetixDataObj) value).getK())
                        .obj((TelbetixDataObj) value)
                        .shape("ACP")
                        .inputSettingsAttribute(TelbetixDataCellInputSettingsKeys.CHECK_VALUE_ON_EXIT, Boolean.TRUE)
                        .inputSettingsAttribute(TelbetixDataCellInputSettingsKeys.CHECK_OBJECT, Boolean.FALSE);
            }

        } catch (Exception e) {
            throw new RuntimeException("Error during cell building: " + e);
        }
        return builder.build();
    }

    private void writeSetup(Map<String, String> attributesInP) {
        // Any MODE other than DLG, including a missing one, yields INLINE.
        String position = FUN_USER_INPUT_MODE_DIALOG.equals(attributesInP.get(FUN_USER_INPUT_MODE)) ? "" : "INLINE";
        TelbetixSetup setup = TelbetixSetupBuilder.builder()
                .componentSetup("INP", Map.of("Position", position))
                .build();

        // Resolves to the inherited overload that takes a TelbetixSetup, not to this method.
        writeSetup(setup);
    }

    // Util methods

    /**
     * Extracts and processes fields containing diesis symbols from the given INPUT string of a Fun.
     * It keeps keys made of a single digit 1 to 6, the P key, or the INPUT key.
     * Single-digit keys have the "OBJ" prefix prepended to them.
     *
     * @param input The INPUT string to process.
     * @return A map containing the extracted keys and their associated values.
     */
    public static Map<String, String> extractDiesisFromFunFields(String input) {

        // Keys 1 to 6 become OBJ1 to OBJ6. Other digits or multi-digit keys, such as 7 or 12, are
        // dropped by the filter.
        return RegexManager.parseKeyValueBetweenBrackets(input).entrySet().stream()
                .filter(entry -> {
                    String key = entry.getKey();
                    return key.matches("[1-6]") || // Single-digit keys 1 to 6
                            key.equals("P") || // P-key
                            key.equals("INPUT"); // INPUT key
                })
                .collect(Collectors.toMap(
                        entry -> entry.getKey().matches("[1-6]") ?
                                "OBJ" + entry.getKey() : // Prepend "OBJ" to single-digit keys
                                entry.getKey(), // Keep original key for other cases
                        Map.Entry::getValue,
                        (oldVal, newVal) -> oldVal, // In case of duplicate keys, keep the first value
                        LinkedHashMap::new // Preserve the order of entries
                ));
    }

    /**
     * Keys that start with neither P nor INPUT, and are not an OBJ key with a dot, serve as their
     * own title. Translation failures are logged and also fall back to the raw key, so a title
     * never stops column writing.
     */
    private static String evaluateColumnTitle(ExecutionContext executionContext, String key) {

        if (key == null) {
            return "";
        }

        if (!(key.startsWith("P") || key.startsWith("INPUT"))
                && !(key.startsWith(OBJ_PREFIX) && key.contains("."))) {
            return key;
        }

        try {
            return key.startsWith(OBJ_PREFIX)
                    ? handleObjCase(executionContext, key)
                    : handleStringCase(executionContext, key);
        } catch (Exception e) {
            LOGGER.error("Error processing key {}: {}", key, e.getMessage(), e);
            return key; // Return the original key in case of errors
        }
    }

    /**
     * For INPUT2 the number is 2 and the attribute INPUT; for P1 they are 1 and P. Both values go
     * into the string field label message.
     */
    private static String handleStringCase(ExecutionContext executionContext, String key) {
        String keyNumber = extractFirstNumber(key);
        String keyAttribute = extractAttributeName(key);

        return executionContext.getLanguage().translate(ApplicationMessage.KS_203_04_STR_FIELD_LABEL, keyAttribute, keyNumber);
    }

    /**
     * For OBJ3.K the number is 3 and the attribute k, which is translated to the K label. Any
     * other suffix stays lowercased as it is.
     */
    private static String handleObjCase(ExecutionContext executionContext, String key) {
        String[] parts = key.split("\\.", 2);
        if (parts.length != 2) {
            return key; // Return the original key if not properly split
        }

        // The prefix is taken as three characters, so a bare OBJ before the dot gives number 0.
        String objNumber = parts[0].length() > 3 ? parts[0].substring(3) : "0";
        String attribute = parts[1].toLowerCase();

        String obj = executionContext.getLanguage().translate(ApplicationMessage.OBJECT);
        String attr = translateAttribute(executionContext, attribute);

        return executionContext.getLanguage().translate(ApplicationMessage.KS_203_04_OBJ_FIELD_LABEL, obj, objNumber, attr);
    }

    private static String extractFirstNumber(String input) {
        Matcher matcher = DIGIT_PATTERN.matcher(input);
        // Returns the first run of digits, or "0" when the key has none.
        return matcher.find() ? matcher.group() : "0";
    }

    private static String extractAttributeName(String input) {
        Matcher matcher = LETTERS_PATTERN.matcher(input);
        // Returns the first run of letters, or the string "0" when there are none.
        return matcher.find() ? matcher.group() : "0";
    }

    private static String translateAttribute(ExecutionContext executionContext, String attribute) {
        return switch (attribute) {
            case "t" -> executionContext.getLanguage().translate(ApplicationMessage.T);
            case "p" -> executionContext.getLanguage().translate(ApplicationMessage.P);
            case "k" -> executionContext.getLanguage().translate(ApplicationMessage.K);
            default -> attribute;
        };
    }


    /**
     * Checks if the given string contains the diesis symbol ('#').
     *
     * @param value The string to check.
     * @return True if the string contains the diesis symbol, false otherwise.
     */
    private boolean containsDiesis(String value) {
        // A null value counts as holding no '#'.
        return value != null && value.contains("#");
    }

    /**
     * Counts the number of diesis symbols ('#') in a given string.
     *
     * @param input The string to count the diesis symbols in.
     * @return The number of diesis symbols in the string.
     */
    private static int countDiesisInString(String input) {
        // A null value counts as zero, so its attribute adds no columns.
        return input == null ? 0 : (int) input.chars().filter(c -> c == '#').count();
    }

    /**
     * Creates a string representation of a TelbetixDataObj for decoding purposes.
     *
     * @param obj The TelbetixDataObj to process.
     * @return A formatted string representing the TelbetixDataObj.
     */
    private String createMultipleDecodeObjectPart(TelbetixDataObj obj) {
        // Under a fixed T of OG, the object's T goes into P() and its P into K(). For T 'A' and P
        // 'B' this gives 'T(OG) P(A) K(B);'.
        return String.format("T(OG) P(%s) K(%s);",
                Objects.toString(obj.getT(), ""),
                Objects.toString(obj.getP(), ""));
    }

    /**
     * Creates a map of decode results from the input map and result table.
     *
     * @param objsToDecode The map of keys to TelbetixDataObj.
     * @param results      The TelbetixDataTable containing decoded results.
     * @return A map containing the decoded results.
     */
    private static Map<String, String> createDecodeResultsMap(Map<String, TelbetixDataObj> objsToDecode,
                                                              TelbetixDataTable results) {
        Map<String, String> objDecodeResults = new LinkedHashMap<>();
        List<Map.Entry<String, TelbetixDataObj>> entries = new ArrayList<>(objsToDecode.entrySet());

        // Result row i belongs to the i-th queued key. Fewer rows than keys make get(i) throw, and
        // a row without a DEC cell makes the map lookup return null before getValue is called.
        for (int i = 0; i < entries.size(); i++) {
            String key = entries.get(i).getKey();
            String value = results.getRows().get(i).getCells().get("DEC").getValue();
            objDecodeResults.put(key, value);
        }

        return objDecodeResults;
    }

}
