package com.torsaza.framework.os.android.net.util;

/**
 * Lets the store page's script actions (ChargeCenter / JSCatch) act on the web view showing the
 * page.
 */
public interface WapListener {

    /** Reloads the page. */
    void refreshWap();

    /** Closes the page's screen. */
    void closeWap();

    /** Tells the page how binding ended (1 success). */
    void closeBind(int suc);

    /** Hands an entered amount to the page. */
    void wapInput(String input);

    /** Calls the page's script function method with the dialog answer (1 confirm, 0 cancel). */
    void onDlg(String method, int id);

    /** Tells the page whether the user is a member. */
    void setVip(boolean isVip);
}
