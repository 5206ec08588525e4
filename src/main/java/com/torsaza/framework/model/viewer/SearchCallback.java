/*
 * cancel is volatile, so the search thread sees setCancel called from another thread. Once set,
 * the flag is never cleared.
 */
package com.torsaza.framework.model.viewer;

/**
 * Lets the user cancel a running search: the UI thread calls setCancel, the search polls
 * isCancel.
 */
public class SearchCallback {
    private volatile boolean cancel = false;

    public void setCancel() {
        cancel = true;
    }

    public boolean isCancel() {
        return cancel;
    }
}
