/*
 * Holds the service session and decides from it whether the user is logged in, and in which mode.
 * isLogin depends only on the token, and the two mode checks combine it with isDeviceLoginMode, so
 * the mode flag has no effect once the token is gone.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * The login state of the book service: the session token and whether it belongs to a device
 * (anonymous) login or to an account (name and password). Saved in the NBS4 table by
 * StorageService.
 */
public class NBSLoginInfo {

    /** Session token; a login exists while it is set. */
    public String token;
    /** Account id on the service ("uid"). */
    public String userID;
    public String userName;
    public String password;
    /** Store version the service announced at login ("bsrv"). */
    public String bookStoreVersion;
    /** True for a device login, false for an account login. */
    public boolean isDeviceLoginMode = true;
    /** Registration time of the account ("ctm"). */
    public String userRegestTime;
    /** "userID_hostUserId" as last saved; the part after "_" is the host app's user id. */
    public String sdkUserId;

    /** Last modification time of the account's profile ("ufut"). */
    private String userInfoMotdifiedTime;

    public boolean isLogin() {
        // An empty token counts as no login, the same as null.
        return token != null && token.length() > 0;
    }

    public boolean isDeviceLogin() {
        return isLogin() && isDeviceLoginMode;
    }

    public boolean isAccountLogin() {
        return isLogin() && !isDeviceLoginMode;
    }

    public String getUserInfoMotdifiedTime() {
        return userInfoMotdifiedTime;
    }

    public void setUserInfoMotdifiedTime(String time) {
        this.userInfoMotdifiedTime = time;
    }

    /** Forgets the session and the account; the next login is a device login. */
    public void logout() {
        token = null;
        userID = null;
        userName = null;
        password = null;
        userInfoMotdifiedTime = null;
        userRegestTime = null;
        isDeviceLoginMode = true;
    }
}
