/*
 * Holds timestamps of network jobs; needCheckUpdate decides from lastUpdateTime whether a daily
 * check is due.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Times of the last update check and of other periodic network jobs (milliseconds since 1970),
 * and the shelf's display mode.
 */
public final class UpdateSetting {
    /** At most one automatic update check a day. */
    public static final long CHECK_UPDATE_INTERVAL = 24L * 60 * 60 * 1000;

    public long lastUpdateTime;
    public long shelfShowMode;
    public long lastCheckNotificationTime;
    public long lastEnterBookStoreTime;
    public long lastUploadBookTime;

    /** True when the last update check is a day or more ago (or in the future). */
    public boolean needCheckUpdate() {
        long now = System.currentTimeMillis();
        // A value of 0 or less counts as never checked. Example: checked at t, now t + 86,400,000
        // ms gives a difference equal to the interval, so a check is due.
        return lastUpdateTime <= 0 || lastUpdateTime > now || now - lastUpdateTime >= CHECK_UPDATE_INTERVAL;
    }
}
