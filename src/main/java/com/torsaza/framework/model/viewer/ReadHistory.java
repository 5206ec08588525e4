/*
 * Holds BookUrl entries in a list whose end is the most recent. add(url, true) moves a book to the
 * end and returns every entry it evicted, while add(url) appends without checks. Index lookups
 * return null for an index out of range instead of throwing.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.KJFileUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * The read history (the shelf's books): entries in the order they were read, the most recent
 * last, at most MAX_RECORDS of them.
 */
public class ReadHistory {
    public static final int MAX_RECORDS = 300;

    public List<BookUrl> records = new ArrayList<BookUrl>();

    /** Appends url as it comes (stored entries are loaded oldest first). */
    public void add(BookUrl url) {
        // No duplicate check and no limit here, so adding more than MAX_RECORDS entries keeps them
        // all until the next two-argument add trims the list.
        if (url != null) {
            records.add(url);
        }
    }

    /**
     * Appends url as the most recent entry. With removeSame the entries for the same book file are
     * taken out first (the book handed in as a file and the chapter of it the reader shows, e.g.
     * "a.epub" and "a.epub:OEBPS/ch1.html", are one book); the entries taken out and the oldest
     * ones pushed past MAX_RECORDS are returned so that their stored rows can be deleted.
     */
    public List<BookUrl> add(BookUrl url, boolean removeSame) {
        List<BookUrl> removed = new ArrayList<BookUrl>();
        if (url == null) {
            return removed;
        }
        if (removeSame) {
            KJFileUrl book = KJFileUrl.parse(url.url);
            // Walks backwards so that removing at i does not shift entries not yet visited.
            for (int i = records.size() - 1; i >= 0; i--) {
                BookUrl cur = records.get(i);
                KJFileUrl curBook = KJFileUrl.parse(cur.url);
                // An entry is removed when it is the same object, when isSameUrl matches, or when
                // both parse to the same outer file ignoring case. Adding "a.epub:OEBPS/ch2.html"
                // removes "a.epub" and "a.epub:OEBPS/ch1.html".
                if (cur == url || url.isSameUrl(cur)
                        || (book != null && curBook != null && book.filePath.equalsIgnoreCase(curBook.filePath))) {
                    removed.add(records.remove(i));
                }
            }
        }
        records.add(url);
        // Trimming runs after the append, so once the list passes 300 entries each new book pushes
        // out records.get(0), the oldest, and that entry is returned with the others.
        while (records.size() > MAX_RECORDS) {
            removed.add(records.remove(0));
        }
        return removed;
    }

    /** The stored entry for the same path as url, or null. */
    public BookUrl find(BookUrl url) {
        if (url != null) {
            for (BookUrl cur : records) {
                // The first match in list order is returned, which is the oldest entry matching
                // url.
                if (url.isSameUrl(cur)) {
                    return cur;
                }
            }
        }
        return null;
    }

    public BookUrl get(int index) {
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    public BookUrl remove(int index) {
        return index >= 0 && index < records.size() ? records.remove(index) : null;
    }

    /** The most recently read entry, or null when the history is empty. */
    public BookUrl getRecent() {
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    public int size() {
        return records.size();
    }

    public void clear() {
        records.clear();
    }
}
