/*
 * Manages two children in a vertical layout. Child 0 is a panel that is hidden after inflation and
 * then opened or closed; child 1 is the content, remeasured to the layout's full height.
 * openTopView and closeTopView flip the open flag at once. When asked to animate, they grow or
 * shrink the panel's layout height with one ValueAnimator, cancelling any running one first. With
 * fewer than two children both calls do nothing.
 */
package com.torsaza.framework.os.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a top panel that can be opened above the content (its
 * other child), pushing it down, or folded away. It starts folded.
 */
public class DragTopLayout extends LinearLayout {

    private static final long DURATION = 250;

    /**
     * Set at the start of an open or close, before any animation ends. A repeated call in the same
     * direction is therefore ignored, even mid-animation.
     */
    private boolean open;
    /**
     * The running height animation, or null. At most one runs at a time, because each new one
     * cancels the last.
     */
    private ValueAnimator animator;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View top = topView();
        if (top != null) {
            // Hidden without changing the open flag, which starts false, so the first openTopView
            // call goes ahead.
            top.setVisibility(GONE);
        }
    }

    /** The content keeps the layout's full height: an open top view pushes it down, not smaller. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getChildCount() >= 2 ? getChildAt(1) : null;
        if (content != null && content.getVisibility() != GONE) {
            // The content is forced to exactly the layout's height. With the panel open, the
            // content's lower part lies past the layout's bottom edge instead of being squeezed.
            content.measure(MeasureSpec.makeMeasureSpec(content.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    public void openTopView(boolean anim) {
        View top = topView();
        if (top == null || open) {
            return;
        }
        open = true;
        // Must come before setVisibility(VISIBLE). ValueAnimator.cancel also runs the end
        // listener, which for a closing animation hides the panel; doing it first keeps the panel
        // shown.
        cancelAnimation();
        ViewGroup.LayoutParams lp = top.getLayoutParams();
        // Clears any fixed height that an earlier animation frame left, so the panel shows at its
        // natural size.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        top.setLayoutParams(lp);
        top.setVisibility(VISIBLE);
        if (!anim) {
            return;
        }
        // Before the first layout getWidth() is 0, so the screen width is used to measure the
        // panel instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // An unbounded height spec gives the panel's natural height, which becomes the end value
        // of the animation.
        top.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Grows the layout height from 0 to the measured height over 250 ms.
        animateHeight(top, 0, top.getMeasuredHeight(), true);
    }

    public void closeTopView(boolean anim) {
        View top = topView();
        if (top == null || !open) {
            return;
        }
        open = false;
        cancelAnimation();
        // A panel with no laid-out height has nothing to shrink, so it is hidden at once.
        if (!anim || top.getHeight() == 0) {
            top.setVisibility(GONE);
            return;
        }
        // Shrinks from the current on-screen height to 0. The end listener then hides the panel.
        animateHeight(top, top.getHeight(), 0, false);
    }

    private View topView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void animateHeight(final View top, int from, int to, final boolean opening) {
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.setDuration(DURATION);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                ViewGroup.LayoutParams lp = top.getLayoutParams();
                // Each frame writes a fixed pixel height. setLayoutParams requests a new layout,
                // so the content moves with the panel.
                lp.height = (Integer) a.getAnimatedValue();
                top.setLayoutParams(lp);
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                ViewGroup.LayoutParams lp = top.getLayoutParams();
                // Height goes back to wrap_content when the animation ends, including on cancel,
                // so later content changes resize the panel. A close also hides the panel here.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                top.setLayoutParams(lp);
                if (!opening) {
                    top.setVisibility(GONE);
                }
            }
        });
        animator = va;
        va.start();
    }
}
