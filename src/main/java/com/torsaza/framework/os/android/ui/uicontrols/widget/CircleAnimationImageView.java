/*
 * Image view that spins about its centre while started. When it has no image, it draws its own
 * indicator: a light full ring and, while running, a quarter arc starting at the top.
 * startAnimation() and stopAnimation() toggle running, start or clear the rotation, and redraw so
 * the arc appears or disappears at once.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Busy indicator: a ring with an arc that turns while started. The view's own image, if any,
 * turns with it.
 */
public class CircleAnimationImageView extends ImageView {

    /**
     * One full turn per second.
     */
    private static final long TURN_MS = 1000;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean running;

    public CircleAnimationImageView(Context context) {
        this(context, null);
    }

    public CircleAnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp stroke for both the ring and the arc.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0xffe0e0e0);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        // Round caps give the arc rounded ends.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xffd74738);
    }

    /** Starts turning. */
    public void startAnimation() {
        // A second start would replace the running rotation, so it is ignored while running.
        if (running) {
            return;
        }
        running = true;
        // The pivot is at half the view's width and height, so the view spins in place.
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(TURN_MS);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        // Calls the inherited View.startAnimation(Animation) overload, not this method.
        startAnimation(turn);
        invalidate();
    }

    /** Stops turning. */
    public void stopAnimation() {
        running = false;
        clearAnimation();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A set image replaces the ring and arc and turns with the view.
        if (getDrawable() == null) {
            // The stroke is centred on the oval's edge; insetting by the full stroke width keeps
            // it inside the padding box.
            float inset = ringPaint.getStrokeWidth();
            oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
                    getHeight() - getPaddingBottom() - inset);
            canvas.drawOval(oval, ringPaint);
            if (running) {
                // Angle -90 is the top, and a 90-degree sweep draws a quarter arc clockwise to the
                // right; the view's rotation makes it turn.
                canvas.drawArc(oval, -90, 90, false, arcPaint);
            }
        }
    }
}
