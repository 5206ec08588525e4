/*
 * Reports the device's currently available memory as readable text for error reports.
 */
package com.torsaza.framework.os.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

/**
 * Memory figures of the device, for error reports.
 */
public final class RamUtil {

    private RamUtil() {
    }

    /** The memory still available to apps, as a readable size such as "512 MB". */
    public static String getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills mi in place; availMem is in bytes.
        am.getMemoryInfo(mi);
        // formatFileSize chooses the unit and formats the number for the context's locale.
        return Formatter.formatFileSize(context, mi.availMem);
    }
}
