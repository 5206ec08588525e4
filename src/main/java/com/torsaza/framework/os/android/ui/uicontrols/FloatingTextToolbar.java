/*
 * Builds its buttons once, in the constructor, one TextView per pair of title and command id, with
 * a rounded dark background sized by display density. Every button click goes through the
 * toolbar's own onClick, which passes the clicked view and the target given at construction to the
 * single listener.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of text buttons floating over the page (e.g. copy/share for a selection). Each button's id
 * is its command id; a click hands the button and the toolbar's target to the OnClickListener.
 */
public class FloatingTextToolbar extends LinearLayout implements View.OnClickListener {

    /** Click on a toolbar button; tag is the object the toolbar was opened for. */
    public interface OnClickListener {
        void onClick(View view, Object tag);
    }

    private OnClickListener listener;
    private Object target;

    public FloatingTextToolbar(Context context, int[] resTitles, int[] resCmdIds, OnClickListener listener,
            Object target) {
        super(context);
        this.listener = listener;
        this.target = target;
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xee333333);
        bg.setCornerRadius(6 * density);
        setBackground(bg);
        // Titles or ids beyond the shorter array are ignored, so arrays of different lengths never
        // index out of range.
        int count = Math.min(resTitles.length, resCmdIds.length);
        for (int i = 0; i < count; i++) {
            TextView b = new TextView(context);
            // The command id becomes the view id, so the listener tells buttons apart by
            // view.getId().
            b.setId(resCmdIds[i]);
            b.setText(resTitles[i]);
            b.setTextColor(Color.WHITE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            b.setGravity(Gravity.CENTER);
            b.setSingleLine(true);
            // Padding is given in dp and converted by the display density, so 12 dp becomes 24 px
            // at density 2.
            int padH = (int) (12 * density);
            int padV = (int) (10 * density);
            b.setPadding(padH, padV, padH, padV);
            b.setOnClickListener(this);
            addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onClick(View v) {
        // With a null listener, clicks are ignored.
        if (listener != null) {
            listener.onClick(v, target);
        }
    }
}
