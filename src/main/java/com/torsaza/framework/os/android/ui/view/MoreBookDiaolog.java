package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Dialog shown from the shelf's "add books" cell: it invites the user to the book store, whose
 * button runs the listener given with setGotoUserCenter.
 */
public class MoreBookDiaolog extends Dialog {

    private View.OnClickListener gotoListener;

    public MoreBookDiaolog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "更多好书");
        DialogViews.text(panel, "书城里有海量好书，快去挑选加入书架吧", 15, Color.DKGRAY);
        DialogViews.buttons(panel, "去书城", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gotoListener != null) {
                    gotoListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        }, "取消", DialogViews.dismisser(this));
        setCanceledOnTouchOutside(true);
    }

    public void setGotoUserCenter(View.OnClickListener listener) {
        gotoListener = listener;
    }
}
