package com.telbetix.kokos.me.cache;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The variables of each user's session, kept while the program runs.
 */
public class CacheManager {

    private static final Map<String, String> VARIABLES = new ConcurrentHashMap<>();

    /**
     * The value of a variable of the user's session, or null when it was never saved.
     */
    public String readVariable(ExecutionContext context, String name) {
        return VARIABLES.get(key(context, name));
    }

    public void saveOrUpdateVariable(ExecutionContext context, String name, String value) {
        VARIABLES.put(key(context, name), value);
    }

    private static String key(ExecutionContext context, String name) {
        return String.join("\u0000", context.getUser().getApp(), context.getUser().getUsername(),
                context.getUser().getSessionId(), name);
    }
}
