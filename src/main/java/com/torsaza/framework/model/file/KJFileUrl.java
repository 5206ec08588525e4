/*
 * Splits and joins the "container:entry" form of a book location, and turns its file part into a
 * local path. parse skips a leading scheme before it looks for the separator, and makePath is its
 * reverse. The getRealFilePath methods strip file-url prefixes so the file can be opened.
 */
package com.torsaza.framework.model.file;

/**
 * A book location: the file on disk and, for container formats (CHM, EPUB, KOT chapters, picture
 * folders), the path of an entry inside it. The text form is "filePath:innerFilePath", e.g.
 * "/sdcard/a.epub:OEBPS/ch1.html" or "/cache/u1/book.kot:4"; a plain file has no ':' part. A
 * leading URI scheme such as "file:/" is not taken for the separator.
 */
public class KJFileUrl {
    public static final char SEPARATOR = ':';

    public String filePath;
    public String innerFilePath;

    public KJFileUrl(String filePath, String innerFilePath) {
        this.filePath = filePath;
        this.innerFilePath = innerFilePath;
    }

    /** Splits a path; null for a null or empty path. */
    public static KJFileUrl parse(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        // Only the first ':' after the scheme splits the path, so an inner path may itself contain
        // ':'.
        int pos = separatorPos(path);
        if (pos < 0) {
            return new KJFileUrl(path, null);
        }
        String inner = path.substring(pos + 1);
        // "a.epub:" gives an inner path of null, the same as "a.epub".
        return new KJFileUrl(path.substring(0, pos), inner.length() == 0 ? null : inner);
    }

    /** "file:innerFile", or just the file when there is no inner part. */
    public static String makePath(String file, String innerFile) {
        // makePath("a.epub", null) and makePath("a.epub", "") both give "a.epub".
        if (innerFile == null || innerFile.length() == 0) {
            return file;
        }
        return file + SEPARATOR + innerFile;
    }

    public static boolean isCompositePath(String path) {
        return path != null && separatorPos(path) >= 0;
    }

    /**
     * Returns the length of a leading scheme including its colon, or 0. A scheme needs at least
     * two letters followed by ":/". For "file:/sdcard/a.epub:x" the letters end at 4, then ':' and
     * '/' follow, so 5 is returned and the separator search starts after the scheme. A one-letter
     * prefix such as "C:/" is not a scheme.
     */
    private static int schemeLength(String path) {
        int i = 0;
        int n = path.length();
        while (i < n && Character.isLetter(path.charAt(i))) {
            ++i;
        }
        if (i > 1 && i + 1 < n && path.charAt(i) == ':' && path.charAt(i + 1) == '/') {
            return i + 1;
        }
        return 0;
    }

    private static int separatorPos(String path) {
        return path.indexOf(SEPARATOR, schemeLength(path));
    }

    public boolean isValid() {
        return filePath != null && filePath.length() > 0;
    }

    public boolean isCompositeFile() {
        return innerFilePath != null && innerFilePath.length() > 0;
    }

    public String makeFullPath() {
        return makePath(filePath, innerFilePath);
    }

    /** The container or plain file as a local path ("file://" prefix removed). */
    public String getRealFilePath() {
        if (filePath == null) {
            return null;
        }
        if (filePath.startsWith("file://")) {
            return filePath.substring(7);
        }
        if (filePath.startsWith("file:/")) {
            return filePath.substring(5);
        }
        return filePath;
    }

    /**
     * The file that exists on disk: like getRealFilePath, and the text view of an EPUB
     * ("x.epub2") maps back to "x.epub".
     */
    public String getRealFilePath2() {
        String path = getRealFilePath();
        if (path != null && path.toUpperCase().endsWith(".EPUB2")) {
            // Drops only the final '2', so "/b/x.epub2" becomes "/b/x.epub".
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public String toString() {
        return makeFullPath();
    }
}
