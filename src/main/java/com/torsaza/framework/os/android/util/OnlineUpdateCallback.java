/*
 * A two-step contract for the update screen, fed with a progress state and then the loaded version
 * details.
 */
package com.torsaza.framework.os.android.util;

import com.torsaza.framework.os.android.ui.activity.OnlineUpdateVersionInfo;

/**
 * The screen of the app's self-update: shown while the update information loads, then with it.
 */
public interface OnlineUpdateCallback {

    void waiting();

    void updateView(OnlineUpdateVersionInfo versionInfo);
}
