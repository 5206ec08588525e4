/*
 * Builds a scrolling page of switches that write straight into the viewer's gesture settings:
 * swiping left and right, swiping up and down, and the menu on a centre tap. The three rows shared
 * with GestureBrightnessPage follow them.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Touch gestures of the reader: what sliding left/right and up/down does, the menu on a tap in the
 * middle, and the edge and two-finger gestures.
 */
public class GesturePage extends ScrollView {

    private final AndroidKJViewer viewer;

    public GesturePage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        // The settings object is captured once, and the listeners change its fields in place
        // without firing any event, so anything holding the same object sees the new values.
        final TextGestureSetting g = viewer.setting.txtGesture;
        LinearLayout page = SettingRows.newPage(ctx);
        SettingRows.addCheck(page, "左右滑动翻页", g.gtl2rIsTurnPage, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                g.gtl2rIsTurnPage = isChecked;
            }
        });
        SettingRows.addCheck(page, "上下滑动滚屏", g.gtt2bIsAniScroll, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                g.gtt2bIsAniScroll = isChecked;
            }
        });
        SettingRows.addCheck(page, "点击屏幕中间显示菜单", g.gtShowMenu, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                g.gtShowMenu = isChecked;
            }
        });
        // The shared rows are added to this same layout after the three above, so both pages show
        // the same edge switches bound to the same settings.
        GestureBrightnessPage.addEdgeGestures(page, g);
        addView(page);
    }
}
