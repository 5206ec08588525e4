package com.torsaza.framework.os.android.util;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Decides whether a cached online chapter may still be read without asking the book service.
 * A cached chapter carries how it was obtained (flag: 1 bought, 2 membership, 3 limited free
 * reading) and until when (dateTime, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; bought chapters carry
 * "3000-01-01").
 */
public final class BookCacheUtil {

    private BookCacheUtil() {
    }

    /**
     * True when the chapter is free, or was obtained and its reading period has not ended yet.
     * A chapter without a readable end date has to be checked with the service again.
     */
    public static boolean isOffChapter(Context ctx, OnlineResourceItem item) {
        if (item == null) {
            return false;
        }
        if (item.isFree()) {
            return true;
        }
        long end = parseEnd(item.dateTime);
        return end > 0 && end > System.currentTimeMillis();
    }

    /** End of the reading period in milliseconds; a bare date lasts to the end of that day. */
    private static long parseEnd(String dateTime) {
        if (StringUtil.isEmpty(dateTime)) {
            return 0;
        }
        String s = dateTime.trim();
        try {
            if (s.length() > 10) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s).getTime();
            }
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s).getTime()
                    + 24L * 60 * 60 * 1000;
        } catch (ParseException e) {
            return 0;
        }
    }
}
