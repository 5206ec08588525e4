/*
 * Keeps one item view per adapter position in mItemViews; populate rebuilds it on setAdapter and
 * on every data-set change. onMeasure measures each item at the column width and drops it into the
 * currently shortest column to get the content height. onLayout repeats the same shortest-column
 * choice in the same order, so items land where they were measured, and it records each column's
 * first top and running bottom. Scrolling moves the whole view with scrollTo, driven by drags and
 * by an OverScroller fling, and is always clamped to 0..content height minus view height.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Scrolling grid whose items keep their own heights: each item goes into the column that is
 * shortest so far, under an optional header view. Item views come from obtainView, which
 * subclasses may extend; when the data changes, the view an item had is offered for reuse.
 */
public class StaggeredGridView extends ViewGroup {

    private static final int DEFAULT_COLUMNS = 2;

    private ListAdapter mAdapter;
    private int mColCount = DEFAULT_COLUMNS;
    /**
     * Set to 4 dp in the constructor; used between columns, at both outer edges and between
     * stacked items.
     */
    private int mItemMargin;
    /** Top of the first item of each column, in view coordinates (scroll applied). */
    int[] mItemTops = new int[DEFAULT_COLUMNS];
    /** Bottom of the last item of each column, in content coordinates. */
    private int[] mItemBottoms = new int[DEFAULT_COLUMNS];
    /** Height of the header view, 0 without one. */
    int mHeaderViewHeight;
    private View mHeaderView;
    private final ArrayList<View> mItemViews = new ArrayList<View>();
    /**
     * Runs parallel to mItemViews and holds the view type each view was made for, so populate only
     * reuses an old view of the same type.
     */
    private final ArrayList<Integer> mItemTypes = new ArrayList<Integer>();
    /**
     * Sum of padding, header, margins and the tallest column; it sets the scroll limit and the
     * scroll bar range.
     */
    private int mContentHeight;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mLastMotionY;
    /**
     * Y of the ACTION_DOWN; a drag starts once movement from here passes the touch slop.
     */
    private float mDownY;
    private boolean mBeingDragged;

