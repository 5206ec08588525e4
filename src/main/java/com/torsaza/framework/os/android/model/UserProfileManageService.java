/*
 * Manages the logged-in user's profile as a process-wide instance that is started and stopped
 * explicitly. updateProfile works through that instance: it checks the login and, unless forced,
 * checkStatus, then asks the book service for the user info. The callback stores the result,
 * replaces the cached profile and tells the listener. getCurrentProfile supplies the cached
 * profile to the check and reloads it from storage when the logged-in name differs from the cached
 * one.
 */
package com.torsaza.framework.os.android.model;

import android.content.Context;

import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Keeps the profile of the logged-in user: read from the USER_PROFILE table, refreshed from the
 * book service when the server reports a newer modification time (or when asked to), stored
 * back and handed to the one registered listener.
 */
public class UserProfileManageService {

    /** Told when a fresh profile has arrived. */
    public interface ProfileChangedListener {
        void onChaged(NBSUserInfo newUserInfo);
    }

    private static UserProfileManageService instance = null;

    private NBSUserInfo profile = null;
    private ProfileChangedListener listener = null;

    public static synchronized void startService() {
        if (instance == null) {
            instance = new UserProfileManageService();
        }
    }

    /**
     * Listener and profile are cleared before the instance is dropped, so a request still in
     * flight no longer reaches the old listener.
     */
    public static synchronized void stopService() {
        if (instance != null) {
            instance.listener = null;
            instance.profile = null;
        }
        instance = null;
    }

    /** The running service, or null outside startService/stopService. */
    public static UserProfileManageService currentUserProfile() {
        return instance;
    }

    /**
     * Fetches the profile from the book service. Without force this happens only when
     * checkStatus says the stored one is out of date.
     */
    public static void updateProfile(Context ctx, boolean force) {
        // The instance is read once into a final local, so the callback updates the service that
        // made the request.
        final UserProfileManageService service = instance;
        if (service == null || ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isAccountLogin()) {
            return;
        }
        if (!force && !service.checkStatus(ctx)) {
            return;
        }
        ApplicationInfo.nbsApi.getUserInfo(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
                // A result that is not user info, or that carries an empty name, is dropped and
                // leaves the stored profile unchanged.
                if (result instanceof NBSUserInfo && !StringUtil.isEmpty(((NBSUserInfo) result).name)) {
                    service.onProfileArrived((NBSUserInfo) result);
                }
            }
        }, null);
    }

    private void onProfileArrived(NBSUserInfo user) {
        // Saved before the listener is told, so a listener that reads storage sees the new
        // profile.
        StorageService storage = StorageService.instance();
        if (storage != null) {
            storage.saveUserProfile(user);
        }
        profile = user;
        // The listener is read into a local, so a listener replaced meanwhile cannot change which
        // one is called.
        ProfileChangedListener l = listener;
        if (l != null) {
            l.onChaged(user);
        }
    }

    /**
     * True when an account user is logged in and the stored profile is missing or older than the
     * modification time the server gave at login.
     */
    public boolean checkStatus(Context ctx) {
        if (ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isAccountLogin()) {
            return false;
        }
        // Passing getCurrentProfile may load the stored profile first, so the comparison uses the
        // stored modification time.
        return ApplicationInfo.nbsApi.isUserInfoNeedToUpdate(getCurrentProfile());
    }

    /**
     * The profile of the current user, loaded from storage when the user changed; never null
     * (an empty profile when nothing is stored).
     */
    public NBSUserInfo getCurrentProfile() {
        String userName = ApplicationInfo.nbsApi == null ? null : ApplicationInfo.nbsApi.getUserName();
        NBSUserInfo cur = profile;
        // Reloads when nothing is cached or the logged-in name differs; a null user name keeps
        // whatever is cached.
        if (cur == null || (userName != null && !userName.equals(cur.name))) {
            cur = new NBSUserInfo();
            cur.name = userName;
            StorageService storage = StorageService.instance();
            // With no user name, storage is not read and an empty profile is returned.
            if (storage != null && !StringUtil.isEmpty(userName)) {
                storage.loadUserProfile(cur);
            }
            // The loaded profile is cached, so a change of user triggers only one reload.
            profile = cur;
        }
        return cur;
    }

    public void setProfileChangedListener(ProfileChangedListener l) {
        listener = l;
    }
}
