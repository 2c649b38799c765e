package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.sdk.updatedatatable.UpdateDataTablePayload;

import java.util.List;

/**
 * Reads the payloads an editable component sends in the INPUT of *UPDATE: one row as a JSON object
 * {@code {"operation": "INSERT", "before": {..}, "after": {..}}}, or a JSON array of them.
 */
public class UpdatePayloadUtils {

    /**
     * The one row of a payload; an empty row when there is none.
     */
    public static UpdateDataTablePayload parseUpdateString(String input) {
        List<UpdateDataTablePayload> payloads = parseUpdateList(input);
        return payloads.isEmpty() ? new UpdateDataTablePayload() : payloads.getFirst();
    }

    public static List<UpdateDataTablePayload> parseUpdateList(String input) {
        if (input == null || input.isBlank()) {
            return List.of();
        }
        try {
            String text = input.trim();
            return text.startsWith("[")
                    ? ObjectMapperWrapper.getMapper().readValue(text, new TypeReference<List<UpdateDataTablePayload>>() {
            })
                    : List.of(ObjectMapperWrapper.getMapper().readValue(text, UpdateDataTablePayload.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Update payload not readable: " + e.getOriginalMessage());
        }
    }
}
