/*
 * Base of the reader's pop-up panels: subclasses fill the strip with their rows in their
 * constructors and implement refresh to show the viewer's current values. show always calls
 * refresh before the panel becomes visible, so the panel never opens with stale values. hide runs
 * the exit animation only when the panel is open. Subclasses call saveSetting after each change
 * they make.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * A reader panel over the page (font, theme, page-turn mode): a dark strip that shows the values
 * in use each time it opens, with an optional animation; its changes are saved with the reader's
 * settings.
 */
public abstract class KReaderPanel extends LinearLayout {

    protected KReaderPanel(Context context, int orientation, int verticalPadding) {
        super(context);
        setOrientation(orientation);
        setBackgroundColor(0xee1e1e1e);
        setClickable(true);
        setPadding(dp(12), dp(verticalPadding), dp(12), dp(verticalPadding));
    }

    public void show(int aniRes) {
        refresh();
        setVisibility(VISIBLE);
        startAni(aniRes);
    }

    /** @param aniRes exit animation, or 0 for none */
    public void hide(int aniRes) {
        if (getVisibility() == VISIBLE) {
            // The animation starts before the view goes GONE.
            startAni(aniRes);
            setVisibility(GONE);
        }
    }

    public boolean getShowStatus() {
        return getVisibility() == VISIBLE;
    }

    /** Shows the values in use. */
    protected abstract void refresh();

    /** Keeps the reader's settings. */
    protected static void saveSetting(AndroidKJViewer viewer) {
        StorageService storage = StorageService.instance();
        // Nothing is saved when the storage service has no instance or there is no viewer.
        if (storage != null && viewer != null) {
            storage.saveSetting(viewer.setting);
        }
    }

    private void startAni(int aniRes) {
        // A value of 0 means no animation, and a resource that fails to load is ignored, so show
        // and hide still change the visibility.
        if (aniRes != 0) {
            try {
                startAnimation(AnimationUtils.loadAnimation(getContext(), aniRes));
            } catch (Exception e) {
                // Missing animation: the panel just appears or disappears.
            }
        }
    }

    protected TextView label(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    protected int dp(int v) {
        // Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5, which gives 8 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
