/*
 * Shows a title and a message in a dialog built with DialogViews. The constructor builds the panel
 * once and keeps both text views; show(title, message) fills them before each display, and the OK
 * button only dismisses.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Information dialog of the reader: a title, a message and an OK button.
 */
public class KreaderDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;

    public KreaderDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        titleView = DialogViews.title(panel, "");
        messageView = DialogViews.text(panel, "", 15, Color.DKGRAY);
        DialogViews.buttons(panel, context.getText(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The same views are reused, so each call overwrites whatever a previous call showed.
     */
    public void show(String title, String message) {
        titleView.setText(title);
        messageView.setText(message);
        show();
    }
}
