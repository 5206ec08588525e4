/*
 * Resolves the channel id from ApplicationInfo.channelID and falls back to the app's default when
 * none was handed over.
 */
package com.torsaza.framework.os.android.channel;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * The distribution channel id the app reports to the book service ("cid"): the one the host app
 * handed over, or the app's own default.
 */
public final class ChannelID {

    /** Channel of the app itself when no host app gave one. */
    public static final String DEFAULT_CHANNEL_ID = "1000";

    private ChannelID() {
    }

    public static String getChannelID(Context ctx) {
        String id = ApplicationInfo.channelID;
        // Null and empty both count as no channel given, so callers never receive null or an empty
        // string.
        return id == null || id.length() == 0 ? DEFAULT_CHANNEL_ID : id;
    }
}
