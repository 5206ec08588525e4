/*
 * Builds ready-to-start intents for the system network and APN settings screens.
 */
package com.torsaza.framework.os.android.util;

import android.content.Intent;
import android.provider.Settings;

/**
 * Intents that open the system's network settings screens.
 */
public final class IntentActionUtil {

    private IntentActionUtil() {
    }

    /** The wireless and network settings (Wi-Fi, mobile data). */
    public static Intent getNetSetting() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The access point (APN) settings, for turning on mobile data. */
    public static Intent getApnSetting() {
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
