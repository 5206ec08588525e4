/*
 * Holds items and a listener set by setItems, plus placement settings. show builds a fresh
 * untitled dialog holding a ListView of the items and positions its window against the anchor's
 * screen location. Only one dialog is kept: show and reset dismiss the previous one first. A tap
 * on an item hands the listener the dialog and the position, leaving dismissal to the listener;
 * with no listener the tap just closes the dialog.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Drop-down list of the action-bar menu controls, opened next to an anchor view in a small
 * dialog. The item listener gets the dialog and the item's position.
 */
class PopMenu {

    /** Vertical placement: the list opens above the anchor. Any other value opens it below. */
    static final int V_ABOVE = 4;

    private final View anchor;
    private CharSequence[] items;
    private DialogInterface.OnClickListener listener;
    private float scaleWidth = 1.0f;
    private int gravity = Gravity.RIGHT;
    private int vGravity;
    private int vOffsetDp;
    private Dialog dialog;

    PopMenu(View anchor) {
        this.anchor = anchor;
    }

    void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    void setItems(int[] itemIds, DialogInterface.OnClickListener listener) {
        CharSequence[] texts = new CharSequence[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            // Each id is resolved as a text resource through the anchor's context, keeping the
            // order of itemIds.
            texts[i] = anchor.getContext().getText(itemIds[i]);
        }
        setItems(texts, listener);
    }

    /** List width as a multiple of the anchor's width. */
    void setScaleWidth(float scale) {
        scaleWidth = scale;
    }

    /** Horizontal alignment to the anchor: LEFT, RIGHT or CENTER_HORIZONTAL. */
    void setGravity(int gravity) {
        this.gravity = gravity;
    }

    void setVGravity(int vGravity) {
        this.vGravity = vGravity;
    }

    void setVOffset(int dp) {
        vOffsetDp = dp;
    }

    boolean hasItems() {
        return items != null && items.length > 0;
    }

    /**
     * Also drops the items, so show does nothing until setItems is called again.
     */
    void reset() {
        dismiss();
        items = null;
        listener = null;
    }

    void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    void show() {
        if (!hasItems()) {
            return;
        }
        // Closes a dialog still open from an earlier show, so the dialog field only ever holds
        // one.
        dismiss();
        final Context ctx = anchor.getContext();
        final float density = ctx.getResources().getDisplayMetrics().density;
        final Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(ctx);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(4 * density);
        // Stroke width 1 is in pixels, unlike the corner radius, which is scaled by density.
        bg.setStroke(1, 0xffdddddd);
        list.setBackground(bg);
        list.setAdapter(new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    ((TextView) v).setTextColor(Color.DKGRAY);
                }
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The dialog is not dismissed here; the listener receives dlg and closes it if
                    // it needs to.
                    listener.onClick(dlg, position);
                } else {
                    dlg.dismiss();
                }
            }
        });
        dlg.setContentView(list);
        dlg.setCanceledOnTouchOutside(true);

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
        // Width is the anchor width times scaleWidth, at least 120 dp and at most the screen
        // width. Example: density 2, anchor 100 px, scale 1 gives max(240, 100) = 240 px.
        int width = Math.min(screenW, Math.max((int) (120 * density), (int) (anchor.getWidth() * scaleWidth)));
        int x;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            // Centres the list on the anchor. Example: anchor at x 50 and 200 wide, list 240 wide,
            // gives 50 + (-40)/2 = 30.
            x = loc[0] + (anchor.getWidth() - width) / 2;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            x = loc[0];
        } else {
            // RIGHT, and any other horizontal gravity, lines up the list's right edge with the
            // anchor's right edge.
            x = loc[0] + anchor.getWidth() - width;
        }
        // Keeps the list fully on screen horizontally; a list as wide as the screen always gets x
        // 0.
        x = Math.max(0, Math.min(x, screenW - width));
        int offset = (int) (vOffsetDp * density);
        Window win = dlg.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clears the dialog's dim flag, so the screen behind the menu stays undimmed.
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = width;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.x = x;
            if (vGravity == V_ABOVE) {
                // With BOTTOM gravity, y counts up from the screen bottom, so screenH - loc[1]
                // puts the list's bottom at the anchor's top, raised further by offset.
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.y = Math.max(0, screenH - loc[1] - offset);
            } else {
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                // With TOP gravity, y counts down from the top, so the list starts just under the
                // anchor's bottom, plus offset.
                lp.y = Math.max(0, loc[1] + anchor.getHeight() + offset);
            }
            win.setAttributes(lp);
        }
        dialog = dlg;
        dlg.show();
    }
}
