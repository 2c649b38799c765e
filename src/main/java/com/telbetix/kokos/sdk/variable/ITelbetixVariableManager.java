package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.tools.VariableDataToolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the variables of a script line: {@code &OA.<oav>}, an attribute of the entity set up
 * with {@link #setupEntity}, and {@code &<name>}, a variable of the user's session. A variable with
 * no value stays as written.
 */
public abstract class ITelbetixVariableManager {

    private static final Pattern VARIABLE = Pattern.compile("&([\\w£$#@.]+)");

    protected final Fun fun;
    protected final ExecutionContext context;
    private final Map<String, String> entityVariables = new HashMap<>();

    public ITelbetixVariableManager(Fun fun, ExecutionContext context) {
        this.fun = fun;
        this.context = context;
    }

    public abstract Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter,
                                                             String code, String oavId) throws Exception;

    public abstract String resolveFromCache(ExecutionContext context, String variableName) throws Exception;

    /**
     * Takes the attributes of the entity T;P;K as the {@code &OA.} variables; a blank type or code,
     * or a class with no definition, sets up none (nor does an instance that the callback does not
     * find).
     */
    public void setupEntity(String type, String parameter, String code) throws Exception {
        if (type != null && !type.isBlank() && code != null && !code.isBlank() && EntityUtils.entityExists(context, type + parameter)) {
            entityVariables.putAll(resolveFromEntityOav(context, type, parameter, code, null));
        }
    }

    public String resolve(String line) throws Exception {
        String resolved = VariableDataToolManager.resolve(line, entityVariables);
        Matcher matcher = VARIABLE.matcher(resolved);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = resolveFromCache(context, matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
