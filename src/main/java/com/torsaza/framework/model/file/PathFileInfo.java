/*
 * Sorts the listed entries of a folder in place by one of three keys. Each public sort passes its
 * key to sort, which always puts folders before files and applies the key only within each group.
 * Ties on date or size fall back to the name.
 */
package com.torsaza.framework.model.file;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A folder and the entries listed from it (or a search result list), with the sort orders of
 * the file browser and the book import: folders first, then files.
 */
public class PathFileInfo {
    public File curPath;
    public List<FileInfo> files;

    public PathFileInfo(File curPath, List<FileInfo> files) {
        this.curPath = curPath;
        this.files = files;
    }

    /** Full path of an entry of this folder. */
    public String getAbsolutePath(String name) {
        // With no folder, the name is returned as it is.
        if (curPath == null) {
            return name;
        }
        return new File(curPath, name).getAbsolutePath();
    }

    public void sortByName() {
        sort(new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return compareNames(a, b);
            }
        });
    }

    /** By modification time, newest first when newestFirst. */
    public void sortByDate(final boolean newestFirst) {
        sort(new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                // An entry with no file counts as time 0, so it sorts as the oldest.
                long ta = a.file != null ? a.file.lastModified() : 0;
                long tb = b.file != null ? b.file.lastModified() : 0;
                int r = ta < tb ? -1 : (ta > tb ? 1 : 0);
                return r != 0 ? (newestFirst ? -r : r) : compareNames(a, b);
            }
        });
    }

    /** By file size, largest first when largestFirst. */
    public void sortByLength(final boolean largestFirst) {
        sort(new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                // Folders and entries with no file count as size 0. Folders are compared only with
                // folders, so this orders them by name.
                long la = a.file != null && a.isFile ? a.file.length() : 0;
                long lb = b.file != null && b.isFile ? b.file.length() : 0;
                int r = la < lb ? -1 : (la > lb ? 1 : 0);
                return r != 0 ? (largestFirst ? -r : r) : compareNames(a, b);
            }
        });
    }

    private void sort(final Comparator<FileInfo> order) {
        if (files == null) {
            return;
        }
        // Locks the list itself; other code that changes files must lock the same object to keep
        // it from running alongside the sort.
        synchronized (files) {
            Collections.sort(files, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo a, FileInfo b) {
                    if (a.isFile != b.isFile) {
                        // Entries with isFile false come first, so a folder compared with a file
                        // gives -1.
                        return a.isFile ? 1 : -1;
                    }
                    return order.compare(a, b);
                }
            });
        }
    }

    private static int compareNames(FileInfo a, FileInfo b) {
        // A null name sorts as the empty string, before every other name.
        String na = a.fileOrDir != null ? a.fileOrDir : "";
        String nb = b.fileOrDir != null ? b.fileOrDir : "";
        return na.compareToIgnoreCase(nb);
    }
}
