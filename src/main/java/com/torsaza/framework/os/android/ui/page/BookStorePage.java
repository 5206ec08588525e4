/*
 * Manages the two web views of the home screen, which getWapPage creates on first use, and decides
 * when each must be loaded. Static per-page flags record whether a page still needs loading or is
 * showing the error page. The page callbacks set these flags, and pressOnClick, loadWapPage and
 * refresh read them before calling loadPage. loadPage first starts a login when the network is up
 * and the user is not logged in. Otherwise it loads the start URL from the book service API and
 * marks the page as loading in ApplicationInfo until it finishes or fails.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.activity.StoreJsBridge;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * The two web pages of the home screen: the book store (page 0) and the user centre (page 1), each
 * a WapView loading the store pages of the book service. A page is loaded when it is first shown
 * and reloaded when the user or the account changes.
 */
public class BookStorePage {

    public static final int PAGE_STORE = 0;
    public static final int PAGE_USER = 1;

    /**
     * per page: nothing loaded yet (or to be loaded again).
     */
    public static boolean[] wapViewIsEmpty = {true, true, true, true};
    /**
     * per page: the error page is shown.
     */
    public static boolean[] wapErrorIsShow = {false, false, false, false};

    /**
     * the page last chosen: 0 store, 1 user centre.
     */
    public int curSelIndex = PAGE_STORE;

    private Activity mActivity;
    private NBSApiCallback editUserCallback;
    /**
     * Indexed by PAGE_STORE and PAGE_USER. Each view is created on first request and then kept.
     */
    private WapView[] wapViews = new WapView[2];

    /**
     * @param callback told when the user taps the user header of the user centre
     */
    public BookStorePage(Activity act, NBSApiCallback callback) {
        this.mActivity = act;
        this.editUserCallback = callback;
    }

    /**
     * @return the view of page 0 (store) or 1 (user centre), made on first use
     */
    public View getWapPage(int index) {
        // Any index other than 0 or 1 gives null rather than a view.
        if (index < 0 || index >= wapViews.length) {
            return null;
        }
        if (wapViews[index] == null) {
            wapViews[index] = createWapView(index);
        }
        return wapViews[index];
    }

    private WapView createWapView(final int index) {
        final WapView wap = new WapView(mActivity, index == PAGE_USER);
        // A new view starts out empty, so the first time this page is chosen it loads.
        wapViewIsEmpty[index] = true;
        StoreJsBridge.attach(mActivity, wap, null);
        wap.setOpenMode(WapView.OPEN_MODE_SELF, new WapView.UrlLoadingCallback() {
            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url) {
                // A page counts as having content as soon as loading starts. A later error sets it
                // back to empty.
                wapViewIsEmpty[index] = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(index, false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On failure the loading mark is cleared and the page is flagged both empty and in
                // error, so the next choice or loadWapPage tries again. The error page is then
                // shown.
                setLoading(index, false);
                wapViewIsEmpty[index] = true;
                wapErrorIsShow[index] = true;
                wap.load404Page(null);
            }
        });
        if (index == PAGE_USER) {
            // If the WapView layout has a user header, taps on it go to the callback given at
            // construction, with a null result.
            View header = wap.findViewById(R.id.userEditLayout);
            if (header != null) {
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editUserCallback != null) {
                            editUserCallback.onFinished(null);
                        }
                    }
                });
            }
        }
        return wap;
    }

    /**
     * Only index 0 maps to the store flag. Any other index, including 1, sets the user page flag.
     */
    private void setLoading(int index, boolean loading) {
        if (index == PAGE_STORE) {
            ApplicationInfo.loadingBookstore = loading;
        } else {
            ApplicationInfo.loadingUserPage = loading;
        }
    }

    private String getPageUrl(int index) {
        if (ApplicationInfo.nbsApi == null) {
            return null;
        }
        return index == PAGE_STORE ? ApplicationInfo.nbsApi.getHomeUrl(mActivity)
                : ApplicationInfo.nbsApi.getUserUrl(mActivity);
    }

    /**
     * loads page index from its start url.
     */
    private void loadPage(int index) {
        WapView wap = (WapView) getWapPage(index);
        // With the network up and no login, this only starts the login and loads nothing. Without
        // a network it carries on and ends at the network prompt, unless the URL is empty.
        if (ApplicationInfo.nbsApi != null && !ApplicationInfo.nbsApi.isLogin()
                && AndroidHardware.networkIsAvailable(mActivity)) {
            // the pages work with the session: log in first; the login loads the chosen page
            // (setLoadWap)
            ApplicationInfo.logined(mActivity);
            return;
        }
        String url = getPageUrl(index);
        // With no view or an empty URL (for example when nbsApi is null), the page and its flags
        // are left as they were.
        if (wap == null || StringUtil.isEmpty(url)) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(mActivity)) {
            ApplicationInfo.youNeedToOpenNet(mActivity);
            return;
        }
        // The loading mark is set and the error flag cleared before the load starts. The history
        // is cleared and the URL is set as home before it is opened.
        setLoading(index, true);
        wapErrorIsShow[index] = false;
        wap.ClearHistory();
        wap.setHome(url, null, null);
        wap.openWAP(url, null, null);
    }

    /**
     * the user chose page index (0 store, 1 user centre); it is loaded if it has nothing yet.
     */
    public void pressOnClick(int index) {
        if (index < 0 || index >= wapViews.length) {
            return;
        }
        // The chosen index is recorded even when no load follows, so loadWapPage and refresh act
        // on this page.
        curSelIndex = index;
        // A page that is already loaded is only shown again. A page that is empty or showing the
        // error page is loaded.
        if (wapViewIsEmpty[index] || wapErrorIsShow[index]) {
            loadPage(index);
        }
    }

    /**
     * loads the chosen page if it has nothing yet (e.g. after the login finished).
     */
    public void loadWapPage() {
        if (wapViewIsEmpty[curSelIndex] || wapErrorIsShow[curSelIndex]) {
            loadPage(curSelIndex);
        }
    }

    /**
     * loads the main store page.
     */
    public void loadmianStore() {
        loadPage(PAGE_STORE);
    }

    /**
     * the user changed: both pages start again, the chosen one at once.
     */
    public void refresh() {
        for (int i = 0; i < wapViews.length; i++) {
            // Both empty flags are reset, so the page not chosen now loads the next time it is
            // chosen. Error flags are left as they are, and they also trigger a load.
            wapViewIsEmpty[i] = true;
        }
        loadPage(curSelIndex);
    }

    /**
     * reloads the chosen page.
     *
     * @param fromStart true to go back to its start url, false to reload the page shown
     */
    public void refresh(boolean fromStart) {
        WapView wap = wapViews[curSelIndex];
        // A WebView reload keeps the page the user navigated to. A missing or empty page has
        // nothing to reload, so it loads from its start URL, and getWapPage creates the view if
        // needed.
        if (fromStart || wap == null || wapViewIsEmpty[curSelIndex]) {
            loadPage(curSelIndex);
        } else {
            wap.getWebView().reload();
        }
    }
}
