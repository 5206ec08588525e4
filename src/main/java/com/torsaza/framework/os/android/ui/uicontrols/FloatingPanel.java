/*
 * Holds at most one floating toolbar. setFloatingTextToolbar replaces any previous content and
 * records the anchor and area. place measures the toolbar and sets its top margin from that area
 * and the panel height. smartSetPos moves the same toolbar for a new area, and onSizeChanged
 * places it again after each resize, since the panel height decides which side fits.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layer over the page that carries a floating toolbar. The toolbar is placed above a given area
 * when there is room, otherwise below it, otherwise in the middle.
 */
public class FloatingPanel extends FrameLayout {

    /** Horizontal placement of the toolbar: 0 left, 1 right, 2 centred. */
    private int anchor = 2;
    /**
     * The toolbar now shown; null after clearContentView, which makes place do nothing.
     */
    private View content;
    /**
     * Top and bottom of the area the toolbar sits beside, in panel coordinates.
     */
    private int areaTop;
    private int areaBottom;

    public FloatingPanel(Context context) {
        super(context);
    }

    /**
     * Replaces the content by a toolbar of the given buttons.
     *
     * @param y top of the area the toolbar belongs to
     * @param anchor 0 left, 1 right, 2 centred
     */
    public void setFloatingTextToolbar(int y, int anchor, int[] resTitles, int[] resCmdIds,
            FloatingTextToolbar.OnClickListener listener, Object target) {
        clearContentView();
        this.anchor = anchor;
        FloatingTextToolbar bar = new FloatingTextToolbar(getContext(), resTitles, resCmdIds, listener, target);
        // The toolbar takes its own clicks; taps beside it reach the panel or the page below.
        bar.setClickable(true);
        content = bar;
        addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
        // A single y is treated as a zero-height area, so the toolbar goes just above y or,
        // without room there, starts at y.
        areaTop = areaBottom = y;
        place();
    }

    /** Places the toolbar next to the area from top to bottom (panel coordinates). */
    public void smartSetPos(int top, int bottom) {
        areaTop = top;
        areaBottom = bottom;
        place();
    }

    public void clearContentView() {
        removeAllViews();
        content = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (content != null) {
            // The position depends on the panel's height, known only once it is laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    place();
                }
            });
        }
    }

    private void place() {
        if (content == null) {
            return;
        }
        // Before the first layout the panel has no size yet, so the display size is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        int h = content.getMeasuredHeight();
        int top;
        // Example with height 800 and a toolbar 60 high: area 100 to 150 gives top 40, above it;
        // area 30 to 150 has no room above, so top is 150; area 30 to 780 fits neither side, so it
        // is centred at 370.
        if (areaTop - h >= 0) {
            top = areaTop - h;
        } else if (areaBottom + h <= height) {
            top = areaBottom;
        } else {
            top = (height - h) / 2;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
        lp.gravity = gravity();
        // Clamped at 0 for a toolbar taller than the panel, where the centring gives a negative
        // top.
        lp.topMargin = Math.max(0, top);
        content.setLayoutParams(lp);
    }

    private int gravity() {
        switch (anchor) {
            case 0:
                return Gravity.TOP | Gravity.LEFT;
            case 1:
                return Gravity.TOP | Gravity.RIGHT;
            default:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
    }
}
