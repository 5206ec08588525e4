package com.torsaza.framework.os.android.channel;

import android.content.Context;

/**
 * A distribution channel: the two addresses of its self-update description (the
 * second is tried when the first fails).
 */
public class ChannelInfo {

    private final String upgradeUrl1;
    private final String upgradeUrl2;

    public ChannelInfo(String upgradeUrl1, String upgradeUrl2) {
        this.upgradeUrl1 = upgradeUrl1;
        this.upgradeUrl2 = upgradeUrl2;
    }

    public String getUpgradeUrl1() {
        return upgradeUrl1;
    }

    public String getUpgradeUrl2() {
        return upgradeUrl2;
    }

    /** True when the app runs in the named channel (ignoring case). */
    public static boolean isSameChannel(Context ctx, String channel) {
        return channel != null && channel.equalsIgnoreCase(ChannelID.getChannelID(ctx));
    }
}
