/*
 * Base for the sign-in dialogs, built in code instead of from XML. The constructor drops the
 * window title and creates a centred vertical column with 20 dp padding and a fixed red title,
 * then installs it as content. Subclasses append text lines with addText; buttons from button come
 * back unattached, and subclasses place them themselves.
 */
package com.torsaza.framework.sign;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The look of the sign-in dialogs: a white column with a red title over text lines and buttons.
 */
abstract class SignDialog extends Dialog {

    protected final LinearLayout root;
    protected final int pad;

    SignDialog(Context context, String title) {
        super(context);
        // Must run before setContentView, as the window requires feature requests first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The cast truncates: density 1.5 gives 30 px, and 2.75 gives 55.
        pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTextColor(0xFFF24A41);
        root.addView(titleView);
        // Later views are added to root after it is already the content view, so they appear in
        // the order they are added.
        setContentView(root);
    }

    /** Adds a text line, pad / 2 below the one above and bottomPad above the next. */
    protected TextView addText(int bottomPad) {
        TextView tv = new TextView(getContext());
        // The top padding is fixed at half of pad; only the bottom padding varies per line.
        tv.setPadding(0, pad / 2, 0, bottomPad);
        tv.setTextColor(0xFF333333);
        root.addView(tv);
        return tv;
    }

    /** A button; a null listener closes the dialog. */
    protected Button button(String text, View.OnClickListener l) {
        Button b = new Button(getContext());
        b.setText(text);
        // A listener that is supplied replaces dismissal, so it must call dismiss() itself if the
        // dialog should close.
        b.setOnClickListener(l != null ? l : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return b;
    }
}
