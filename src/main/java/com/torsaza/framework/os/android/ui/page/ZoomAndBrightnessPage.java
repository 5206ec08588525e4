/*
 * Builds a scrolling page from SettingRows helpers: the shared font-size row, a brightness slider
 * and the shared night-mode row, all acting on the given viewer.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Quick settings of the reader: font size, brightness and day/night mode on one page.
 */
public class ZoomAndBrightnessPage extends ScrollView {

    private final AndroidKJViewer viewer;

    public ZoomAndBrightnessPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        SettingRows.addFontSize(page, viewer);
        int light = viewer.setting.globSetting.screenLight;
        // A negative stored screenLight starts the slider at 50 on its 1 to 100 range. Only user
        // drags call setBrightness, and every call returns the percent text for the value, for
        // example 40%.
        SettingRows.addSeek(page, "亮度", 1, 100, light < 0 ? 50 : light, new SettingRows.OnValueListener() {
            @Override
            public String onValue(int value, boolean fromUser) {
                if (fromUser) {
                    viewer.setBrightness(value);
                }
                return value + "%";
            }
        });
        SettingRows.addNightMode(page, viewer);
        addView(page);
    }
}
