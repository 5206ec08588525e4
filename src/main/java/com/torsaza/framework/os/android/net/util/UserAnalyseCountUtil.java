/*
 * Reports a single user click, with its position and the clicked item's id, to the statistics
 * service through the shared book service API in ApplicationInfo.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/** Reports user clicks to the statistics service (one count per click). */
public final class UserAnalyseCountUtil {

    private UserAnalyseCountUtil() {
    }

    /** Counts one click on position (e.g. a shelf banner) with the clicked item's id. */
    public static void onClickCount(Context ctx, String position, String value) {
        // Silently does nothing while the API object is not set; each call reports a count of 1.
        if (ApplicationInfo.nbsApi != null) {
            ApplicationInfo.nbsApi.upLoadOnClickCount(ctx, position, value, 1, null);
        }
    }
}
