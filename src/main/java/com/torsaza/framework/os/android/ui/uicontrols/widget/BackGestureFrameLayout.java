/*
 * Detects a back swipe in two stages. onInterceptTouchEvent records where the finger went down;
 * once a move that began within the left 40 dp goes right past the touch slop, it takes over the
 * gesture by setting dragging. onTouchEvent then consumes the rest of the gesture and calls the
 * listener on release if the swipe reached 80 dp. setEnableBackGesture(false) hands all events to
 * FrameLayout.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that turns a rightward swipe starting at its left edge into a "back" event.
 */
public class BackGestureFrameLayout extends FrameLayout {

    /** Told when the back swipe is made. */
    public interface OnBackGestureListener {
        void OnBack();
    }

    /**
     * Distance in pixels the finger must travel before the gesture is taken from the children.
     */
    private final int touchSlop;
    /**
     * Strip at the left edge where a swipe may begin: 40 dp, which is 80 px at density 2.
     */
    private final float edgeWidth;
    /**
     * Minimum rightward travel at release for a back event: 80 dp, which is 160 px at density 2.
     */
    private final float backDistance;
    private boolean enableBackGesture = true;
    private OnBackGestureListener listener;
    private float downX;
    private float downY;
    private boolean fromEdge;
    /**
     * Set only by interception and cleared on up or cancel; while it is true, onTouchEvent
     * consumes every event.
     */
    private boolean dragging;

    public BackGestureFrameLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        edgeWidth = 40 * density;
        backDistance = 80 * density;
    }

    public void setEnableBackGesture(boolean enable) {
        enableBackGesture = enable;
    }

    public void setBackGeastureListener(OnBackGestureListener l) {
        listener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableBackGesture) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Only touches that start in the edge strip can become a back swipe; dragging is
                // reset for each new gesture.
                fromEdge = downX <= edgeWidth;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (fromEdge && isHorizontalSwipe(ev, touchSlop)) {
                    dragging = true;
                    // Returning true takes the rest of the gesture from the children, which
                    // receive a cancel, and sends it to onTouchEvent.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableBackGesture || !dragging) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            dragging = false;
            // Judged from the down point to the release point. At density 2, down at x 50 and up
            // at x 250 with 30 px of vertical drift gives dx 200, which is above 160 and above 2 *
            // 30, so OnBack fires.
            if (isHorizontalSwipe(ev, backDistance) && listener != null) {
                listener.OnBack();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        // Events of a captured swipe are always consumed, even when no back event results.
        return true;
    }

    /** A move to the right longer than min and at least twice as wide as it is high. */
    private boolean isHorizontalSwipe(MotionEvent ev, float min) {
        float dx = ev.getX() - downX;
        float dy = Math.abs(ev.getY() - downY);
        // Leftward moves give a negative dx and never count.
        return dx > min && dx > 2 * dy;
    }
}
