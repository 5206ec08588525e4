/*
 * Turns density-independent sizes into whole pixels using the display density from the given
 * context's resources.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

/**
 * Converts dip values to pixels for the screen of a context.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /** dip to px, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 3 dip at density 1.5 is 4.5, plus 0.5
        // is 5.0, giving 5 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
