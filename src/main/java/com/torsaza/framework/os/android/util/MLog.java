/*
 * Wraps android.util.Log behind one global switch, so every level can be silenced at once.
 */
package com.torsaza.framework.os.android.util;

import android.util.Log;

/**
 * Debug logging that can be switched off as a whole; forwards to android.util.Log.
 */
public final class MLog {

    /** When false, nothing is logged. */
    public static boolean DEBUG = true;

    private MLog() {
    }

    /** Logs under the tag "MLog". */
    public static void v(String msg) {
        // The one-argument form exists only at verbose level.
        v("MLog", msg);
    }

    public static void v(String tag, String msg) {
        if (DEBUG) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
