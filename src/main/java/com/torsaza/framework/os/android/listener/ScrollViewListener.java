package com.torsaza.framework.os.android.listener;

/**
 * Told how a list is scrolled: where it came to rest, and whether it moves down or up.
 */
public interface ScrollViewListener {

    /** The list stopped at its first or last row. */
    void scrollCurrentPosition(int position);

    /** The list moves towards its bottom. */
    void scrollButtomPosition();

    /** The list moves towards its top. */
    void scrollTopPosition();
}
