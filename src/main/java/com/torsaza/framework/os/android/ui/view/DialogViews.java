/*
 * Static helpers that build this package's dialogs in code, without layout files. panel() turns a
 * Dialog into a white rounded vertical panel and returns it. Then title, text, buttons and item
 * append children to that panel in the order they are called. Sizes are given in dp and converted
 * by dp(). ACCENT marks the main button and highlighted entries.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the plain look shared by this package's dialogs: a white rounded panel with an
 * optional title, text lines and a row of buttons.
 */
final class DialogViews {

    /**
     * Opaque red-toned accent colour in ARGB form. The first button of a row uses it, and so do
     * highlighted list entries and prices in other dialogs.
     */
    static final int ACCENT = 0xffd74738;

    private DialogViews() {
    }

    /** A vertical panel set as the dialog's content, without the window title. */
    static LinearLayout panel(Dialog dlg) {
        Context ctx = dlg.getContext();
        // Must run before setContentView below, because Android throws if a window feature is
        // requested after content is added.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(ctx, 16);
        // With dp(16) as the padding, the sides and top get 16dp and the bottom gets half of that,
        // 8dp.
        root.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(ctx, 8));
        root.setBackground(bg);
        // The minimum width is 80% of the screen width in pixels, for example 864px on a
        // 1080px-wide screen, so short texts do not make the dialog narrow.
        root.setMinimumWidth((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.8f));
        dlg.setContentView(root);
        Window win = dlg.getWindow();
        if (win != null) {
            // A transparent window background lets the panel's rounded corners show instead of the
            // default dialog frame.
            win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
        return root;
    }

    static TextView title(LinearLayout panel, CharSequence text) {
        // An 18sp black line, centred. It goes wherever it is called in the add order, not
        // necessarily first.
        TextView tv = text(panel, text, 18, Color.BLACK);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    static TextView text(LinearLayout panel, CharSequence text, int sp, int color) {
        Context ctx = panel.getContext();
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each text line gets an 8dp gap below it, which spaces consecutive lines and the button
        // row.
        lp.bottomMargin = dp(ctx, 8);
        panel.addView(tv, lp);
        return tv;
    }

    /** A row of buttons; each label comes with its click handler. */
    static LinearLayout buttons(LinearLayout panel, Object... labelsAndListeners) {
        Context ctx = panel.getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Arguments come in label, listener pairs. The i + 1 bound drops a trailing label that has
        // no listener, so three arguments give one button. A label that is not a CharSequence, or
        // a listener that is not a View.OnClickListener, throws ClassCastException.
        for (int i = 0; i + 1 < labelsAndListeners.length; i += 2) {
            TextView b = new TextView(ctx);
            b.setText((CharSequence) labelsAndListeners[i]);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Only the first button takes the accent colour, marking it as the main action.
            b.setTextColor(i == 0 ? ACCENT : Color.DKGRAY);
            b.setGravity(Gravity.CENTER);
            b.setOnClickListener((View.OnClickListener) labelsAndListeners[i + 1]);
            // Zero width with weight 1 shares the row equally: two buttons each get half, and
            // three buttons each get a third.
            row.addView(b, new LinearLayout.LayoutParams(0, dp(ctx, 44), 1.0f));
        }
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** A click handler that closes dlg. */
    static View.OnClickListener dismisser(final Dialog dlg) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        };
    }

    /** A full-width list entry with the given id. */
    static TextView item(LinearLayout panel, int id, CharSequence text, View.OnClickListener l) {
        Context ctx = panel.getContext();
        TextView tv = new TextView(ctx);
        // An id of 0 means none: setId is skipped and the view keeps its default id.
        if (id != 0) {
            tv.setId(id);
        }
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setOnClickListener(l);
        panel.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 48)));
        return tv;
    }

    static int dp(Context ctx, int v) {
        // Rounds to the nearest pixel. For example, 5dp at density 1.5 is 7.5 + 0.5 = 8.0, which
        // becomes 8px, and 16dp at density 2.75 is 44.5, which becomes 44px.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
