/*
 * Draws the current value as text over a standard SeekBar and adds a wrap-around step. The number
 * shown is progress plus dispBase, so a base of 1 turns the range 0..max into 1..max+1. showNext
 * moves by the key increment and then calls the stored listener itself, which is why
 * setOnSeekBarChangeListener keeps its own copy.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that shows its value over the thumb, counted from a base (value = progress + base),
 * and can step to the next value on request.
 */
public class SeekBar2 extends SeekBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Added to progress only when drawing; progress and max stay zero-based.
     */
    private int dispBase;
    /**
     * SeekBar offers no getter for its listener, so showNext reads it from here.
     */
    private OnSeekBarChangeListener changeListener;

    public SeekBar2(Context context) {
        this(context, null);
    }

    public SeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Value shown for progress 0. */
    public void setDispBaseValue(int base) {
        dispBase = base;
        invalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    /**
     * Steps to the next value by the key increment, starting over at 0 after the maximum; the
     * listener hears it as a change by the user.
     */
    public void showNext() {
        // A key increment of 0 would leave the bar in place, so at least 1 is used.
        int step = Math.max(1, getKeyProgressIncrement());
        int next = getProgress() + step;
        // Landing exactly on max is kept, and only going past it wraps. With max 10 and step 2, 8
        // goes to 10 and 10 goes to 0.
        if (next > getMax()) {
            next = 0;
        }
        setProgress(next);
        // setProgress already reports the change with fromUser false; this call reports it again
        // as a user change.
        if (changeListener != null) {
            changeListener.onProgressChanged(this, next, true);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        // Guards the division below; with max 0 no text is drawn.
        if (max <= 0) {
            return;
        }
        int avail = getWidth() - getPaddingLeft() - getPaddingRight();
        // Uses the same fraction as the thumb position. With width 220, padding 10 on each side,
        // max 100 and progress 25, x = 10 + 200 * 0.25 = 60.
        float x = getPaddingLeft() + avail * (getProgress() / (float) max);
        // The baseline sits half a text height above the vertical middle, but never less than one
        // text size below the top padding, so the text is not cut off at the top.
        float y = getPaddingTop() + Math.max(textPaint.getTextSize(), (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f
                - textPaint.getTextSize() / 2f);
        canvas.drawText(Integer.toString(getProgress() + dispBase), x, y, textPaint);
    }
}
