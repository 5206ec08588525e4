package com.torsaza.framework.os.android.ui.uicontrols.widget;

/**
 * Adapter of the app's ViewPager: the support library's PagerAdapter under the app's name.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
