package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.model.viewer.config.TextFont;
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
        SettingRows.addSeek(page, "字号", 8, 60, viewer.setting.txtTheme.font.size, new SettingRows.OnValueListener() {
            @Override
            public String onValue(int value, boolean fromUser) {
                if (fromUser) {
                    TextFont f = (TextFont) viewer.setting.txtTheme.font.clone();
                    f.size = value;
                    viewer.changeFont(f);
                }
                return Integer.toString(value);
            }
        });
        int light = viewer.setting.globSetting.screenLight;
        SettingRows.addSeek(page, "亮度", 1, 100, light < 0 ? 50 : light, new SettingRows.OnValueListener() {
            @Override
            public String onValue(int value, boolean fromUser) {
                if (fromUser) {
                    viewer.setBrightness(value);
                }
                return value + "%";
            }
        });
        SettingRows.addCheck(page, "夜间模式", !viewer.readingIsDaytimeMode(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == viewer.readingIsDaytimeMode()) {
                    viewer.onCmd_DayNeightMOde();
                }
            }
        });
        addView(page);
    }
}
