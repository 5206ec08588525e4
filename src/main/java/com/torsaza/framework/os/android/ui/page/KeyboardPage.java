package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Page turning by keys: whether the volume keys turn pages (in text and pictures), and which one
 * goes forward.
 */
public class KeyboardPage extends ScrollView {

    /**
     * viewer commands bound to the keys: previous and next page.
     */
    private static final int CMD_PREV_PAGE = 0x75;
    private static final int CMD_NEXT_PAGE = 0x74;

    private static final String[] MODES = {"不用音量键翻页", "音量减键下一页", "音量加键下一页"};

    private final AndroidKJViewer viewer;

    public KeyboardPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        int up = viewer.setting.txtKeyboard.keyVolUp;
        int mode = up == CMD_PREV_PAGE ? 1 : (up == CMD_NEXT_PAGE ? 2 : 0);
        SettingRows.addChoice(page, "音量键翻页", MODES, mode, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                int keyUp = 0;
                int keyDown = 0;
                if (which == 1) {
                    keyUp = CMD_PREV_PAGE;
                    keyDown = CMD_NEXT_PAGE;
                } else if (which == 2) {
                    keyUp = CMD_NEXT_PAGE;
                    keyDown = CMD_PREV_PAGE;
                }
                viewer.setting.txtKeyboard.keyVolUp = keyUp;
                viewer.setting.txtKeyboard.keyVolDown = keyDown;
                viewer.setting.picKeyboard.keyVolUp = keyUp;
                viewer.setting.picKeyboard.keyVolDown = keyDown;
            }
        });
        addView(page);
    }
}
