/*
 * Pulls one top-level value out of a JSON object text and returns it as a string.
 */
package com.torsaza.framework.os.android.util;

import org.json.JSONObject;

/**
 * Reads single values out of JSON text.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The value of a top-level key of a JSON object text, as a string; null when the text is no
     * JSON object or has no such key.
     */
    public static String getJsonStr(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // A key present with JSON null gives null, not the text "null"; numbers and nested
            // values come back through toString, so {"n":5} with key "n" gives "5".
            return obj.has(key) && !obj.isNull(key) ? obj.get(key).toString() : null;
        } catch (Exception e) {
            // A text that does not parse as a JSON object also ends here as null.
            return null;
        }
    }
}
