/*
 * Wraps the shared ApplicationInfo.nbsApi client for the account calls of one screen's Context.
 * Each public method forwards its inputs to one NBSApi request. The automatic login and the
 * register/reset flow both end in onLogined, which brings app-wide state in line with the
 * logged-in account. doRegister owns its WaitDialog and closes the calling Activity on success,
 * while the password-change and SMS-code calls hand the answer to the caller's callback. Every
 * method except doAutoLogin expects nbsApi to exist already, and doAutoLogin creates it when it
 * does not.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.app.Activity;
import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.sign.SignManager;

import org.simple.eventbus.EventBus;

/**
 * Runs the account requests of the login, register, reset-password and change-password screens
 * against the book service, and brings the app up to date after a login.
 */
public class UserLogingRegisterManager {

    /**
     * doRegister mode: reset the password of a registered phone number.
     */
    public static final int MODE_RESET_PASSWORD = 2;
    /**
     * doRegister mode: register a new account by phone number.
     */
    public static final int MODE_REGISTER = 3;

    /**
     * The screen the requests run for: it hosts the wait dialogs and toasts, and doRegister
     * finishes it when it is an Activity.
     */
    private Context mContext;

    public UserLogingRegisterManager(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * logs in with the saved account (or registers the device) for the given SDK user id.
     */
    public void doAutoLogin(String registId) {
        // The shared client is created lazily, so an automatic login can run before any other
        // account call; the other methods here dereference it without this check.
        if (ApplicationInfo.nbsApi == null) {
            ApplicationInfo.nbsApi = new NBSApi();
        }
        // Success counts as the same user (userChanged false), so local state is kept and only a
        // quiet sync runs; a failure does nothing and leaves the app as it was.
        ApplicationInfo.nbsApi.autoLogin(mContext, registId, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                onLogined(false);
            }

            @Override
            public void onFailed(NBSError err) {
            }
        });
    }

    /**
     * changes the password of the logged-in account; the server answers "1" on success.
     */
    public void doModifyPassword(String oldPwd, String newPwd, NBSApiCallback callback) {
        // The dialog is handed to changePassword rather than shown here, so the request itself
        // decides when it appears and closes.
        WaitDialog wait = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.changePassword(mContext, oldPwd, newPwd, callback, wait);
    }

    /**
     * asks the server to send an SMS code to the phone.
     *
     * @param type "1" for registering
     * @param sign the request signature
     */
    public void doGetSmsCode(String type, String phone, String sign, NBSApiCallback callback) {
        ApplicationInfo.nbsApi.getSMSCode(mContext, type, phone, sign, callback);
    }

    /**
     * registers the phone number, or sets its new password, with the SMS code; on success the
     * account is logged in and the calling screen closes.
     *
     * @param mode MODE_REGISTER or MODE_RESET_PASSWORD
     */
    public void doRegister(String phone, String pwd, String smsCode, final int mode) {
        final WaitDialog wait = new WaitDialog(mContext, true);
        // The mode only picks the dialog and toast texts: MODE_REGISTER gets the registering ones,
        // any other value the submitting and reset ones.
        wait.setMessage(mode == MODE_REGISTER ? "正在注册..." : "正在提交...");
        wait.show();
        ApplicationInfo.nbsApi.exeRegisterNew(mContext, phone, pwd, smsCode, mode, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // The dialog is hidden first on both the success and the failure path, so it
                // closes whatever the outcome.
                wait.hide();
                ToastHelper.show(mContext, mode == MODE_REGISTER ? "注册成功" : "密码已重置");
                // A register or reset counts as a user change, so the previous account's caches
                // are cleared in onLogined before the screen closes.
                onLogined(true);
                // With a Context that is not an Activity the screen stays open after success.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }

            @Override
            public void onFailed(NBSError err) {
                wait.hide();
                showErr(mContext, err);
            }
        });
    }

    /**
     * after a login: the cloud shelf, user info, sign-in data and store pages follow the new user.
     */
    private void onLogined(boolean userChanged) {
        // Only a changed user drops the previous cloud history, marks the sync as needing a
        // refresh, calls setFlash and asks for the user info and profile to reload; the automatic
        // login keeps all of these.
        if (userChanged) {
            if (ApplicationInfo.cloudHistory != null) {
                ApplicationInfo.cloudHistory.clear();
            }
            SyncUtil.getInstance().setIsNeedRefresh(true);
            SyncUtil.getInstance().setSyncReady();
            ApplicationInfo.setFlash(true, true, mContext);
            AppManager.getInstance().isNeedReloadUserInfo = true;
            // The profile is refreshed only when one is loaded already.
            if (UserProfileManageService.currentUserProfile() != null) {
                UserProfileManageService.updateProfile(mContext, true);
            }
        }
        // Sign-in data loads on both paths, after the state reset and before the events, so it
        // belongs to whichever account is now logged in.
        SignManager.getInstance().loadSignInfo(mContext);

        if (userChanged) {
            // the shelf is shown and synced for the new user
            EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "refreshBookshelf");
        } else {
            // a quiet sync after the automatic login, on whatever page the user is
            SyncUtil.getInstance().sync(mContext, ApplicationInfo.nbsApi.getUserName(), true, false);
        }
        // Posted on both paths, after the shelf event or the sync has started, so the store pages
        // reload for the logged-in user.
        EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "setLoadWap");
    }
}
