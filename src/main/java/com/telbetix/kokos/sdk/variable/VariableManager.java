package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.tools.VariableDataToolManager;

import java.util.Map;

/**
 * Stateless static facade over VariableDataToolManager. Every method forwards its arguments
 * unchanged and returns the result, so resolution rules live only in VariableDataToolManager.
 */
public class VariableManager {

    /**
     * Resolves placeholders in the given input string.
     *
     * <p>Delegates to {@link VariableDataToolManager#resolve(String, Map)} with no initial variable map.
     * For more advanced resolution, refer to {@link VariableDataToolManager}.</p>
     *
     * @param data the string containing placeholders to resolve
     * @return the resolved string with all placeholders substituted
     */
    public static String resolve(String data) {
        return VariableDataToolManager.resolve(data, null);
    }

    /**
     * Resolves placeholders using a precomputed variable map.
     *
     * @param data the string containing placeholders to resolve
     * @param vars a map of variable names to their resolved values
     * @return the resolved string with all placeholders substituted
     */
    public static String resolve(String data, Map<String, String> vars) {
        return VariableDataToolManager.resolve(data, vars);
    }

    /**
     * Resolves runtime placeholders, delegating to
     * {@link VariableDataToolManager#resolveRuntimeVariables(String, KokosUser)}.
     *
     * @param data       the string containing placeholders to resolve
     * @param kokosUser  the user context used for resolving runtime variables
     * @return the resolved string with all placeholders substituted at runtime
     */
    public static String resolveRuntimeVariables(String data, KokosUser kokosUser) {
        // The two runtime overloads differ only in whether a precomputed variable map is forwarded
        // along with the user context.
        return VariableDataToolManager.resolveRuntimeVariables(data, kokosUser);
    }

    /**
     * Resolves runtime placeholders, delegating to
     * {@link VariableDataToolManager#resolveRuntimeVariables(String, KokosUser, Map)}.
     *
     * @param data       the string containing placeholders to resolve
     * @param kokosUser  the user context used for resolving runtime variables
     * @param vars a map of variable names to their resolved values
     * @return the resolved string with all placeholders substituted at runtime
     */
    public static String resolveRuntimeVariables(String data, KokosUser kokosUser, Map<String, String> vars) {
        return VariableDataToolManager.resolveRuntimeVariables(data, kokosUser, vars);
    }
    
}
