package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * The one JSON mapper of the program: answers are written and read with it.
 */
public class ObjectMapperWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static ObjectReader getReader() {
        return MAPPER.reader();
    }

    public static ObjectWriter getWriter() {
        return MAPPER.writer();
    }
}
