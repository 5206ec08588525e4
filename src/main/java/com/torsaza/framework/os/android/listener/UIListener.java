/*
 * Single callback through which a screen is told to refresh, with free-form arguments.
 */
package com.torsaza.framework.os.android.listener;

/**
 * Asks a screen to update itself; the arguments depend on the caller (often a command id).
 */
public interface UIListener {

    void notifyUI(Object... objects);
}
