/*
 * Measures elapsed wall-clock time between a shared start mark and each logged step, writing it
 * through MLog at debug level.
 */
package com.torsaza.framework.os.android.util;

/**
 * Measures how long a step takes: reset() marks the start, Log(tag) logs the time since then.
 */
public final class TimeLogUtil {

    private static final String TAG = "TimeLog";

    /**
     * Starts at class load, so Log before any reset measures from the first use of the class.
     */
    private static long startTime = System.currentTimeMillis();

    private TimeLogUtil() {
    }

    public static void reset() {
        startTime = System.currentTimeMillis();
    }

    /** Logs the milliseconds passed since the last reset, under the given step name. */
    public static void Log(String step) {
        // The start mark is not moved, so successive calls report cumulative time since the last
        // reset.
        MLog.d(TAG, step + " took " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
