package com.dalronia.openpass.interfacelib.internal.fido.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON text to and from a Map for the FIDO server's messages.
 */
public class JsonEncoder {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns null when the text is not a JSON object.
     */
    public static Map<String, Object> toMap(String json) {
        try {
            return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the map can't be written as JSON.
     */
    public static String toJson(Map<String, Object> map) {
        try {
            return mapper.writeValueAsString(map);
        } catch (Exception e) {
            return null;
        }
    }
}
