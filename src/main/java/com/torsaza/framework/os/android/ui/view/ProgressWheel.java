/*
 * Draws a faint full ring and a 100-degree red arc that turns at a fixed rate. Each onDraw moves
 * the arc by the time elapsed since the previous frame and asks for the next frame while the view
 * is visible. lastFrame is reset to 0 whenever the view is hidden or its visibility changes, so
 * the arc resumes from where it stopped instead of jumping.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading wheel: an arc that keeps turning while the view is shown.
 */
public class ProgressWheel extends View {

    /** Degrees turned per second. */
    private static final float SPEED = 270f;
    /**
     * Sweep of the turning arc, in degrees.
     */
    private static final float ARC = 100f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;
    private long lastFrame;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring and the arc share a 3 dp stroke.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(0x22000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xffd74738);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to a 40 dp square; resolveSize keeps an exact size from the parent and caps the
        // default at an at-most size.
        int def = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = barPaint.getStrokeWidth();
        // The stroke is subtracted so the stroke's outer half stays inside the view; a view too
        // small for it draws nothing.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, rimPaint);
        long now = System.currentTimeMillis();
        // A lastFrame of 0 marks the first frame after a start or pause, so the angle is not
        // advanced. Otherwise, 16 ms at 270 degrees per second adds 4.32 degrees.
        if (lastFrame != 0) {
            angle = (angle + SPEED * (now - lastFrame) / 1000f) % 360f;
        }
        lastFrame = now;
        // Subtracting 90 moves angle 0 from the right-hand side to the top.
        canvas.drawArc(oval, angle - 90, ARC, false, barPaint);
        if (getVisibility() == VISIBLE && isShown()) {
            postInvalidateOnAnimation();
        } else {
            // Once hidden, no further frame is requested; clearing lastFrame keeps the hidden time
            // out of the next step.
            lastFrame = 0;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility change restarts timing from the next frame, and becoming visible requests
        // that frame.
        lastFrame = 0;
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
