package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The execution context as data to send: the user, the app and the session.
 */
public class ExecutionContextMapper {

    public static Map<String, String> toDTO(ExecutionContext context) {
        Map<String, String> dto = new LinkedHashMap<>();
        dto.put("username", context.getUser().getUsername());
        dto.put("app", context.getUser().getApp());
        dto.put("sessionId", context.getUser().getSessionId());
        return dto;
    }
}
