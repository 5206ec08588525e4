/*
 * Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh): a small working
 * pull-to-refresh container written from the app's callers. It wraps one scrollable view, shows
 * an indicator while the user pulls past the start or the end of it, and reports a pull that was
 * released far enough to the refresh listener until onRefreshComplete() is called.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Vertical container: start indicator, the refreshable view, end indicator.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        /**
         * There is no MANUAL_REFRESH_ONLY here, which the library's Mode includes.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Told which end was pulled and released. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Fraction of the finger's travel the indicator follows. */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final Indicator startIndicator;
    private final Indicator endIndicator;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private final int touchSlop;
    private final int triggerDistance;

    private boolean beingDragged;
    private boolean pullingFromStart;
    private float initialY;
    private float lastY;
    private boolean refreshing;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A pull triggers at a fixed 56 dp, where the library triggers at the size of its loading
        // layout.
        triggerDistance = (int) (56 * context.getResources().getDisplayMetrics().density);

        startIndicator = new Indicator(context);
        endIndicator = new Indicator(context);
        refreshableView = createRefreshableView(context, attrs);

        addView(startIndicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(endIndicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    /** Makes the wrapped view; attrs are those given to this container. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its first content at the top. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the wrapped view shows its last content at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        if (mode != null && mode != this.mode) {
            this.mode = mode;
            resetIndicators();
        }
    }

    /**
     * Only OnRefreshListener2 is taken, while the library also accepts its one-method
     * OnRefreshListener.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refresh started by a pull and hides the indicator. */
    public final void onRefreshComplete() {
        // The indicator is hidden at once, where the library scrolls the header back with an
        // animation.
        refreshing = false;
        resetIndicators();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - initialY;
                if (Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
                        beingDragged = true;
                        pullingFromStart = true;
                    } else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                        beingDragged = true;
                        pullingFromStart = false;
                    }
                    lastY = ev.getY();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (beingDragged) {
                    lastY = ev.getY();
                    int pulled = pulledDistance();
                    Indicator ind = pullingFromStart ? startIndicator : endIndicator;
                    ind.setPull(pulled, pulled >= triggerDistance);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulledDistance() >= triggerDistance) {
                        startRefresh(pullingFromStart);
                    } else {
                        resetIndicators();
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    private int pulledDistance() {
        float dy = pullingFromStart ? lastY - initialY : initialY - lastY;
        return Math.max(0, Math.round(dy / FRICTION));
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        Indicator ind = fromStart ? startIndicator : endIndicator;
        ind.setRefreshing(triggerDistance);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }

    private void resetIndicators() {
        startIndicator.setPull(0, false);
        endIndicator.setPull(0, false);
    }

    /** Spinner and text shown in the space that a pull opens. */
    private static class Indicator extends LinearLayout {
        private final ProgressBar progress;
        private final TextView label;

        Indicator(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setOrientation(HORIZONTAL);
            progress = new ProgressBar(context);
            progress.setIndeterminate(true);
            progress.setVisibility(GONE);
            int size = (int) (20 * context.getResources().getDisplayMetrics().density);
            addView(progress, new LinearLayout.LayoutParams(size, size));
            label = new TextView(context);
            label.setTextSize(14);
            addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        void setPull(int height, boolean ready) {
            progress.setVisibility(GONE);
            // The labels are fixed Chinese text, where the library takes them from its string
            // resources.
            label.setText(ready ? "松开刷新" : "继续拉动刷新");
            // A pull resizes the indicator, where the library scrolls the whole container.
            setHeight(height);
        }

        void setRefreshing(int height) {
            progress.setVisibility(VISIBLE);
            label.setText("正在加载...");
            setHeight(height);
        }

        private void setHeight(int height) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
            if (lp != null && lp.height != height) {
                lp.height = height;
                setLayoutParams(lp);
            }
        }
    }
}
