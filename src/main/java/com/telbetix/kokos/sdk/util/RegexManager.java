/*
 * Parses two attribute syntaxes into maps that keep the order the keys first appear in, and turns
 * ";"-separated T/P/K text into FunObject values. parseKeyValueBetweenBrackets finds each key that
 * stands before an opening parenthesis. It then walks the characters and counts depth to reach the
 * matching close, so nested parentheses stay inside the value. parseTPKList splits its input on
 * ";" and runs each piece through that parser. A null input gives an empty map or list.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.fun.FunObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the attribute forms of funs and scripts: {@code Key(Value)}, where a value may hold balanced
 * parentheses, and {@code Key="Value"}.
 */
public class RegexManager {

    /**
     * A key is a run of characters that holds no whitespace and no parenthesis, and it ends at the
     * "(" that opens its value.
     */
    private static final Pattern KEY_BEFORE_BRACKET = Pattern.compile("([^\\s()]+)\\(");
    /**
     * The key may not hold whitespace, "=" or a quote. The value runs up to the next double quote,
     * so it cannot hold one.
     */
    private static final Pattern KEY_VALUE_BETWEEN_QUOTES = Pattern.compile("([^\\s=\"]+)\\s*=\\s*\"([^\"]*)\"");

    public static Map<String, String> parseKeyValueBetweenBrackets(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null) {
            return result;
        }
        Matcher matcher = KEY_BEFORE_BRACKET.matcher(text);
        int from = 0;
        // The search resumes after the last close, so text inside a value is never taken as a key.
        // For "T(CN) P(a(b)) K(X)" the result is T=CN, P=a(b), K=X.
        while (from < text.length() && matcher.find(from)) {
            int depth = 0;
            // The scan starts on the opening parenthesis itself, so its first step raises depth to
            // 1.
            int close = matcher.end() - 1;
            for (; close < text.length(); close++) {
                char c = text.charAt(close);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            // When a value is never closed, parsing stops there. Pairs found earlier are kept and
            // the unclosed key is dropped.
            if (close >= text.length()) {
                break;
            }
            // When a key repeats, the later value overwrites the earlier one, and the key keeps
            // its first position in the map.
            result.put(matcher.group(1), text.substring(matcher.end(), close));
            from = close + 1;
        }
        return result;
    }

    /**
     * The value of one {@code Key(Value)} pair, or null when the text has none.
     */
    public static String getValueOfSpecificKeyValueBetweenBrackets(String text, String key) {
        return parseKeyValueBetweenBrackets(text).get(key);
    }

    public static Map<String, String> parseKeyValueBetweenQuotes(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null) {
            return result;
        }
        Matcher matcher = KEY_VALUE_BETWEEN_QUOTES.matcher(text);
        while (matcher.find()) {
            result.put(matcher.group(1), matcher.group(2));
        }
        return result;
    }

    /**
     * Objects written {@code T(..) P(..) K(..)}, each ended by ";".
     */
    public static List<FunObject> parseTPKList(String text) {
        List<FunObject> objects = new ArrayList<>();
        if (text == null) {
            return objects;
        }
        for (String part : text.split(";")) {
            if (!part.isBlank()) {
                Map<String, String> tpk = parseKeyValueBetweenBrackets(part);
                // Blank pieces, such as the one after a trailing ";", are skipped. A missing T, P
                // or K becomes an empty string.
                objects.add(FunObject.builder().type(tpk.getOrDefault("T", "")).parameter(tpk.getOrDefault("P", ""))
                        .code(tpk.getOrDefault("K", "")));
            }
        }
        return objects;
    }
}
