/*
 * Stand-in for the middleware's JSONToResult, which calls this library and is not part of it. Only the
 * member that the jsonToResult() script helper calls is here.
 */
package com.solvavo.middleware.js;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes JSON back into a result.
 */
public final class JSONToResult {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Replaces what the result holds with what the JSON holds.
     *
     * @param result the result, as bound in the script context
     * @param serviceInternalUseOnly bound in the script context; nothing here tells its use, so it is unused
     * @param json a JSON object
     * @throws JsonProcessingException if the JSON is not an object
     */
    public static void getResult(final Map<String, Object> result, final Object serviceInternalUseOnly,
            final String json) throws JsonProcessingException {
        final Map<String, Object> values = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
        result.clear();
        result.putAll(values);
    }

    private JSONToResult() {
        // Only the static member is meant to be used.
    }
}
