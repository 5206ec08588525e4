/*
 * Four equal buttons, in the order of the mode constants, choose how pages turn, and the current
 * mode is shown in red. choose maps a mode onto the viewer: the simulated page switches the viewer
 * to page model 1, and the other modes switch it to model 0 and set a turn animation in the media
 * settings. currentMode reads the same state back, so refresh always shows what the viewer is
 * doing.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Reader panel for the page-turn mode: simulated page (the drag tool), slide, scroll or none,
 * the same four modes as the reader settings screen.
 */
public class KReaderSetShowMethod extends KReaderPanel {

    /**
     * Mode numbers are also the button indexes, so buttons[i] stands for mode i.
     */
    private static final int MODE_SIMULATE = 0, MODE_SLIDE = 1, MODE_ROLL = 2, MODE_NONE = 3;
    private static final String[] TITLES = { "仿真", "滑屏", "滚动", "无" };
    private static final int SELECTED_COLOR = 0xffd74738;

    private final AndroidKJViewer viewer;
    private final TextView[] buttons = new TextView[TITLES.length];

    public KReaderSetShowMethod(Context context, AndroidKJViewer viewer) {
        super(context, HORIZONTAL, 12);
        this.viewer = viewer;
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < TITLES.length; i++) {
            final int mode = i;
            TextView b = label(TITLES[i]);
            b.setGravity(Gravity.CENTER);
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(mode);
                }
            });
            buttons[i] = b;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1.0f);
            lp.leftMargin = lp.rightMargin = dp(6);
            addView(b, lp);
        }
    }

    private void choose(int mode) {
        // A tap with no open book does nothing, and the highlight does not change.
        if (viewer == null || !viewer.isOpen()) {
            return;
        }
        if (mode == MODE_SIMULATE) {
            viewer.onCmd_ChoosePageModel(1);
        } else {
            viewer.onCmd_ChoosePageModel(0);
            // Slide stores 14, scroll 1 and none 0; currentMode reads 0 and 1 back as none and
            // scroll, and any other value as slide.
            viewer.setting.mediaSetting.setTxtTurnPageAni(mode == MODE_SLIDE ? 14 : mode == MODE_ROLL ? 1 : 0);
        }
        saveSetting(viewer);
        refresh();
    }

    /** The drag tool counts as the simulated page whatever the animation is. */
    private int currentMode() {
        if (viewer == null) {
            // -1 matches no button, so refresh greys all four.
            return -1;
        }
        if (viewer.isPaperMode()) {
            return MODE_SIMULATE;
        }
        switch (viewer.setting.mediaSetting.aniFXTxtNextPage.fxType) {
            case 0:
                return MODE_NONE;
            case 1:
                return MODE_ROLL;
            default:
                return MODE_SLIDE;
        }
    }

    @Override
    protected void refresh() {
        int cur = currentMode();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setBackgroundColor(i == cur ? SELECTED_COLOR : 0xff3a3a3a);
        }
    }
}
