package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts values in place of variables in a text. A variable is written as its name, e.g.
 * {@code &OA.NAME}; the longer names are put in first, so {@code &AB} is not taken for {@code &A}.
 * The runtime variables are the user's: {@code &USER}, {@code &APP} and {@code &SESSION}.
 */
public class VariableDataToolManager {

    public static String resolve(String data, Map<String, String> vars) {
        if (data == null || vars == null) {
            return data;
        }
        String result = data;
        for (String name : vars.keySet().stream().sorted(Comparator.comparingInt(String::length).reversed()).toList()) {
            result = result.replace(name, vars.get(name) == null ? "" : vars.get(name));
        }
        return result;
    }

    public static String resolveRuntimeVariables(String data, KokosUser kokosUser) {
        return resolveRuntimeVariables(data, kokosUser, null);
    }

    public static String resolveRuntimeVariables(String data, KokosUser kokosUser, Map<String, String> vars) {
        Map<String, String> all = new HashMap<>();
        all.put("&USER", kokosUser.getUsername());
        all.put("&APP", kokosUser.getApp());
        all.put("&SESSION", kokosUser.getSessionId());
        if (vars != null) {
            all.putAll(vars);
        }
        return resolve(data, all);
    }
}
