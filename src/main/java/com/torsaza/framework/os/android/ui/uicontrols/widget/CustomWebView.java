/*
 * Extends WebView with two pieces of state. A flag is set by goBack before it delegates, and it
 * stays true until setIsGoBack clears it. The colour last passed to setBackgroundColor is kept,
 * and restoreBackground applies it again through the parent's setter.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the store pages. It remembers whether the page now loading was reached by going
 * back, and can put back the background colour it was given after a page changed it.
 */
public class CustomWebView extends WebView {

    private boolean isGoBack;
    /**
     * Starts as white, so calling restoreBackground before any setBackgroundColor call applies
     * white.
     */
    private int backgroundColor = Color.WHITE;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void goBack() {
        // Set before delegating, so the flag is already in place for anything the back navigation
        // triggers.
        isGoBack = true;
        super.goBack();
    }

    /** Whether the current load came from goBack(); the page client clears it when done. */
    public boolean getIsGoBack() {
        return isGoBack;
    }

    public void setIsGoBack(boolean isGoBack) {
        this.isGoBack = isGoBack;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /** Applies the background colour last set on this view again. */
    public void restoreBackground() {
        super.setBackgroundColor(backgroundColor);
    }
}
