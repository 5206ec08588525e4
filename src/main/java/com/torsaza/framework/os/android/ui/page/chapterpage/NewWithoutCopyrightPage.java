/*
 * Differs from NewChapterPage only by setting mBookType to 2 in both constructors, after the
 * parent constructor has run.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Chapter list of a book without copyright (cprs 2). Only the chapters already downloaded are
 * listed (the caller passes the downloaded count), and the rows carry no free/paid marks.
 */
public class NewWithoutCopyrightPage extends NewChapterPage {

    /**
     * book type 2 tells the adapter to leave out the purchase state of the rows.
     */
    private static final int BOOK_TYPE_WITHOUT_COPYRIGHT = 2;

    public NewWithoutCopyrightPage(Context context) {
        super(context);
        // Set after super returns, so anything the parent constructor does runs with the book type
        // the parent left in place.
        mBookType = BOOK_TYPE_WITHOUT_COPYRIGHT;
    }

    public NewWithoutCopyrightPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBookType = BOOK_TYPE_WITHOUT_COPYRIGHT;
    }
}
