package com.torsaza.framework.os.android.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.torsaza.framework.os.android.util.BookShelfScrollListener;

/**
 * Turns the drags on a shelf list or grid into BookShelfScrollListener events: pulling down at
 * the top of the shelf is onScrollTop, pushing the shelf up is onScrollBottom. Each gesture
 * reports at most one event.
 */
final class ShelfScrollDetector {

    private final AbsListView view;
    private final int touchSlop;
    private BookShelfScrollListener listener;
    private float downY;
    private boolean reported;

    ShelfScrollDetector(AbsListView view) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    void setListener(BookShelfScrollListener listener) {
        this.listener = listener;
    }

    void onTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                reported = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (reported || listener == null) {
                    break;
                }
                float dy = ev.getY() - downY;
                if (dy > touchSlop && isAtTop()) {
                    reported = true;
                    listener.onScrollTop();
                } else if (dy < -touchSlop) {
                    reported = true;
                    listener.onScrollBottom();
                }
                break;
            default:
                break;
        }
    }

    private boolean isAtTop() {
        if (view.getChildCount() == 0) {
            return true;
        }
        View first = view.getChildAt(0);
        return view.getFirstVisiblePosition() == 0 && first.getTop() >= view.getPaddingTop();
    }
}
