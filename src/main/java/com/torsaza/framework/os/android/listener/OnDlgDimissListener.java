package com.torsaza.framework.os.android.listener;

/**
 * Told when a dialog has closed.
 */
public interface OnDlgDimissListener {

    /** isCancel is true when the user closed the dialog without going on. */
    void onDlgDismiss(boolean isCancel);
}
