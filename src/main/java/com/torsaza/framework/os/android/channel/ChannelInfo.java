/*
 * Holds two update-description addresses for a channel and reads each one through a system
 * property that overrides it when the property is set to non-blank text. ofApp builds both
 * addresses from the app's update host, and isSameChannel compares a name with the running channel
 * id.
 */
package com.torsaza.framework.os.android.channel;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * A distribution channel: the two addresses of its self-update description (the
 * second is tried when the first fails). The settings "torsaza.update.url" and
 * "torsaza.update.url2" (Java system properties, e.g. a replacement server's) take the
 * place of the addresses when set.
 */
public class ChannelInfo {

    private final String upgradeUrl1;
    private final String upgradeUrl2;

    public ChannelInfo(String upgradeUrl1, String upgradeUrl2) {
        this.upgradeUrl1 = upgradeUrl1;
        this.upgradeUrl2 = upgradeUrl2;
    }

    /** The app's own channel: its update description on the app's update host. */
    public static ChannelInfo ofApp() {
        // The host constant goes between the scheme and a fixed /update/ folder, and both
        // description files live in that folder.
        String host = "http://" + ApplicationInfo.HTTP_UPDATWE_XML + "/update/";
        return new ChannelInfo(host + "update.xml", host + "update2.xml");
    }

    public String getUpgradeUrl1() {
        return setting("torsaza.update.url", upgradeUrl1);
    }

    public String getUpgradeUrl2() {
        return setting("torsaza.update.url2", upgradeUrl2);
    }

    private static String setting(String name, String def) {
        String v = System.getProperty(name);
        // A property that holds only spaces counts as unset; a property that is set is returned
        // trimmed, so " x " gives "x".
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    /** True when the app runs in the named channel (ignoring case). */
    public static boolean isSameChannel(Context ctx, String channel) {
        // A null channel never matches; otherwise case is ignored, so "ABC" matches "abc".
        return channel != null && channel.equalsIgnoreCase(ChannelID.getChannelID(ctx));
    }
}
