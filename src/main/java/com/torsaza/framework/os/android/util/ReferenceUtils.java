/*
 * Reads and writes persistent string values through one shared preferences file.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

/**
 * Small string values kept across runs (switches and paths from the book service), stored in the
 * "reference" preferences through SharedPreferenceUtils.
 */
public final class ReferenceUtils {

    /**
     * Every key of this class lives in this single file, so keys must be unique across callers.
     */
    private static final String PREF_FILE = "reference";

    private ReferenceUtils() {
    }

    /** The stored value of key, or "" when none is stored. */
    public static String getStringByKey(Context ctx, String key) {
        // The "" default means callers cannot tell a missing key from a stored empty string.
        return SharedPreferenceUtils.getSP(ctx, PREF_FILE, key, "");
    }

    public static void setString(Context ctx, String key, String value) {
        SharedPreferenceUtils.inputSP(ctx, PREF_FILE, key, value);
    }
}
