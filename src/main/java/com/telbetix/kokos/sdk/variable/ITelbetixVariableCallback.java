package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Map;

/**
 * Gives the values of script variables: the attributes of an entity, and the variables of the
 * user's session.
 */
public interface ITelbetixVariableCallback {

    Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code,
                                             String oavId) throws Exception;

    String resolveFromCache(ExecutionContext context, String variableName) throws Exception;
}
