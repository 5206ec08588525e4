package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the app's assets for addresses of the form content://com.torsaza.framework/PATH (the
 * store pages load their local scripts, styles and images this way): PATH is the asset's path.
 */
public class AssetContentProvider {

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
        TYPES.put("js", "application/javascript");
        TYPES.put("css", "text/css");
        TYPES.put("json", "application/json");
        TYPES.put("txt", "text/plain");
        TYPES.put("xml", "text/xml");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("ttf", "font/ttf");
        TYPES.put("woff", "font/woff");
    }

    private final Context context;

    public AssetContentProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The asset the address names, or null when there is none (mode is read only). */
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        String path = assetPath(uri);
        if (path == null) {
            return null;
        }
        return AssetFileDescriptorContext.openAsset(context, path);
    }

    /** MIME type of the asset, from its extension. */
    public String getType(Uri uri) {
        String path = assetPath(uri);
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        String type = TYPES.get(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type == null ? "application/octet-stream" : type;
    }

    private static String assetPath(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return null;
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.length() == 0 || path.contains("..") ? null : path;
    }
}
