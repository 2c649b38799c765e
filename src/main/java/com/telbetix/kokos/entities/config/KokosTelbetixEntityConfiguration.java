/*
 * Holds one ObjectMapper for entity definitions, reached through an eagerly built singleton, so
 * every caller of getInstance shares the same mapper and its settings.
 */
package com.telbetix.kokos.entities.config;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Configuration of the entity layer: the JSON mapper of entity definitions.
 */
public class KokosTelbetixEntityConfiguration {

    private static final KokosTelbetixEntityConfiguration INSTANCE = new KokosTelbetixEntityConfiguration();

    private final ObjectMapper jsonEntityDefinitionMapper = new ObjectMapper();

    public static KokosTelbetixEntityConfiguration getInstance() {
        return INSTANCE;
    }

    public ObjectMapper getJsonEntityDefinitionMapper() {
        return jsonEntityDefinitionMapper;
    }
}
