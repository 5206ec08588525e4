/*
 * attach makes a JSCatch and gives it a WapListener whose calls become reloads, back steps or
 * script calls into the page. It then registers the bridge as "tkr" on the WapView's WebView and
 * sets the user agent. It has to run before the page loads so the page's script can find "tkr".
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;

import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WapListener;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;

/**
 * Puts the store's script bridge ("tkr", a JSCatch) into a WapView showing store pages, the way
 * OnlineBookStoreActivity does, so the pages' recharge, sign-in and dialog calls work there too.
 */
public final class StoreJsBridge {

    /**
     * Only used through the static attach.
     */
    private StoreJsBridge() {
    }

    /**
     * @param closeWap run when the page asks to be closed; null goes back one page instead
     * @return the bridge put into the page
     */
    public static JSCatch attach(Activity act, final WapView wap, final Runnable closeWap) {
        JSCatch jsCatch = new JSCatch(act);
        jsCatch.setWapListener(new WapListener() {
            @Override
            public void refreshWap() {
                wap.getWebView().reload();
            }

            @Override
            public void closeWap() {
                // With no runnable and no history to go back to, the close call does nothing.
                if (closeWap != null) {
                    closeWap.run();
                } else if (wap.getWebView().canGoBack()) {
                    wap.getWebView().goBack();
                }
            }

            @Override
            public void closeBind(int suc) {
                // Each answer is handed to the page by calling a named script function; suc and id
                // go in as plain numbers, and onDlg calls whatever function name it is given.
                wap.getWebView().loadUrl("javascript:CloseBind(" + suc + ")");
            }

            @Override
            public void wapInput(String input) {
                wap.getWebView().loadUrl("javascript:Direct(" + input + ")");
            }

            @Override
            public void onDlg(String method, int id) {
                wap.getWebView().loadUrl("javascript:" + method + "(" + id + ")");
            }

            @Override
            public void setVip(boolean isVip) {
                wap.getWebView().loadUrl("javascript:VipInfo(" + (isVip ? 1 : 0) + ")");
            }
        });
        wap.getWebView().addJavascriptInterface(jsCatch, "tkr");
        wap.setUserAgent("com.torsaza.framework");
        return jsCatch;
    }
}
