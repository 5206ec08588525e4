/*
 * Folder-listing entry plus static helpers for '/'-separated paths. The static helpers work on the
 * text alone without touching the disk, and most return null for a null path.
 */
package com.torsaza.framework.model.file;

import java.io.File;
import java.util.Locale;

/**
 * One entry of a folder listing (file browser, book import) plus the static path helpers used
 * throughout the reader ("/dir/name.ext" style paths, '#' marks an anchor inside a page).
 */
public class FileInfo {
    public File file;
    public String fileOrDir; // 文件或目录名
    public boolean isFile;
    public boolean isChecked;

    /**
     * f must be non-null; the name and isFile are read once here and are not refreshed if the file
     * changes later.
     */
    public FileInfo(File f) {
        file = f;
        fileOrDir = f.getName();
        isFile = f.isFile();
    }

    /** File size as "123B", "4.5K", "1.2M" or "1.1G"; directories give "". */
    public String formatFileLength() {
        if (file == null || !isFile) {
            return "";
        }
        return formatLength(file.length());
    }

    /**
     * Units are 1024-based with one decimal, and Locale.US keeps '.' as the decimal mark. Example:
     * 1536 gives "1.5K", and 1023 gives "1023B".
     */
    private static String formatLength(long len) {
        if (len < 1024) {
            return len + "B";
        } else if (len < 1024L * 1024) {
            return String.format(Locale.US, "%.1fK", len / 1024f);
        } else if (len < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", len / (1024f * 1024));
        }
        return String.format(Locale.US, "%.1fG", len / (1024f * 1024 * 1024));
    }

    /** Name after the last '/' ("/a/b.txt" gives "b.txt"). */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        // Trailing slashes are cut first, so "/a/dir/" gives "dir"; a lone "/" is kept and gives
        // "".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int pos = p.lastIndexOf('/');
        return pos >= 0 ? p.substring(pos + 1) : p;
    }

    /** Extension of the name without the dot ("b.txt" gives "txt"), or null when there is none. */
    public static String getFileExeName(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int pos = name.lastIndexOf('.');
        // A trailing dot yields null; a leading dot still counts, so ".cfg" gives "cfg".
        if (pos < 0 || pos == name.length() - 1) {
            return null;
        }
        return name.substring(pos + 1);
    }

    /** Folder part of a path without the trailing '/' ("/a/b.txt" gives "/a"; "/b.txt" gives "/"). */
    public static String getFilePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int pos = p.lastIndexOf('/');
        // A bare name without any '/' has no folder part and gives "".
        if (pos < 0) {
            return "";
        }
        return pos == 0 ? "/" : p.substring(0, pos);
    }

    /** Joins a folder and a name with exactly one '/' between them. */
    public static String convertPath(String dir, String name) {
        if (dir == null || dir.length() == 0) {
            return name;
        }
        if (name == null || name.length() == 0) {
            return dir;
        }
        boolean dirSlash = dir.endsWith("/");
        boolean nameSlash = name.startsWith("/");
        // Example: "/a/" with "/b" and "/a" with "b" both give "/a/b".
        if (dirSlash && nameSlash) {
            return dir + name.substring(1);
        } else if (dirSlash || nameSlash) {
            return dir + name;
        }
        return dir + "/" + name;
    }

    /** Cuts the "#anchor" part off a page path ("a/b.htm#sec2" gives "a/b.htm"). */
    public static String getFilePathWithoutBookmark(String path) {
        if (path == null) {
            return null;
        }
        // Cuts at the first '#', so any later '#' characters go with it.
        int pos = path.indexOf('#');
        return pos >= 0 ? path.substring(0, pos) : path;
    }
}
