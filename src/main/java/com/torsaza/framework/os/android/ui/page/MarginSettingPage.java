package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Page margins of the reading area (left, right, top, bottom, in pixels), kept in the work area and
 * in the current theme.
 */
public class MarginSettingPage extends ScrollView {

    private static final int MAX_MARGIN = 100;

    private final AndroidKJViewer viewer;
    private SeekBar left, right, top, bottom;

    public MarginSettingPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        left = SettingRows.addSeek(page, "左边距", 0, MAX_MARGIN, viewer.setting.workArea.pageHGap0,
                new SettingRows.OnValueListener() {
                    @Override
                    public String onValue(int value, boolean fromUser) {
                        if (fromUser) {
                            viewer.setting.workArea.pageHGap0 = value;
                            viewer.setting.txtTheme.padding.left = value;
                            apply();
                        }
                        return value + "像素";
                    }
                });
        right = SettingRows.addSeek(page, "右边距", 0, MAX_MARGIN, viewer.setting.workArea.pageHGap1,
                new SettingRows.OnValueListener() {
                    @Override
                    public String onValue(int value, boolean fromUser) {
                        if (fromUser) {
                            viewer.setting.workArea.pageHGap1 = value;
                            viewer.setting.txtTheme.padding.right = value;
                            apply();
                        }
                        return value + "像素";
                    }
                });
        top = SettingRows.addSeek(page, "上边距", 0, MAX_MARGIN, viewer.setting.workArea.pageVGap0,
                new SettingRows.OnValueListener() {
                    @Override
                    public String onValue(int value, boolean fromUser) {
                        if (fromUser) {
                            viewer.setting.workArea.pageVGap0 = value;
                            viewer.setting.txtTheme.padding.top = value;
                            apply();
                        }
                        return value + "像素";
                    }
                });
        bottom = SettingRows.addSeek(page, "下边距", 0, MAX_MARGIN, viewer.setting.workArea.pageVGap1,
                new SettingRows.OnValueListener() {
                    @Override
                    public String onValue(int value, boolean fromUser) {
                        if (fromUser) {
                            viewer.setting.workArea.pageVGap1 = value;
                            viewer.setting.txtTheme.padding.bottom = value;
                            apply();
                        }
                        return value + "像素";
                    }
                });
        addView(page);
    }

    private void apply() {
        viewer.resetKJViewerEnv();
        viewer.fireChangeWorkAreaSizeEvent(null);
    }

    /**
     * shows the margins in use again (after another theme was chosen).
     */
    public void refresh() {
        left.setProgress(viewer.setting.workArea.pageHGap0);
        right.setProgress(viewer.setting.workArea.pageHGap1);
        top.setProgress(viewer.setting.workArea.pageVGap0);
        bottom.setProgress(viewer.setting.workArea.pageVGap1);
    }
}
