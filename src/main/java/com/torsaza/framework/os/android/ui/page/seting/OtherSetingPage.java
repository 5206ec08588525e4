/*
 * Builds a scrolling page of info-area settings on the viewer: the shared full-screen info row, a
 * battery icon check box, an info font size slider and the shared night-mode row. Each change
 * writes its setting and fires a viewer event at once: an info event for the icon and a work-area
 * size event for the font size.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.SettingRows;

/**
 * Other parts of the reading page: the info line (battery icon, font size, in full screen) and
 * day/night mode.
 */
public class OtherSetingPage extends ScrollView {

    private final AndroidKJViewer viewer;

    public OtherSetingPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        SettingRows.addInfoInFullScreen(page, viewer);
        SettingRows.addCheck(page, "显示电池图标", viewer.setting.infoArea.showBatteryIcon,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.infoArea.showBatteryIcon = isChecked;
                        viewer.fireChangeInfoEvent(null);
                    }
                });
        // The slider spans 8 to 24. Only user moves store the size and fire the work-area event,
        // which is different from the info event used for the icon; other calls just return the
        // label, for example 12.
        SettingRows.addSeek(page, "信息栏字号", 8, 24, viewer.setting.infoArea.infoFontSize,
                new SettingRows.OnValueListener() {
                    @Override
                    public String onValue(int value, boolean fromUser) {
                        if (fromUser) {
                            viewer.setting.infoArea.infoFontSize = value;
                            viewer.fireChangeWorkAreaSizeEvent(null);
                        }
                        return Integer.toString(value);
                    }
                });
        SettingRows.addNightMode(page, viewer);
        addView(page);
    }
}
