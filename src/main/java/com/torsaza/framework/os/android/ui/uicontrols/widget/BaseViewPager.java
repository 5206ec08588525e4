/*
 * Adds nothing of its own: both constructors pass straight to the support library ViewPager, whose
 * paging, adapter and listeners it inherits.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the app's pagers: the support library's ViewPager (pages, adapter, page listeners).
 */
public class BaseViewPager extends android.support.v4.view.ViewPager {

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
