/*
 * Builds a text dialog about benefits waiting in the book store, with two buttons. The first
 * button closes the dialog and calls gotoBookStore on the listener from setStoreListener. The
 * second button only closes the dialog.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;

/**
 * Tells about the reader benefits waiting in the book store; its button goes to the store
 * through the given listener.
 */
public class FuliDialog extends Dialog {

    private AllBookShelfRefactor.OnBookStoreListener storeListener;

    public FuliDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "福利");
        DialogViews.text(panel, "书城为您准备了免费好书和阅读福利，快去看看吧！", 15, Color.DKGRAY);
        DialogViews.buttons(panel, "去书城", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener set, the button only closes the dialog. setStoreListener must
                // therefore be called before the user taps it for the store to open.
                if (storeListener != null) {
                    storeListener.gotoBookStore();
                }
            }
        }, "关闭", DialogViews.dismisser(this));
    }

    public void setStoreListener(AllBookShelfRefactor.OnBookStoreListener listener) {
        storeListener = listener;
    }
}
