/*
 * Formats the current moment as local wall-clock text, with a fixed US locale so digits and layout
 * do not change with the device language.
 */
package com.torsaza.framework.os.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for records such as the time of the last log upload.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** The current local time as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
