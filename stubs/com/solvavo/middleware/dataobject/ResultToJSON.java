/*
 * Stand-in for the middleware's ResultToJSON, which calls this library and is not part of it. Only the
 * member that the resultToJSON() script helper calls is here.
 */
package com.solvavo.middleware.dataobject;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns a result into JSON.
 */
public final class ResultToJSON {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Converts the result to a JSON string.
     *
     * @param result the result, as bound in the script context
     * @return the result as JSON
     * @throws JsonProcessingException if the result holds a value that JSON can't hold
     */
    public static String convert(final Map<String, Object> result) throws JsonProcessingException {
        return MAPPER.writeValueAsString(result);
    }

    private ResultToJSON() {
        // Only the static member is meant to be used.
    }
}
