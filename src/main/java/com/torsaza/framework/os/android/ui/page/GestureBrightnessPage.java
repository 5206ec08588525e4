/*
 * Builds a scrolling page holding only the edge and two-finger gesture switches, bound to the
 * viewer's gesture settings. addEdgeGestures has package access, so GesturePage adds the same
 * three rows to its own page.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Screen gestures of the reader: sliding along the left edge sets the brightness, along the right
 * edge the font size, and two fingers zoom.
 */
public class GestureBrightnessPage extends ScrollView {

    private final AndroidKJViewer viewer;

    public GestureBrightnessPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        addEdgeGestures(page, viewer.setting.txtGesture);
        addView(page);
    }

    /**
     * adds the switches of the edge and two-finger gestures.
     */
    static void addEdgeGestures(LinearLayout page, final TextGestureSetting g) {
        // Each switch writes its flag straight into the given settings object when toggled. No
        // change event is fired here, and each switch starts from the flag's current value.
        SettingRows.addCheck(page, "左侧上下滑动调节亮度", g.gtlt2lbIsAdjustBrightness,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        g.gtlt2lbIsAdjustBrightness = isChecked;
                    }
                });
        SettingRows.addCheck(page, "右侧上下滑动调节字号", g.gtrt2tbIsDynaimcZoom,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        g.gtrt2tbIsDynaimcZoom = isChecked;
                    }
                });
        SettingRows.addCheck(page, "双指缩放字号", g.gtMultiPtsZoom, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                g.gtMultiPtsZoom = isChecked;
            }
        });
    }
}
