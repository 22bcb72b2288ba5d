package com.qn.device.out;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers for reading the SDK's JSON payloads.
 */
public final class QNUtils {

    private QNUtils() {
    }

    /**
     * Reads a flag that payloads write either as a number or as a boolean (also written as the string "true" or "false").
     *
     * @return the int value, or 1 for true and 0 for false
     * @throws JSONException when the key is missing or holds neither a number nor a boolean
     */
    public static int getIntMaybeBoolean(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return 1;
        }
        if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return 0;
        }
        return json.getInt(key);
    }
}
