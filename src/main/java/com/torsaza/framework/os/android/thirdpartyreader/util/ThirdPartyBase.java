/*
 * Resolves a replacement base address from Java system properties, trimming it and forcing a
 * trailing slash.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

/**
 * Where a third-party reading platform is reached when a replacement serves it: the Java system
 * property named (e.g. "torsaza.wo.base"), else "torsaza.nbs.base" plus a sub path; null when
 * neither is set.
 */
final class ThirdPartyBase {

    private ThirdPartyBase() {
    }

    static String of(String property, String below) {
        // The platform-specific property wins. Only when it is unset or blank does the shared
        // property apply with the sub path appended, e.g. "torsaza.nbs.base" set to " x " gives
        // "x/", then "x/wo/".
        String value = normalize(System.getProperty(property));
        if (value != null) {
            return value;
        }
        String base = normalize(System.getProperty("torsaza.nbs.base"));
        return base != null ? base + below : null;
    }

    private static String normalize(String value) {
        // Null and whitespace-only values count as unset, so the caller falls back or keeps the
        // real host.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        value = value.trim();
        return value.endsWith("/") ? value : value + "/";
    }
}
