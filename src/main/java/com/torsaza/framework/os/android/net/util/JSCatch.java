/*
 * Connects the store's web pages to the app: each script call copies its arguments into final
 * locals, wraps the action in a Runnable and posts it to a main-looper Handler, so the real work
 * always runs later on the UI thread in the order the calls arrived. Nearly every action is passed
 * unchanged to the one ChargeCenter the bridge owns; only OpenUrl and OnAppPay start activities
 * themselves. The two double-tap guards are static and synchronized on the class, so every bridge
 * and every screen that calls them shares one timestamp per guard.
 */
package com.torsaza.framework.os.android.net.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import com.torsaza.framework.model.file.format.online.IOnlineViewerCallback;
import com.torsaza.framework.model.file.format.online.OnlineBookPageManager;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.WebPayActivity;

/**
 * The store pages' script bridge, added to their web view as "tkr". Each action the pages call
 * is handed to a ChargeCenter on the UI thread (script calls arrive on the web view's bridge
 * thread); ChargeCenter's actions are final, so the bridge wraps one instead of extending it.
 * It also carries the app-wide guard against double taps (isJustClick).
 */
public class JSCatch {

    /** Taps closer together than this count as one. */
    private static final long CLICK_INTERVAL = 500;
    /** Same for the reader's next/previous chapter buttons. */
    private static final long NEXT_CLICK_INTERVAL = 800;

    /** Starts one interval back, so the first tap counts whatever the clock reads. */
    private static long lastClickTime = -CLICK_INTERVAL;
    /**
     * Starts at zero; it is updated only when a chapter-button tap counts.
     */
    private static long lastNextClickTime;

    /**
     * Used to start activities and handed to the ChargeCenter.
     */
    protected final Context mContext;
    private final ChargeCenter center;
    /**
     * Bound to the main looper, so posted actions run on the UI thread whichever thread built the
     * bridge.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setTitleChangetCallback is called; OpenUrl's runnable reads the field when it
     * runs, not when the script call arrives.
     */
    private IOnlineViewerCallback titleCallback;

    public JSCatch(Context context) {
        mContext = context;
        // Each bridge owns its own ChargeCenter, which also holds the WapListener set through this
        // bridge.
        center = new ChargeCenter(context);
    }

    public JSCatch(Activity activity) {
        // The cast picks the Context constructor; without it the call would resolve to this same
        // constructor.
        this((Context) activity);
    }

    /** True when called again within CLICK_INTERVAL of the previous call (a double tap). */
    public static synchronized boolean isJustClick() {
        // elapsedRealtime counts from boot and does not move when the wall clock is changed.
        long now = SystemClock.elapsedRealtime();
        // A clock behind the last tap (restarted) makes no double tap.
        boolean just = now >= lastClickTime && now - lastClickTime < CLICK_INTERVAL;
        // Only a tap that counts moves the mark, so rapid tapping cannot stretch the window: with
        // taps at 1000, 1200, 1400 and 1600 ms, the first and the last count (1600 - 1000 = 600 ≥
        // 500) and the middle two are double taps.
        if (!just) {
            lastClickTime = now;
        }
        return just;
    }

    /** Like isJustClick, for the next/previous chapter buttons. */
    public static synchronized boolean isNextJustClick() {
        long now = SystemClock.elapsedRealtime();
        // For example, taps at 5000 and 5700 ms give 700 < 800, so the second one is a double tap
        // and the mark stays at 5000.
        boolean just = now - lastNextClickTime < NEXT_CLICK_INTERVAL;
        if (!just) {
            lastNextClickTime = now;
        }
        return just;
    }

    public void setWapListener(WapListener listener) {
        // The listener is stored in the ChargeCenter, which is where the actions run.
        center.setWapListener(listener);
    }

    /** Told which kind of page (book detail or other) the store shows. */
    public void setTitleChangetCallback(IOnlineViewerCallback callback) {
        this.titleCallback = callback;
    }

