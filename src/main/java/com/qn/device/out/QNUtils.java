package com.qn.device.out;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers for reading the SDK's JSON payloads.
 */
public final class QNUtils {

    private QNUtils() {
    }

    /** Reads a flag written as a number or as a boolean (or "true"/"false"): true = 1, false = 0. */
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
