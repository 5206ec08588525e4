/*
 * Serializable holder for the metadata of one available update, passed between screens in bundles.
 * The constructor sets the defaults: no URLs or texts, version code 0, five stars and download
 * type 1.
 */
package com.torsaza.framework.os.android.ui.activity;

import java.io.Serializable;

/**
 * 在线升级版本信息载体
 */
public final class OnlineUpdateVersionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int xmlVer;
    public int appVerCode;
    public String appVerName;
    public String updateDate;
    public String fileSize;
    public String appType;
    public int stars;
    public String downloadUrl;
    public String downloadUrlV4;
    public int downloadType;
    public String countUrl;
    public String whatNew;
    public String pkn;
    public int softUpdateVerCode;
    public int downloadType2;

    public OnlineUpdateVersionInfo() {
        xmlVer = 1;
        appVerCode = 0;
        appVerName = null;
        updateDate = null;
        fileSize = null;
        appType = null;
        stars = 5;
        downloadUrl = null;
        downloadUrlV4 = null;
        downloadType = 1;
        countUrl = null;
        whatNew = null;
        pkn = null;
        softUpdateVerCode = 1;
        downloadType2 = 0;
    }

    public boolean isValid() {
        // Needs a version code above 1 and a non-empty downloadUrl, so a freshly built instance,
        // with code 0, is never valid.
        return (appVerCode > 1) && downloadUrl != null && downloadUrl.length() > 0;
    }

    public boolean downloadFromAppStore() {
        // Any downloadType other than 0 counts as an app-store download, so the default of 1
        // returns true.
        return downloadType != 0;
    }
}
