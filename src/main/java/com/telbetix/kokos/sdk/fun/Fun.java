/*
 * Stores a fun as plain strings plus six FunObject slots. fromString parses text into these
 * fields, the with methods fill them in a chain on the same instance, and toString writes them
 * back out. Parts are written in a fixed order, F first, so the input order of parts is not
 * preserved. Parts that are empty are left out of the output.
 */
package com.telbetix.kokos.sdk.fun;

/**
 * A fun: {@code F(component;service;function) 1(T;P;K) .. 6(T;P;K) P(..) INPUT(..) G(..) NOTIFY(..) SS(..)}.
 * Values may hold balanced parentheses, as INPUT(KEY(value)) does.
 */
public class Fun {

    private String component = "";
    private String service = "";
    private String function = "";
    private final FunObject[] objects = new FunObject[6];
    private String P = "";
    private String INPUT = "";
    private String G = "";
    private String NOTIFY = "";
    private String SS = "";

    public Fun() {
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new FunObject();
        }
    }

    public static Fun builder() {
        return new Fun();
    }

    public static Fun fromString(String text) throws Exception {
        Fun fun = new Fun();
        // Each pass skips whitespace, reads a key up to the next '(', then reads up to the
        // matching ')'.
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            // The key is everything from i to the next '(', trimmed. So "X Y(..)" gives the key "X
            // Y", which set rejects.
            int open = text.indexOf('(', i);
            if (open < 0) {
                throw new Exception("Malformed fun: " + text);
            }
            String key = text.substring(i, open).trim();
            // Depth counts parentheses from the opening one. For "INPUT(KEY(v))" it goes 1, 2, 1,
            // 0, so close stops at the outer ')' and the value is "KEY(v)".
            int depth = 0;
            int close = open;
            for (; close < text.length(); close++) {
                char c = text.charAt(close);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            // A nonzero depth means the loop reached the end of the text without a matching ')'.
            // This check also keeps the substring below from running past the text.
            if (depth != 0) {
                throw new Exception("Malformed fun: " + text);
            }
            fun.set(key, text.substring(open + 1, close), text);
            i = close + 1;
        }
        // A fun needs an F part that names a component or a service. Text with only P(..), or with
        // F(;;X), is rejected.
        if (fun.component.isEmpty() && fun.service.isEmpty()) {
            throw new Exception("Malformed fun: " + text);
        }
        return fun;
    }

    private void set(String key, String value, String text) throws Exception {
        switch (key) {
            case "F" -> {
                // With limit 3, extra semicolons stay in the function: "A;B;C;D" gives function
                // "C;D". Input "A" leaves service and function empty.
                String[] parts = value.split(";", 3);
                component = parts[0];
                service = parts.length > 1 ? parts[1] : "";
                function = parts.length > 2 ? parts[2] : "";
            }
            // Subtracting the character '1' from the key maps "1" to slot 0 and "6" to slot 5.
            // When a key is repeated, the later value wins.
            case "1", "2", "3", "4", "5", "6" -> objects[key.charAt(0) - '1'] = FunObject.fromString(value);
            case "P" -> P = value;
            case "INPUT" -> INPUT = value;
            case "G" -> G = value;
            case "NOTIFY" -> NOTIFY = value;
            case "SS" -> SS = value;
            // Matching is exact, so a lowercase "f" or any other key throws here.
            default -> throw new Exception("Unknown part " + key + " in fun: " + text);
        }
    }

    public Fun withComponent(String component) {
        this.component = component;
        return this;
    }

    public Fun withService(String service) {
        this.service = service;
        return this;
    }

    public Fun withFunction(String function) {
        this.function = function;
        return this;
    }

    public Fun withObj1(FunObject obj) {
        objects[0] = obj;
        return this;
    }

    public Fun withObj2(FunObject obj) {
        objects[1] = obj;
        return this;
    }

    public Fun withObj4(FunObject obj) {
        objects[3] = obj;
        return this;
    }

    public Fun withP(String P) {
        this.P = P;
        return this;
    }

    public Fun withINPUT(String INPUT) {
        this.INPUT = INPUT;
        return this;
    }

    public Fun withG(String G) {
        this.G = G;
        return this;
    }

    public Fun withNOTIFY(String NOTIFY) {
        this.NOTIFY = NOTIFY;
        return this;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getFunction() {
        return function;
    }

    public FunObject getObj1() {
        return objects[0];
    }

    public FunObject getObj2() {
        return objects[1];
    }

    public FunObject getObj3() {
        return objects[2];
    }

    public FunObject getObj4() {
        return objects[3];
    }

    public String getP() {
        return P;
    }

    public String getINPUT() {
        return INPUT;
    }

    /**
     * SS is parsed again on each call.
     */
    public FunSS getFunSS() {
        return new FunSS(SS);
    }

    @Override
    public String toString() {
        // F is always written, even as "F(;;)" when all three fields are empty.
        StringBuilder text = new StringBuilder("F(" + component + ";" + service + ";" + function + ")");
        for (int i = 0; i < objects.length; i++) {
            // An object whose three fields are all empty is skipped, so "1(;;)" does not survive a
            // round trip.
            if (!objects[i].isEmpty()) {
                text.append(' ').append(i + 1).append('(').append(objects[i]).append(')');
            }
        }
        append(text, "P", P);
        append(text, "INPUT", INPUT);
        append(text, "G", G);
        append(text, "NOTIFY", NOTIFY);
        append(text, "SS", SS);
        return text.toString();
    }

    /**
     * Both null and empty values are left out.
     */
    private static void append(StringBuilder text, String key, String value) {
        if (value != null && !value.isEmpty()) {
            text.append(' ').append(key).append('(').append(value).append(')');
        }
    }
}
