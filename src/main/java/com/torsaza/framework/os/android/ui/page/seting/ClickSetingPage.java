/*
 * Builds a scrolling page that edits the viewer's TextGestureSetting in place. It has a two-way
 * choice of tap areas mapped through AREA_VALUES, a check box for the middle-tap menu, and a
 * slider for the tap interval. Values are only stored; nothing here notifies the viewer.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.SettingRows;

/**
 * Tapping the page: which screen areas turn the page, the menu on a tap in the middle, and the
 * least time between two taps.
 */
public class ClickSetingPage extends ScrollView {

    private static final String[] AREAS = {"点击左右两侧翻页", "点击上下两侧翻页"};
    private static final int[] AREA_VALUES = {TextGestureSetting.CLK_AREA_LEFT_AND_RIGHT,
            TextGestureSetting.CLK_AREA_TOP_AND_BOTTOM};

    private final AndroidKJViewer viewer;

    public ClickSetingPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        final TextGestureSetting g = viewer.setting.txtGesture;
        LinearLayout page = SettingRows.newPage(ctx);
        // A gtclkMode outside AREA_VALUES gives -1, and the row then opens on the left-and-right
        // choice.
        int area = SettingRows.indexOf(AREA_VALUES, g.gtclkMode);
        SettingRows.addChoice(page, "翻页区域", AREAS, area < 0 ? 0 : area, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                g.gtclkMode = AREA_VALUES[which];
            }
        });
        SettingRows.addCheck(page, "点击屏幕中间显示菜单", g.gtShowMenu, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                g.gtShowMenu = isChecked;
            }
        });
        // The slider steps from 0 to 10, and each step reads as 100 ms in the label, so 3 shows
        // 300 and 0 shows unlimited. The stored value is the raw step, written only on user moves.
        SettingRows.addSeek(page, "连续点击间隔", 0, 10, g.gtClickInterval, new SettingRows.OnValueListener() {
            @Override
            public String onValue(int value, boolean fromUser) {
                if (fromUser) {
                    g.gtClickInterval = value;
                }
                return value == 0 ? "不限" : (value * 100) + "毫秒";
            }
        });
        addView(page);
    }
}
