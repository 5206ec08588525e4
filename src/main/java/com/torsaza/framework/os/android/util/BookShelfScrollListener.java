package com.torsaza.framework.os.android.util;

/**
 * Told when the bookshelf list or grid is scrolled to its top or bottom.
 */
public interface BookShelfScrollListener {

    void onScrollTop();

    void onScrollBottom();
}
