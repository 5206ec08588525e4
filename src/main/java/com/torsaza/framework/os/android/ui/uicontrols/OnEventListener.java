/*
 * Callback for reader menu bar items; the bar's onLongClick returns the result of onLongPressItem.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * Receives the clicks of the reader's menu bars; witch is the item's command code.
 */
public interface OnEventListener {

    boolean onClickItem(View v, int witch);

    boolean onLongPressItem(View v, int witch);
}
