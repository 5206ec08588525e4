/*
 * Pairs a book id with the text that says why its chapter failed to open.
 */
package com.torsaza.framework.os.android.net.util;

/** Why an online book's chapter could not be opened; the reader shows the reason for that book. */
public class OpenFailedReason {

    public long bookId;
    public String reason;

    public OpenFailedReason(long bookId, String reason) {
        this.bookId = bookId;
        this.reason = reason;
    }
}
