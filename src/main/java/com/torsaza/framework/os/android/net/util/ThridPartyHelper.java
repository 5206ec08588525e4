/*
 * Supplies the small, stateless pieces the third-party reading platform requests and answers need:
 * a request time stamp, a hex MD5 digest for signing, Gson parsing that always tries to hand back
 * an object, and conversion of HTML chapter text to trimmed plain lines. Every method is static,
 * and the only shared state is one Gson instance used by parseDatas.
 */
package com.torsaza.framework.os.android.net.util;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers of the third-party reading platforms: time stamps, MD5 signing, JSON and text cleanup. */
public final class ThridPartyHelper {

    /**
     * One instance serves every call; a Gson object keeps no per-call state, so sharing it between
     * threads is fine.
     */
    private static final Gson GSON = new Gson();

    private ThridPartyHelper() {
    }

    /** The current time as the platforms' request time stamp, "yyyyMMddHHmmss". */
    public static String getDateNow() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; the time is in
        // the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of s ("" for null). */
    public static String md5Encode(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null input is hashed as the empty text, so the result is never null.
            byte[] digest = md.digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, high nibble first; the & 0xF drops
                // the sign extension of negative bytes, so byte -1 (0xFF) gives "ff" and the whole
                // digest gives 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure (no MD5 provider, encoding trouble) gives "" rather than an exception.
            return "";
        }
    }

    /**
     * Parses json (as written by Gson) into clazz; empty or unreadable text gives an empty new
     * instance of clazz, or null when clazz has no public no-argument constructor.
     */
    public static <T> T parseDatas(String json, Class<T> clazz) {
        T result = null;
        // Blank text is not handed to Gson and goes straight to the fallback instance.
        if (json != null && json.trim().length() > 0) {
            try {
                // Parse errors are only logged; fromJson can also return null (for example for the
                // text "null"), and both cases reach the fallback below.
                result = GSON.fromJson(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fallback needs an accessible no-argument constructor; without one the result stays
        // null.
        if (result == null) {
            try {
                result = clazz.newInstance();
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Turns a platform's HTML chapter text into plain text: paragraph and line breaks become line
     * breaks, other tags are dropped, the common entities are decoded and blank lines removed.
     */
    public static String RegexContent(String content) {
        if (content == null) {
            return "";
        }
        // Breaks are turned into newlines before the general tag strip on the next lines,
        // otherwise they would vanish with the other tags.
        String s = content.replaceAll("(?i)<\\s*br\\s*/?\\s*>", "\n");
        s = s.replaceAll("(?i)</\\s*p\\s*>", "\n");
        s = s.replaceAll("(?i)<\\s*p[^>]*>", "");
        // Any tag left over, including unknown or script tags, is removed without trace.
        s = s.replaceAll("<[^>]*>", "");
        // "&amp;" is decoded last so that "&amp;lt;" becomes the text "&lt;" and not "<".
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&ldquo;", "\u201c").replace("&rdquo;", "\u201d")
                .replace("&hellip;", "\u2026").replace("&mdash;", "\u2014").replace("&amp;", "&");
        // CR LF and lone CR both become LF so the split below sees one kind of line end.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder();
        // Each kept line is trimmed and ends with '\n'; blank lines are dropped, so text with no
        // visible characters gives "".
        for (String line : s.split("\n")) {
            String t = line.trim();
            if (t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        return sb.toString();
    }
}
