/*
 * Shows a titled dialog with two entries; a tap dismisses it first and then passes the tapped
 * view's id (R.id.tv_delete or R.id.tv_empty) to the UIListener, if one is set.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;

/**
 * Long-press menu of a bookmark: delete it (R.id.tv_delete) or clear all bookmarks
 * (R.id.tv_empty). The listener gets the chosen entry's id.
 */
public class ManagerBookMarkDialog extends Dialog implements View.OnClickListener {

    private UIListener listener;

    public ManagerBookMarkDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "书签");
        DialogViews.item(panel, R.id.tv_delete, "删除书签", this);
        DialogViews.item(panel, R.id.tv_empty, "清空书签", this);
        setCanceledOnTouchOutside(true);
    }

    public void setUIListener(UIListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.notifyUI(v.getId());
        }
    }
}
