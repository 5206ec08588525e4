/*
 * Single-method callback that a toolbar calls with the long-pressed item view.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * Long press on a toolbar item; the view is the item (its id is one of AbsToolbar.ItemIds).
 */
public interface OnToolbarItemLongClickListener {

    void onLongClick(View v);
}
