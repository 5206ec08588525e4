/*
 * An eagerly created singleton holding one UIListener. Setting a new listener replaces the old one
 * and passing null clears it, so only the last screen registered is held.
 */
package com.torsaza.framework.os.android.model.data;

import com.torsaza.framework.os.android.listener.UIListener;

/**
 * Holds the screen to tell when the reading history changes.
 */
public final class ReadHistoryData {

    private static final ReadHistoryData INSTANCE = new ReadHistoryData();

    private UIListener listener;

    private ReadHistoryData() {
    }

    public static ReadHistoryData getInstance() {
        return INSTANCE;
    }

    public void setUIListener(UIListener listener) {
        this.listener = listener;
    }
}