    private void post(Runnable r) {
        // Returns at once, so every bridge method returns to the script before its action runs and
        // gives the page no result.
        handler.post(r);
    }

    /** Opens url as a new store page. */
    @JavascriptInterface
    public void OpenUrl(final String url) {
        // One runnable opens the store page and then points the page manager at the same url, so
        // both steps run together and in this order.
        post(new Runnable() {
            public void run() {
                OnlineBookStoreActivity.open(mContext, url, null, null, 0);
                OnlineBookPageManager.getInstance().initUrl(mContext, url, titleCallback, false, true, 0);
            }
        });
    }

    /** Pays on the web: type "1" in the browser, "2" in the app's pay page. */
    @JavascriptInterface
    public void OnAppPay(final String type, final String url) {
        post(new Runnable() {
            public void run() {
                // The constant comes first, so a null type does not throw; any type other than "1"
                // or "2" does nothing.
                if ("1".equals(type)) {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(it);
                } else if ("2".equals(type)) {
                    Intent intent = new Intent(mContext, WebPayActivity.class);
                    // The type extra is always "2" here, because only that branch reaches this
                    // line.
                    intent.putExtra("type", type);
                    intent.putExtra("url", url);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Like every method below, this one can be called from script only because of this annotation,
     * which Android requires from API level 17. The JSON string is passed on unparsed.
     */
    @JavascriptInterface
    public void OnlineRead(final String json) {
        post(new Runnable() {
            public void run() {
                center.OnlineRead(json);
            }
        });
    }

    @JavascriptInterface
    public void VolumeRead(final String json) {
        post(new Runnable() {
            public void run() {
                center.VolumeRead(json);
            }
        });
    }

    @JavascriptInterface
    public void WholeRead(final String json) {
        post(new Runnable() {
            public void run() {
                center.WholeRead(json);
            }
        });
    }

    @JavascriptInterface
    public void CollectBook(final String json) {
        post(new Runnable() {
            public void run() {
                center.CollectBook(json);
            }
        });
    }

    /**
     * The two ids and the name go to the ChargeCenter in the same order; FastSubmitPomotion and
     * SubmitVip do the same.
     */
    @JavascriptInterface
    public void SubmitPomotion(final int atid, final int pmid, final String name) {
        post(new Runnable() {
            public void run() {
                center.SubmitPomotion(atid, pmid, name);
            }
        });
    }

    @JavascriptInterface
    public void FastSubmitPomotion(final int atid, final int pmid, final String name) {
        post(new Runnable() {
            public void run() {
                center.FastSubmitPomotion(atid, pmid, name);
            }
        });
    }

    @JavascriptInterface
    public void SubmitVip(final int atid, final int pmid, final String name) {
        post(new Runnable() {
            public void run() {
                center.SubmitVip(atid, pmid, name);
            }
        });
    }

    @JavascriptInterface
    public void SubmitTrade() {
        post(new Runnable() {
            public void run() {
                center.SubmitTrade();
            }
        });
    }

    /** Pays the order the recharge page hands over (JSON, see PayInfo.fromJSON). */
    @JavascriptInterface
    public void pay(final String json) {
        post(new Runnable() {
            public void run() {
                // The JSON is parsed inside the runnable, so the parsing happens on the UI thread
                // and not on the bridge thread.
                center.jsCatchRecharge(PayInfo.fromJSON(json));
            }
        });
    }

    @JavascriptInterface
    public void fastPayNotify(final String json) {
        post(new Runnable() {
            public void run() {
                center.fastPayNotify(json);
            }
        });
    }

    @JavascriptInterface
    public void payClose() {
        post(new Runnable() {
            public void run() {
                center.payClose();
            }
        });
    }

    @JavascriptInterface
    public void inputMoney() {
        post(new Runnable() {
            public void run() {
                center.inputMoney();
            }
        });
    }

    @JavascriptInterface
    public void UserLoginOut() {
        post(new Runnable() {
            public void run() {
                center.UserLoginOut();
            }
        });
    }

    @JavascriptInterface
    public void UserLogin() {
        post(new Runnable() {
            public void run() {
                center.UserLogin();
            }
        });
    }

    @JavascriptInterface
    public void ChangePassword() {
        post(new Runnable() {
            public void run() {
                center.ChangePassword();
            }
        });
    }

    @JavascriptInterface
    public void ShowMessage(final String message) {
        post(new Runnable() {
            public void run() {
                center.ShowMessage(message);
            }
        });
    }

    @JavascriptInterface
    public void UserSign() {
        post(new Runnable() {
            public void run() {
                center.UserSign();
            }
        });
    }

    @JavascriptInterface
    public void OpenNetSeting() {
        post(new Runnable() {
            public void run() {
                center.OpenNetSeting();
            }
        });
    }

    @JavascriptInterface
    public void showDlg(final String method, final String mesg) {
        post(new Runnable() {
            public void run() {
                center.showDlg(method, mesg);
            }
        });
    }

    @JavascriptInterface
    public void BatchChapterDownload(final String json) {
        post(new Runnable() {
            public void run() {
                center.BatchChapterDownload(json);
            }
        });
    }

    @JavascriptInterface
    public void BacthChapterFree(final String json) {
        post(new Runnable() {
            public void run() {
                center.BacthChapterFree(json);
            }
        });
    }

    @JavascriptInterface
    public void refreshUserInfo() {
        post(new Runnable() {
            public void run() {
                center.refreshUserInfo();
            }
        });
    }

    /**
     * All four strings are passed through unchanged, in the same order.
     */
    @JavascriptInterface
    public void immediatelyRead(final String bid, final String cv, final String coid, final String rwy) {
        post(new Runnable() {
            public void run() {
                center.immediatelyRead(bid, cv, coid, rwy);
            }
        });
    }

    @JavascriptInterface
    public void notifySignOk() {
        post(new Runnable() {
            public void run() {
                center.notifySignOk();
            }
        });
    }

    @JavascriptInterface
    public void Close() {
        post(new Runnable() {
            public void run() {
                center.Close();
            }
        });
    }

    @JavascriptInterface
    public void focusWeiXin() {
        post(new Runnable() {
            public void run() {
                center.focusWeiXin();
            }
        });
    }

    @JavascriptInterface
    public void perfectComment(final String id) {
        post(new Runnable() {
            public void run() {
                center.perfectComment(id);
            }
        });
    }

    @JavascriptInterface
    public void openBookVolume(final String json) {
        post(new Runnable() {
            public void run() {
                center.openBookVolume(json);
            }
        });
    }

    @JavascriptInterface
    public void wholeNetSearch(final String json) {
        post(new Runnable() {
            public void run() {
                center.wholeNetSearch(json);
            }
        });
    }

    @JavascriptInterface
    public void OpenNativalVolume(final String json) {
        post(new Runnable() {
            public void run() {
                center.OpenNativalVolume(json);
            }
        });
    }

    @JavascriptInterface
    public void applyMember() {
        post(new Runnable() {
            public void run() {
                center.applyMember();
            }
        });
    }

    @JavascriptInterface
    public void goToOneShareDetail(final String siteid, final String title) {
        post(new Runnable() {
            public void run() {
                center.goToOneShareDetail(siteid, title);
            }
        });
    }

    @JavascriptInterface
    public void goToOneShareScoreDetail() {
        post(new Runnable() {
            public void run() {
                center.goToOneShareScoreDetail();
            }
        });
    }

    /**
     * The flag from the page is passed through as it is.
     */
    @JavascriptInterface
    public void returnToHome(final boolean toShelf) {
        post(new Runnable() {
            public void run() {
                center.returnToHome(toShelf);
            }
        });
    }
}