    /**
     * A change and an invalidation both rebuild every item view.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        mItemMargin = (int) (4 * context.getResources().getDisplayMetrics().density);
        setVerticalScrollBarEnabled(true);
        setWillNotDraw(false);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // The old adapter's views are removed before any are made from the new adapter, so no view
        // is reused across adapters.
        removeAllItems();
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        populate();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setColumnCount(int count) {
        // Zero or negative counts become one column, which also keeps columnWidth from dividing by
        // zero.
        if (count < 1) {
            count = 1;
        }
        if (count != mColCount) {
            mColCount = count;
            mItemTops = new int[count];
            mItemBottoms = new int[count];
            requestLayout();
        }
    }

    /** View above the items, scrolling with them; null removes it. */
    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        if (header != null) {
            // Index 0 puts the header ahead of the item views in child order.
            addView(header, 0);
        }
        requestLayout();
    }

    /**
     * Gives the view for an item.
     *
     * @param optScrap the view the item had before the data changed, or null
     * @param reuse whether optScrap may be reused
     */
    View obtainView(int position, View optScrap, boolean reuse) {
        // Called only from populate, where mAdapter is non-null because the count is 0 without an
        // adapter.
        return mAdapter.getView(position, reuse ? optScrap : null, this);
    }

    private void removeAllItems() {
        for (View v : mItemViews) {
            removeView(v);
        }
        mItemViews.clear();
        mItemTypes.clear();
    }

    /** Rebuilds the item views from the adapter, offering each position its old view. */
    private void populate() {
        // Copies of the old views and types, taken before the lists are cleared, form the reuse
        // pool.
        ArrayList<View> old = new ArrayList<View>(mItemViews);
        ArrayList<Integer> oldTypes = new ArrayList<Integer>(mItemTypes);
        mItemViews.clear();
        mItemTypes.clear();
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            // Reuse goes by position: the old view at the same index is offered only when its
            // recorded type equals the new type. Example: old types [0, 1] and a new type 0 at
            // position 1 give position 1 no scrap.
            View scrap = i < old.size() && oldTypes.get(i) == type ? old.get(i) : null;
            View v = obtainView(i, scrap, scrap != null);
            // A null view is left out of the grid.
            if (v == null) {
                continue;
            }
            // A reused view is already a child; any other view is detached from its current parent
            // first, since a view can have only one parent.
            if (v.getParent() != this) {
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                addView(v);
            }
            mItemViews.add(v);
            mItemTypes.add(type);
        }
        // Old views that the adapter did not hand back again are taken out of the layout.
        for (View v : old) {
            if (!mItemViews.contains(v)) {
                removeView(v);
            }
        }
        requestLayout();
        invalidate();
    }

    private int columnWidth(int width) {
        // Each column has a margin on both sides, shared between neighbours, so n columns need n +
        // 1 margins. Example: width 720, no padding, margin 8 and 2 columns give (720 - 24) / 2 =
        // 348.
        int avail = width - getPaddingLeft() - getPaddingRight() - mItemMargin * (mColCount + 1);
        return Math.max(0, avail / mColCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int colWidth = columnWidth(width);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY);
        int[] bottoms = new int[mColCount];
        // Reset on every pass, so a removed or GONE header adds no height.
        mHeaderViewHeight = 0;
        if (mHeaderView != null && mHeaderView.getVisibility() != GONE) {
            mHeaderView.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY), childHeightSpec(mHeaderView));
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
        for (View v : mItemViews) {
            if (v.getVisibility() == GONE) {
                continue;
            }
            v.measure(childWidthSpec, childHeightSpec(v));
            // Makes the same choice, in the same order, as onLayout, so the measured columns and
            // the laid-out columns agree; ties go to the lowest index.
            int col = shortest(bottoms);
            bottoms[col] += v.getMeasuredHeight() + mItemMargin;
        }
        int tallest = 0;
        for (int b : bottoms) {
            tallest = Math.max(tallest, b);
        }
        // Example: padding 0, header 100, margin 8 and tallest column 600 give 708. Each column's
        // sum already includes one margin under its last item.
        mContentHeight = getPaddingTop() + mHeaderViewHeight + mItemMargin + tallest + getPaddingBottom();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // UNSPECIFIED takes the full content height, AT_MOST caps it at the offered size and
        // EXACTLY takes the offered size; whatever does not fit is reached by scrolling.
        int height = heightMode == MeasureSpec.UNSPECIFIED ? mContentHeight
                : heightMode == MeasureSpec.AT_MOST ? Math.min(mContentHeight, MeasureSpec.getSize(heightMeasureSpec))
                        : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private static int childHeightSpec(View v) {
        LayoutParams lp = v.getLayoutParams();
        // Only a positive fixed height is enforced; MATCH_PARENT, WRAP_CONTENT and 0 all let the
        // view measure its own height.
        if (lp != null && lp.height > 0) {
            return MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    private static int shortest(int[] bottoms) {
        int col = 0;
        for (int i = 1; i < bottoms.length; i++) {
            if (bottoms[i] < bottoms[col]) {
                col = i;
            }
        }
        return col;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int colWidth = columnWidth(width);
        // Layout works in content coordinates; scrolling shifts all children by scrollY without a
        // new layout.
        int top = getPaddingTop();
        if (mHeaderView != null && mHeaderView.getVisibility() != GONE) {
            mHeaderView.layout(getPaddingLeft(), top, getPaddingLeft() + mHeaderView.getMeasuredWidth(),
                    top + mHeaderView.getMeasuredHeight());
            top += mHeaderView.getMeasuredHeight();
        }
        int itemsTop = top + mItemMargin;
        int[] firstTops = new int[mColCount];
        for (int i = 0; i < mColCount; i++) {
            mItemBottoms[i] = itemsTop;
            // -1 marks a column that has no item yet; such a column reports the items' start as
            // its top.
            firstTops[i] = -1;
        }
        for (View v : mItemViews) {
            if (v.getVisibility() == GONE) {
                continue;
            }
            int col = shortest(mItemBottoms);
            // Example: padding 0, margin 8 and column width 348 put column 0 at x 8 and column 1
            // at 8 + 356 = 364.
            int left = getPaddingLeft() + mItemMargin + col * (colWidth + mItemMargin);
            int y = mItemBottoms[col];
            v.layout(left, y, left + colWidth, y + v.getMeasuredHeight());
            if (firstTops[col] < 0) {
                firstTops[col] = y;
            }
            // Each entry ends as the bottom of its column's last item plus one margin, which is
            // where the next item in that column would go.
            mItemBottoms[col] = y + v.getMeasuredHeight() + mItemMargin;
        }
        for (int i = 0; i < mColCount; i++) {
            // The current scroll is subtracted so the values are in view coordinates;
            // onScrollChanged keeps them in step after that.
            mItemTops[i] = (firstTops[i] < 0 ? itemsTop : firstTops[i]) - getScrollY();
        }
        // A shorter content after a data change may leave the old offset past the end.
        scrollTo(0, clampScroll(getScrollY()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (int i = 0; i < mItemTops.length; i++) {
            mItemTops[i] += oldt - t;
        }
    }

    private int maxScroll() {
        // Zero when the content fits, so content shorter than the view cannot scroll.
        return Math.max(0, mContentHeight - getHeight());
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, maxScroll()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Never less than the view's height, so the scroll range is never smaller than the visible
        // extent.
        return Math.max(mContentHeight, getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Clamped again, so a content height that shrank during the fling cannot leave the
            // view past the end.
            scrollTo(0, clampScroll(mScroller.getCurrY()));
            // Asks for another frame until the scroller reports that it is finished.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastMotionY = ev.getY();
                // A touch that lands during a fling counts as a drag at once, and the fling is
                // stopped.
                mBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mBeingDragged = true;
                    // Restarts the delta from here, so the slop distance is not applied as a jump
                    // on the first scroll.
                    mLastMotionY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        // Returning true takes the gesture away from the child under the finger.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownY = mLastMotionY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                if (!mBeingDragged && Math.abs(y - mDownY) > mTouchSlop) {
                    mBeingDragged = true;
                }
                if (mBeingDragged) {
                    // A finger moving up gives a positive dy and moves further down the content.
                    // Example: last y 500 and now 480 give dy 20.
                    int dy = (int) (mLastMotionY - y);
                    scrollTo(0, clampScroll(getScrollY() + dy));
                    // Stops ancestors from taking the gesture once this view is scrolling.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mLastMotionY = y;
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (mBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int vy = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(vy) > mMinFlingVelocity) {
                        // The velocity is negated because a finger moving up (negative vy) must
                        // increase scrollY; the fling stays within 0..maxScroll.
                        mScroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, maxScroll());
                        postInvalidateOnAnimation();
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void endDrag() {
        mBeingDragged = false;
        if (mVelocityTracker != null) {
            // The tracker is recycled here, and the next event obtains a new one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
