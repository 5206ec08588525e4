/*
 * A static service whose start and stop only set or clear a stored application context. The check
 * never reads that context and returns false for any input, including null.
 */
package com.torsaza.framework.os.android.model.nbs;

import android.content.Context;

/**
 * The KEB licence check. KEB books carry DRM licence data that only a licensed device may open;
 * this build holds no licence, so vertify refuses every book (started or not).
 */
public final class DRMService {
    private static Context appContext;

    private DRMService() {
    }

    public static void startService(Context ctx) {
        // Keeps the application context rather than the caller's own, so an activity passed in is
        // not held.
        appContext = ctx != null ? ctx.getApplicationContext() : null;
    }

    public static void stopService() {
        appContext = null;
    }

    /** True when the book's licence data allows this device to open it; never, without a licence. */
    public static boolean vertify(byte[] drm) {
        return false;
    }
}
