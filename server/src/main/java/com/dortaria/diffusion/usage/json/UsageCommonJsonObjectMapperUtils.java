package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * The JSON mapping shared by the usage records.
 */
public final class UsageCommonJsonObjectMapperUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final ObjectToJsonStringMapper OBJECT_TO_JSON_STRING = object -> {
        try {
            return MAPPER.writeValueAsString(object);
        }
        catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    };

    private UsageCommonJsonObjectMapperUtils() {
    }

    /**
     * @return the mapper of objects to single-line JSON text
     */
    public static ObjectToJsonStringMapper getObjectToJsonStringMapper() {
        return OBJECT_TO_JSON_STRING;
    }
}
