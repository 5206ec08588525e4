/*
 * Integer evaluator for NineOldAndroids animators. As a side effect of each evaluation, it sets
 * the interpolated value as the target view's layout width.
 */
package com.torsaza.framework.os.android.ui.uicontrols.animation.animator;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.IntEvaluator;

/**
 * Animates a view's width: each evaluated value is written to the view's layout width.
 */
public class WidthEvaluator extends IntEvaluator {

    private final View view;

    public WidthEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        Integer width = super.evaluate(fraction, startValue, endValue);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view without layout params is not resized, but the value is still returned to the
        // animator.
        if (lp != null) {
            lp.width = width;
            // Setting the params again triggers the new layout; changing the field alone would
            // not.
            view.setLayoutParams(lp);
        }
        return width;
    }
}
