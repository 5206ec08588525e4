/*
 * Returns touch events to its children, refusing both interception and its own handling, whenever
 * the page at the scroll position is one of the book store's two web pages. Otherwise
 * BaseViewPager's drag handling runs. With no book store set, it always behaves as BaseViewPager.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.os.android.ui.page.BookStorePage;

/**
 * Pager of the home screen and the chapter screen. While the current page is one of the book
 * store's web pages, horizontal drags stay with the web page (its banners and tabs scroll
 * sideways); pages are then changed with the tab bar.
 */
public class ViewPager extends BaseViewPager {

    private BookStorePage bookStore;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookStore(BookStorePage bookStore) {
        this.bookStore = bookStore;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isOnStorePage()) {
            // Returning false leaves the gesture with the web page's own horizontal scrolling.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isOnStorePage()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnStorePage() {
        if (bookStore == null) {
            return false;
        }
        return isCurrentPage(bookStore.getWapPage(0)) || isCurrentPage(bookStore.getWapPage(1));
    }

    /** A settled pager shows the page whose left edge is at the scroll position. */
    private boolean isCurrentPage(View page) {
        // A page that is not a child of this pager never counts, whatever its position.
        return page != null && page.getParent() == this && page.getLeft() - getPaddingLeft() == getScrollX();
    }
}
