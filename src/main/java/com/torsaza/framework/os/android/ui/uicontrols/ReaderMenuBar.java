/*
 * Shared base of the reader's menu bars. Subclasses build their rows from makeItem, which stores
 * each item's command code both in the view's tag and in items. The bar itself is the click and
 * long-click listener of every item, and it turns a tap into a call on the OnEventListener with
 * that code. setChildVisibility and the subclasses find items in items by their code.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu bar of the reader (top or bottom): a dark bar that slides in and out, whose items
 * report their command code to the OnEventListener on a click or a long press.
 */
public abstract class ReaderMenuBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    static final int BAR_COLOR = 0xee1e1e1e;
    private static final int ANI_DURATION = 200;

    /**
     * Keyed by command code; a second item made with the same code replaces the first in the map,
     * so lookups reach only the newer item.
     */
    protected final SparseArray<TextView> items = new SparseArray<TextView>();
    protected OnEventListener listener;

    protected ReaderMenuBar(Context context) {
        super(context);
        setBackgroundColor(BAR_COLOR);
        setClickable(true);
    }

    public void setOnEventListener(OnEventListener l) {
        listener = l;
    }

    /** Shows or hides the item with the given command code. */
    public void setChildVisibility(int code, int visibility) {
        // Unknown codes are ignored.
        TextView v = items.get(code);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /** Slides the bar from fromY to toY, in bar heights. */
    protected void slide(float fromY, float toY) {
        // Offsets are fractions of the bar's own height: slide(1, 0) comes up from one height
        // below, and slide(0, 1) moves down by one height; x never changes.
        Animation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        ani.setDuration(ANI_DURATION);
        startAnimation(ani);
    }

    protected TextView makeText(String text, int sp) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setSingleLine(true);
        return tv;
    }

    /** An item reporting code, centred, with hPad dp on either side; not yet added to a row. */
    protected TextView makeItem(int code, String text, int sp, int hPad) {
        TextView tv = makeText(text, sp);
        tv.setTag(code);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(hPad), 0, dp(hPad), 0);
        tv.setOnClickListener(this);
        tv.setOnLongClickListener(this);
        items.put(code, tv);
        return tv;
    }

    protected int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onClick(View v) {
        Object code = v.getTag();
        // Views without an Integer tag are ignored, and so are clicks when no listener is set.
        if (listener != null && code instanceof Integer) {
            listener.onClickItem(v, (Integer) code);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object code = v.getTag();
        if (listener != null && code instanceof Integer) {
            return listener.onLongPressItem(v, (Integer) code);
        }
        // false leaves the long press unconsumed.
        return false;
    }
}
