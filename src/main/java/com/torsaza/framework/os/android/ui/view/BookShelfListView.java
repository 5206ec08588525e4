/*
 * List form of the shelf that hands every touch event to a ShelfScrollDetector before normal
 * handling. The detector holds the listener given through setScrollListener.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.torsaza.framework.os.android.util.BookShelfScrollListener;

/**
 * The book shelf as a list; tells a BookShelfScrollListener when the user pulls down at the top
 * or pushes the shelf up.
 */
public class BookShelfListView extends ListView {

    /**
     * Created in the constructor with this view, and kept for the view's whole life.
     */
    private final ShelfScrollDetector detector;

    public BookShelfListView(Context context) {
        this(context, null);
    }

    public BookShelfListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ShelfScrollDetector(this);
    }

    public void setScrollListener(BookShelfScrollListener listener) {
        detector.setListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first, even ones a child later consumes. The return value
        // still comes from the normal dispatch, so scrolling and item clicks behave as in a plain
        // ListView.
        detector.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }
}
