/*
 * Keeps one process-wide copy of the logged-in user's daily sign-in state and talks to the book
 * service through ApplicationInfo.nbsApi. loadSignInfo and submitSign store the returned SignInfo,
 * record which user signed on which local day, and post "refreshSignData" on the default EventBus
 * so the shelf redraws. openSignCenter opens the store page and marks the data stale, and the next
 * getSignInfo call reloads it while still returning the old copy. loadSignInfo must have run once
 * for that reload, since it keeps the context getSignInfo reuses.
 */
package com.torsaza.framework.sign;

import android.app.Activity;
import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.NewComerTask;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import org.simple.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily sign-in of the logged-in user: keeps the user's sign-in state from the book service (the
 * seven-day calendar of the shelf), signs in, opens the sign-in centre page, and reads the state of
 * the newcomer task.
 */
public class SignManager {

    /**
     * SignInfo.issn: today not signed yet / signed.
     */
    public static final int ISSN_NOT_SIGNED = 1;
    /**
     * submitSign forces this value onto the reply it stores.
     */
    public static final int ISSN_SIGNED = 2;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SignManager instance;

    /**
     * set when the sign-in data changed on the server (e.g. a bought membership), so it is loaded
     * again.
     */
    public boolean isNeedReloadSignPage = false;

    /**
     * Last state from the server; null until a load or sign-in succeeds.
     */
    private SignInfo signInfo;
    /**
     * Set by loadSignInfo and reused by getSignInfo for background reloads.
     */
    private Context appContext;
    /**
     * Set by openSignCenter when the page opens; cleared only through setSignPage.
     */
    private boolean signPage = false;
    /**
     * signedUser and signedDay together make up the local record that isSigned checks.
     */
    private String signedUser;
    private String signedDay;

    private SignManager() {
    }

    /**
     * synchronized so two threads cannot each create an instance.
     */
    public static synchronized SignManager getInstance() {
        if (instance == null) {
            instance = new SignManager();
        }
        return instance;
    }

    /**
     * @return the last sign-in state loaded for the user, or null; when it is out of date it is
     * loaded again in the background
     */
    public SignInfo getSignInfo() {
        // The reload is asynchronous: this call still returns the previous signInfo, possibly
        // null, and the new one arrives later with the event.
        if (isNeedReloadSignPage && appContext != null) {
            loadSignInfo(appContext);
        }
        return signInfo;
    }

    /**
     * @return true when the sign-in centre page is what is being closed
     */
    public boolean getSignPage() {
        return signPage;
    }

    public void setSignPage(boolean isSignPage) {
        this.signPage = isSignPage;
    }

    /**
     * @return true when the current user has signed in today
     */
    public boolean isSigned() {
        String user = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        // Needs both today's local date and the same user name, so a user switch or midnight turns
        // it false without a server call.
        return signedDay != null && signedDay.equals(today()) && user != null && user.equals(signedUser);
    }

    private void markSigned() {
        // With no nbsApi the recorded user is null, and isSigned then stays false.
        signedUser = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        signedDay = today();
    }

    private static String today() {
        // The local calendar day as "yyyy-MM-dd"; comparing these texts compares days.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static void notifySignData() {
        // Subscribers must listen on the tag "refreshSignData"; the payload int is always 1.
        EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "refreshSignData");
    }

    /**
     * loads the user's sign-in state and tells the shelf ("refreshSignData").
     */
    public void loadSignInfo(Context ctx) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        appContext = ctx.getApplicationContext();
        // When logged out, the context is still kept but the stored state stays as it was and no
        // event is sent.
        if (ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isLogin()) {
            return;
        }
        // Cleared before the request, so a failed load is not retried until the flag is set again.
        isNeedReloadSignPage = false;
        ApplicationInfo.nbsApi.getUserSign(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof SignInfo) {
                    signInfo = (SignInfo) result;
                    if (signInfo.getIssn() == ISSN_SIGNED) {
                        markSigned();
                    }
                    // The event is posted only for a SignInfo reply; other results and failures
                    // are ignored.
                    notifySignData();
                }
            }

            @Override
            public void onFailed(NBSError err) {
            }
        }, null);
    }

    /**
     * signs the user in for today; callback gets the new SignInfo, or something else when the
     * user had signed in already.
     */
    public void submitSign(final Context ctx, final NBSApiCallback callback) {
        // When offline the user is prompted and the callback is never called.
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
            return;
        }
        if (!ApplicationInfo.logined(ctx)) {
            // When not logged in the callback is not called either.
            return;
        }
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.subbmitUserSign(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof SignInfo) {
                    SignInfo info = (SignInfo) result;
                    // The reply's issn is forced to signed so later getIssn checks agree with
                    // markSigned.
                    info.setIssn(ISSN_SIGNED);
                    signInfo = info;
                    markSigned();
                    notifySignData();
                }
                // The callback gets every result, SignInfo or not.
                if (callback != null) {
                    callback.onFinished(result);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        }, wait);
    }

    /**
     * opens the sign-in centre page of the store.
     */
    public void openSignCenter(Context ctx) {
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
            return;
        }
        // Needs an Activity context; otherwise nothing happens and no prompt is shown.
        if (!ApplicationInfo.logined(ctx) || !(ctx instanceof Activity)) {
            return;
        }
        String url = ApplicationInfo.nbsApi.getSignUrl(ctx);
        // The flags change only when the page actually opened, and the reload flag makes the next
        // getSignInfo refresh the data.
        if (OnlineBookStoreActivity.open(ctx, url, null, null, R.string.recent_page_book_store)) {
            signPage = true;
            isNeedReloadSignPage = true;
        }
    }

    /**
     * reads the state of the user's newcomer task; callback gets it as an Integer (2: the newcomer
     * membership offer is open), or fails.
     */
    public void getNewComerTaskState(Context ctx, final NBSApiCallback callback) {
        if (ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isLogin()) {
            if (callback != null) {
                // The error passed is null, so callbacks must accept a null NBSError.
                callback.onFailed(null);
            }
            return;
        }
        ApplicationInfo.nbsApi.getUserTask(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (callback == null) {
                    return;
                }
                if (result instanceof NewComerTask) {
                    // The task state is boxed as an Integer for the generic onFinished.
                    callback.onFinished(Integer.valueOf(((NewComerTask) result).getState()));
                } else {
                    // Any other reply type is reported as a failure with a null error.
                    callback.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        }, null);
    }
}
