/*
 * Serializable shelf or history entry. isValid means a positive row id, and isSameUrl compares
 * paths ignoring case, with a null path on either side never matching. initTime writes
 * lastReadDate through this entry's own formatter, as year-month-day and 24-hour time.
 */
package com.torsaza.framework.model.viewer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One book on the shelf or in the read history: its path (url, "file" or "file:inner"), the last
 * read position, when it was last read, and its ids in the database (id = URLS row, bookId = BOOKS
 * row) and on the book service (netBookId).
 */
public class BookUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Format of lastReadDate. */
    public final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public long id;
    public long bookId;
    public long netBookId;
    public String url;
    public String lastReadDate;
    public BookmarkWithContent lastReadBmc;

    /** Cloud shelf: id of the server record, chapter count, copyright state, and whether new
     * chapters came since the last read. */
    public long netRecodId;
    public String vct;
    public long cprs;
    public long moid;
    public boolean isUpdated;
    /** The local record is newer than the server's and is to be uploaded. */
    public boolean isNeedUpload;
    /** The shelf found the book's chapters cached for reading offline. */
    public boolean isCanOfflineRead;

    /**
     * Leaves lastReadBmc null, unlike the url constructor; code using an entry made this way must
     * allow for that.
     */
    public BookUrl() {
    }

    /** A new entry for the book at url, not read yet (the import adds it as it is). */
    public BookUrl(String url) {
        this.url = url;
        this.lastReadBmc = new BookmarkWithContent();
    }

    /** Stamps lastReadDate with the current time. */
    public void initTime() {
        lastReadDate = formatter.format(new Date());
    }

    /** True once the entry has a database row. */
    public boolean isValid() {
        return id > 0;
    }

    /** Same book path, ignoring case. */
    public boolean isSameUrl(BookUrl other) {
        // Two entries with null paths are not the same, even though both are null.
        return other != null && url != null && other.url != null && url.equalsIgnoreCase(other.url);
    }
}
