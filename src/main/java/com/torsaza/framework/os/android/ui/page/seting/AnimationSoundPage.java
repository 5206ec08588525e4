/*
 * Builds a scrolling page with a four-way animation choice and a sound check box, both working on
 * the viewer's media settings. The choice opens on the current state: simulated paper when the
 * viewer is in paper mode, otherwise a position derived from the text page-turn fxType. Picking a
 * choice switches the page model when a book is open. For the non-paper choices it also stores the
 * matching value from ANIMATION_FX.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.SettingRows;

/**
 * Page-turn animation (simulated paper, slide, scroll or none) and the page-turn sound.
 */
public class AnimationSoundPage extends ScrollView {

    private static final String[] ANIMATIONS = {"仿真翻页", "滑动", "滚动", "无"};
    /**
     * text page animation per choice; the simulated turn is the drag tool instead.
     */
    private static final int[] ANIMATION_FX = {-1, 14, 1, 0};

    private final AndroidKJViewer viewer;

    public AnimationSoundPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        int current;
        if (viewer.isPaperMode()) {
            current = 0;
        } else {
            int fx = viewer.setting.mediaSetting.aniFXTxtNextPage.fxType;
            // fxType 0 shows choice 3 and fxType 1 shows choice 2; every other value, 14 among
            // them, shows choice 1.
            current = fx == 0 ? 3 : (fx == 1 ? 2 : 1);
        }
        SettingRows.addChoice(page, "翻页动画", ANIMATIONS, current, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                if (which == 0) {
                    if (viewer.isOpen()) {
                        viewer.onCmd_ChoosePageModel(1);
                    }
                } else {
                    if (viewer.isOpen()) {
                        viewer.onCmd_ChoosePageModel(0);
                    }
                    // Index 0 never reaches this branch, so the -1 in ANIMATION_FX is never
                    // stored.
                    viewer.setting.mediaSetting.setTxtTurnPageAni(ANIMATION_FX[which]);
                }
            }
        });
        SettingRows.addCheck(page, "翻页音效", viewer.setting.mediaSetting.enableSoundFX,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.mediaSetting.enableSoundFX = isChecked;
                    }
                });
        addView(page);
    }
}
