/*
 * Gathers stateless text helpers used across the app. Times go through one fixed pattern in the US
 * locale and the device's default time zone, and parse failures map to 0 so callers get a number
 * instead of an exception. calculateTime feeds getRemainDay, and timeForamt backs getCurrentTime.
 * Money converts between yuan text and whole fen through BigDecimal, avoiding binary
 * floating-point rounding. format chooses a relative-time phrase by looking at both the elapsed
 * milliseconds and the calendar day.
 */
package com.torsaza.framework.os.android.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * String helpers: emptiness and length checks, money in fen and yuan, the "yyyy-MM-dd HH:mm:ss"
 * times the book service sends, and the short time texts shown on the shelf.
 */
public final class StringUtil {

    /** The time format of the book service and of the local database. */
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern EMAIL = Pattern
            .compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private StringUtil() {
    }

    /** True for null, "" and text of blanks only. */
    public static boolean isEmpty(String str) {
        // trim strips every char up to U+0020, so tabs and newlines count as blanks.
        return str == null || str.trim().length() == 0;
    }

    /** True when str is longer than len characters. */
    public static boolean greaterThan(String str, int len) {
        // null is never longer than any length.
        return str != null && str.length() > len;
    }

    /** True when str is shorter than len characters (null counts as empty). */
    public static boolean lessThan(String str, int len) {
        // null returns true even for len 0, where "" returns false.
        return str == null || str.length() < len;
    }

    public static boolean IsValidEmail(String email) {
        // The address is trimmed before matching, so surrounding spaces are accepted.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** Keeps the first non-empty "tk" (token) parameter of a URL; drops empty and repeated ones. */
    public static String removeToken(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            // Without a query part the URL is returned unchanged.
            return url;
        }
        String base = url.substring(0, q);
        String query = url.substring(q + 1);
        // The fragment is split off first so a trailing "#..." is not taken as part of the last
        // parameter and is added back at the end.
        String fragment = "";
        int h = query.indexOf('#');
        if (h >= 0) {
            fragment = query.substring(h);
            query = query.substring(0, h);
        }
        StringBuilder sb = new StringBuilder();
        boolean hasToken = false;
        for (String pair : query.split("&")) {
            // Matches exactly "tk" or "tk=..."; "tkx=1" is not a token.
            boolean token = pair.equals("tk") || pair.startsWith("tk=");
            // Skips empty pairs (from "&&" or a trailing '&'), bare "tk" and "tk=" (length 3 or
            // less), and every token after the first one kept; "p?tk=&tk=9&a=1&tk=8#f" becomes
            // "p?tk=9&a=1#f".
            if (pair.length() == 0 || token && (hasToken || pair.length() <= 3)) {
                continue;
            }
            hasToken |= token;
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        // When nothing remains, the '?' is dropped too: "p?tk=" gives "p".
        return sb.length() > 0 ? base + "?" + sb + fragment : base + fragment;
    }

    /** Yuan text ("12.5") to fen (1250); 0 when the text is no amount. */
    public static long toFen(String yuan) {
        if (isEmpty(yuan)) {
            return 0;
        }
        try {
            // DOWN truncates toward zero: "12.345" gives 1234.5, then 1234; "-0.019" gives -1.
            return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.DOWN)
                    .longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Fen (1250) to yuan text with two decimals ("12.50"). */
    public static String toYuan(long fen) {
        // movePointLeft(2) on a whole number already yields scale 2, so setScale needs no
        // rounding: -5 gives "-0.05".
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    /** An amount with thousands separators, e.g. 1234567 gives "1,234,567". */
    public static String perThousandSign(long value) {
        // The separator comes from the default locale's symbols, so it is ',' only where that
        // locale uses a comma.
        return new DecimalFormat("#,##0").format(value);
    }

    /** "yyyy-MM-dd HH:mm:ss" to milliseconds; 0 when the text is empty or not such a time. */
    public static long calculateTime(String time) {
        if (isEmpty(time)) {
            return 0;
        }
        try {
            // Parsed in the default time zone; SimpleDateFormat is lenient by default, so a month
            // of 13 rolls into the next year instead of failing.
            return new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(time.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The current local time as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTime() {
        return timeForamt(System.currentTimeMillis());
    }

    /** Milliseconds as "yyyy-MM-dd HH:mm:ss". */
    public static String timeForamt(long millis) {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date(millis));
    }

    /** A bookmark time (milliseconds) as "yyyy-MM-dd HH:mm". */
    public static String getTimeString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Compares two "yyyy-MM-dd HH:mm:ss" times: below 0 when first is earlier, 0 when equal, above 0
     * when later. An empty time counts as earliest; texts that are no times compare as text.
     */
    public static int compactTime(String first, String second) {
        boolean e1 = isEmpty(first);
        boolean e2 = isEmpty(second);
        if (e1 || e2) {
            // Two empty times are equal; a single empty one sorts first.
            return e1 == e2 ? 0 : (e1 ? -1 : 1);
        }
        SimpleDateFormat f = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        try {
            long t1 = f.parse(first.trim()).getTime();
            long t2 = f.parse(second.trim()).getTime();
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        } catch (ParseException e) {
            // Falls back to plain String order of the untrimmed texts.
            return first.compareTo(second);
        }
    }

    /**
     * Days left until the given "yyyy-MM-dd HH:mm:ss" time, counting a started day as a whole one;
     * 0 when the time is empty or past.
     */
    public static long getRemainDay(String endTime) {
        long end = calculateTime(endTime);
        long left = end - System.currentTimeMillis();
        // end == 0 covers empty and unparsable input as well as past times.
        if (end == 0 || left <= 0) {
            return 0;
        }
        long day = 24L * 60 * 60 * 1000;
        // Ceiling division: 25 hours left gives (25 h + 24 h - 1 ms) / 24 h = 2 days, while
        // exactly 24 hours gives 1.
        return (left + day - 1) / day;
    }

    /** A local time taken as GMT: the same wall-clock time moved by the zone offset. */
    public static Date getLocalToGMT(Date local) {
        if (local == null) {
            return null;
        }
        // getOffset at that instant includes daylight saving; in a zone at UTC+8 the offset is
        // 28800000 ms, so the result is 8 hours earlier.
        int offset = TimeZone.getDefault().getOffset(local.getTime());
        return new Date(local.getTime() - offset);
    }

    /**
     * A short text for how long ago a time was, as the shelf shows it: "刚刚", "N分钟前", "N小时前",
     * "昨天", "N天前", or the date for anything older than a month.
     */
    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        // A date in the future gives a negative diff and falls into the first branch.
        long diff = System.currentTimeMillis() - date.getTime();
        long minute = 60L * 1000;
        long hour = 60 * minute;
        if (diff < minute) {
            return "刚刚";
        }
        if (diff < hour) {
            // Integer division floors: 119 seconds gives "1分钟前".
            return diff / minute + "分钟前";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        // Hours are shown only while the date is still on today's day of the year; 3 hours ago
        // across midnight falls through to the yesterday check.
        if (diff < 24 * hour && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return diff / hour + "小时前";
        }
        Calendar yesterday = Calendar.getInstance();
        // Yesterday comes from the calendar, so the year comparison below handles the first day of
        // a year correctly.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        // Whole days are floored; Math.max keeps "0天前" from appearing when fewer than 24 hours
        // passed.
        long days = diff / (24 * hour);
        if (days < 30) {
            return Math.max(days, 1) + "天前";
        }
        // At 30 days or more the plain date is shown, formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
