/*
 * Answers emptiness questions for values of any type, and reads app strings and the version name
 * through the context stored in ApplicationInfo. isEmpty decides by runtime type, while isStrEmpty
 * also counts blank text as empty, so the two disagree on "  ". The resource and version lookups
 * return "" or a stored fallback instead of failing while that context is unset.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.torsaza.framework.os.android.model.ApplicationInfo;

import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks for objects, strings and lists, and the app's string resources and
 * version name read through the application context.
 */
public final class ValueUtil {

    private ValueUtil() {
    }

    /**
     * True for null, and for an empty String, CharSequence, Collection, Map or array. Any other
     * object is not empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Any CharSequence counts by length alone, StringBuilder included, without trimming.
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Reflection covers int[] and other primitive arrays, which a cast to Object[] would miss.
        if (obj.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(obj) == 0;
        }
        // Numbers and booleans are never empty, even 0 or false.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /** True for null, "" and text of blanks only. */
    public static boolean isStrEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isListEmpty(Collection<?> list) {
        // null counts as empty.
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }

    /** A string resource of the app; "" before the app context is known. */
    public static String getString(int resId) {
        Context ctx = ApplicationInfo.appContext;
        // A null context gives "" instead of throwing.
        return ctx == null ? "" : ctx.getString(resId);
    }

    /** The installed version name, or ApplicationInfo.versionName when it cannot be read. */
    public static String getAppVersionName() {
        Context ctx = ApplicationInfo.appContext;
        if (ctx != null) {
            try {
                // Flags 0 asks the package manager for no extra package data.
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                // A null versionName also falls through to the stored value.
                if (pi.versionName != null) {
                    return pi.versionName;
                }
            } catch (Exception e) {
                // falls back below
            }
        }
        return ApplicationInfo.versionName;
    }
}
