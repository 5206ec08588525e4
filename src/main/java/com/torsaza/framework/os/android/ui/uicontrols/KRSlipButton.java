/*
 * Draws a pill-shaped on/off switch and keeps its state in checked. A tap goes through
 * performClick, which flips the state, repaints and always tells the listener. setCheck sets the
 * state from code, and tells the listener only when setFrom(true) was called first and the state
 * really changes. onDraw reads checked on every repaint, so each change of state is followed by
 * invalidate.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch of the reader settings. A tap flips it and tells the OnChangedListener.
 */
public class KRSlipButton extends View {

    /** Told the new state when the switch is flipped. */
    public interface OnChangedListener {
        void OnChanged(boolean CheckState);
    }

    /**
     * Colour of the track when on; OFF_COLOR is the track when off, and the knob is always white.
     */
    private static final int ON_COLOR = 0xffd74738;
    private static final int OFF_COLOR = 0xffcccccc;

    /**
     * Reused by every onDraw, so drawing allocates nothing; its colour is switched between the
     * track and the knob.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    /** When set, setCheck also tells the listener (the state is being set from a reset). */
    private boolean from;
    private OnChangedListener listener;

    public KRSlipButton(Context context) {
        this(context, null);
    }

    public KRSlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void SetOnChangedListener(OnChangedListener l) {
        listener = l;
    }

    /** @param from true when the following setCheck calls restore settings after a reset */
    public void setFrom(boolean from) {
        this.from = from;
    }

    public void setCheck(boolean check) {
        boolean changed = checked != check;
        checked = check;
        invalidate();
        // Changes made from code reach the listener only in from mode and only on a real change:
        // setCheck(true) on a switch that is already on repaints but never notifies.
        if (from && changed && listener != null) {
            listener.OnChanged(checked);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52 x 30 dp unless the parent's spec fixes or caps the size; at density 2 that
        // is 104 x 60 px.
        int w = resolveSize((int) (52 * density), widthMeasureSpec);
        int h = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        rect.set(left, top, left + w, top + h);
        paint.setColor(checked ? ON_COLOR : OFF_COLOR);
        // A corner radius of half the height makes both ends semicircular.
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        // The knob radius is 0.4 of the height, which leaves a ring of track 0.1 h wide; with h 30
        // the radius is 12, and the centre sits 15 from the left end when off or 15 from the right
        // end when on.
        float r = h / 2 - h / 10;
        float cx = checked ? left + w - h / 2 : left + h / 2;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + h / 2, r, paint);
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any OnClickListener and sends the accessibility click event;
        // returning true marks the click as handled.
        super.performClick();
        checked = !checked;
        invalidate();
        if (listener != null) {
            listener.OnChanged(checked);
        }
        return true;
    }
}
