package com.torsaza.framework.os.android.ui.page;

/**
 * A page shown on the home screen (or a page host) that can show its menu and take the focus.
 */
public interface IHomeScreenPage {

    /**
     * Shows the page's own menu (MENU key).
     */
    void showMenu();

    /**
     * Called when the page becomes the visible one.
     */
    void onFocus();
}
