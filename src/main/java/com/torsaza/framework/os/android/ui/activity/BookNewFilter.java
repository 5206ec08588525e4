/*
 * FileFilter for a folder scan that accepts book files by extension, minimum size and a name key.
 * Along the way it collects visible subfolders into dir and always rejects folders themselves. dir
 * keeps growing across calls until setFilter or init replaces it.
 */
package com.torsaza.framework.os.android.ui.activity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File filter of the book scan in ImportBook2Activity. It accepts book files by format, minimum
 * size and a name key, and collects the visible subfolders it meets into dir, so the scan can go
 * on into them.
 */
public class BookNewFilter implements FileFilter {

    /**
     * formats by filter index; index -1 accepts all of them.
     */
    private static final String[] FORMATS = {
            "txt", "umd", "chm", "epub", "keb", "rar", "cbz", "pdf", "html", "htm", "zip"
    };

    /**
     * minimum sizes by filter index (files smaller are skipped); index -1 has no minimum.
     */
    private static final long[] MIN_SIZES = {
            1024, 2 * 1024, 5 * 1024, 10 * 1024, 20 * 1024, 50 * 1024, 100 * 1024
    };

    /**
     * visible subfolders seen since the last init().
     */
    public ArrayList<File> dir = new ArrayList<File>();

    /**
     * -1 means any entry of FORMATS.
     */
    private int formatIndex = -1;
    /**
     * Trimmed and lowercased; null means there is no name condition.
     */
    private String key;
    /**
     * In bytes; 0 lets every file through the size test.
     */
    private long minSize = 0;

    /**
     * @param fmtIdx  index into the formats, or -1 for every format
     * @param key     text the file name must contain, or empty
     * @param sizeIdx index into the minimum sizes, or -1 for none
     */
    public void setFilter(int fmtIdx, String key, int sizeIdx) {
        // Out-of-range indexes fall back to no restriction. For example, fmtIdx 3 keeps "epub"
        // only, and fmtIdx 20 allows every format.
        this.formatIndex = (fmtIdx >= 0 && fmtIdx < FORMATS.length) ? fmtIdx : -1;
        this.key = (key == null || key.trim().length() == 0) ? null : key.trim().toLowerCase(Locale.getDefault());
        // sizeIdx 2 gives 5120 bytes; -1, or 7 and above, give 0.
        this.minSize = (sizeIdx >= 0 && sizeIdx < MIN_SIZES.length) ? MIN_SIZES[sizeIdx] : 0;
        // Changing the filter also starts a new folder list.
        init();
    }

    /**
     * starts a new folder list; a list taken before stays as it was.
     */
    public void init() {
        dir = new ArrayList<File>();
    }

    @Override
    public boolean accept(File file) {
        // Folders are never accepted as files. Visible ones are only remembered so the caller can
        // scan them next.
        if (file.isDirectory()) {
            if (!file.isHidden()) {
                dir.add(file);
            }
            return false;
        }
        // Size is tested before the name, so small files are rejected without any string work.
        if (file.length() < minSize) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.getDefault());
        // A name without any dot has no extension and is rejected.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        // The key is matched against the name without its extension: "MyBook.txt" with key "book"
        // passes, but "notes.book" does not.
        if (key != null && name.substring(0, dot).indexOf(key) < 0) {
            return false;
        }
        // Only the text after the last dot counts, so "a.tar.zip" has the extension "zip".
        String ext = name.substring(dot + 1);
        if (formatIndex >= 0) {
            return FORMATS[formatIndex].equals(ext);
        }
        // With no format chosen, any extension in FORMATS passes.
        for (String f : FORMATS) {
            if (f.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
