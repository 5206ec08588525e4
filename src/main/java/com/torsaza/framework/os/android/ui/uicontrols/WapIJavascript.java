/*
 * Abstract bridge whose two annotated methods are callable from page scripts; subclasses supply
 * the network type and receive the title bar height.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.webkit.JavascriptInterface;

/**
 * Bridge that the store pages reach as window.onet: the network type and the height of the
 * store's title bar.
 */
public abstract class WapIJavascript {

    @JavascriptInterface
    public abstract String getNet();

    @JavascriptInterface
    public abstract void SetBookStoreTitleHight(int hight);
}
