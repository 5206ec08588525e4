/*
 * Reads a zip stream in one pass: index.json is kept as text, and every other file entry is kept
 * as bytes under its entry name unless icons are skipped. The index is then parsed into a
 * DownloadInfoSet, and each entry's icon is looked up by name among the kept bytes.
 */
package com.torsaza.framework.os.android.net.download.content;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a recommended-downloads package: a zip holding "index.json" (an array of
 * {name, desc, url, pkg, size, icon}) and the icon images it names.
 */
public final class DownloadInfoPackage {

    private static final String INDEX = "index.json";

    private DownloadInfoPackage() {
    }

    /**
     * The entries of the package read from in; skipIcon leaves the icons out. Returns null when the
     * package has no index.
     */
    public static DownloadInfoSet unzip(int version, InputStream in, boolean skipIcon) throws IOException {
        String index = null;
        Map<String, byte[]> icons = new HashMap<String, byte[]>();
        // Closing the zip stream in finally also closes the stream passed in, on success and on
        // failure.
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            // Icons may come before or after index.json, so all of them are kept until the whole
            // zip has been read.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (INDEX.equals(name)) {
                    // A second index.json replaces the first; a repeated icon name keeps the last
                    // bytes.
                    index = new String(readAll(zip), "UTF-8");
                } else if (!skipIcon) {
                    icons.put(name, readAll(zip));
                }
            }
        } finally {
            zip.close();
        }
        // With no index, the icons read are dropped and the caller gets null, not an empty set.
        if (index == null) {
            return null;
        }
        DownloadInfoSet set = new DownloadInfoSet(version);
        try {
            JSONArray ary = new JSONArray(index);
            for (int i = 0; i < ary.length(); i++) {
                // Array items that are not objects are skipped.
                JSONObject o = ary.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                DownloadInfoSet.DownloadInfo info = new DownloadInfoSet.DownloadInfo();
                // A missing key gives null (size gives 0).
                info.name = o.optString("name", null);
                info.desc = o.optString("desc", null);
                info.url = o.optString("url", null);
                info.packageName = o.optString("pkg", null);
                info.size = o.optLong("size", 0);
                info.iconName = o.optString("icon", null);
                if (!skipIcon && info.iconName != null) {
                    // An icon named in the index but absent from the zip leaves icon null.
                    info.icon = icons.get(info.iconName);
                }
                set.add(info);
            }
        } catch (Exception e) {
            // JSON errors reach the caller as an IOException, so it handles one kind of failure.
            throw new IOException("bad package index", e);
        }
        return set;
    }

    /**
     * On a ZipInputStream, read returns -1 at the end of the current entry, so this reads exactly
     * one entry.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }
}
