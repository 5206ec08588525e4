package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AndroidUtil;

/**
 * Screen settings of the reader: brightness (or the system's), orientation, screen timeout, the
 * status bar and the reading info in full screen.
 */
public class ScreenSettingPage extends ScrollView {

    private static final String[] ORIENTATIONS = {"自动旋转", "竖屏", "横屏"};
    private static final int[] ORIENTATION_VALUES = {1, 2, 3};
    private static final String[] TIMEOUTS = {"屏幕常亮", "系统默认", "5分钟", "30分钟"};
    private static final int[] TIMEOUT_MS = {0, 0, 300 * 1000, 1800 * 1000};

    private final AndroidKJViewer viewer;
    private SeekBar brightness;
    private CheckBox followSystem;

    public ScreenSettingPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        int light = viewer.setting.globSetting.screenLight;
        followSystem = SettingRows.addCheck(page, "跟随系统亮度", light < 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                brightness.setEnabled(!isChecked);
                viewer.setBrightness(isChecked ? -1 : Math.max(brightness.getProgress() + 1, 1));
            }
        });
        brightness = SettingRows.addSeek(page, "亮度", 1, 100, light < 0 ? 50 : light, new SettingRows.OnValueListener() {
            @Override
            public String onValue(int value, boolean fromUser) {
                if (fromUser && !followSystem.isChecked()) {
                    viewer.setBrightness(value);
                }
                return value + "%";
            }
        });
        brightness.setEnabled(light >= 0);

        int orientation = SettingRows.indexOf(ORIENTATION_VALUES, viewer.setting.globSetting.screenMode);
        SettingRows.addChoice(page, "屏幕方向", ORIENTATIONS, orientation, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                viewer.setting.globSetting.screenMode = ORIENTATION_VALUES[which];
                AndroidHardware.setActivityOrientation(viewer.getActivity(), ORIENTATION_VALUES[which]);
            }
        });

        int timeout = viewer.setting.globSetting.screenCanSuspend;
        SettingRows.addChoice(page, "屏幕休眠", TIMEOUTS, timeout >= 0 && timeout < TIMEOUTS.length ? timeout : 1,
                new SettingRows.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        viewer.setting.globSetting.screenCanSuspend = which;
                        AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(), which, TIMEOUT_MS[which]);
                    }
                });

        SettingRows.addCheck(page, "显示系统状态栏", viewer.setting.globSetting.showSysCaptionBar,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.globSetting.showSysCaptionBar = isChecked;
                        if (isChecked) {
                            viewer.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        } else {
                            viewer.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        }
                        AndroidUtil.setStatusBar(viewer.getActivity(), isChecked);
                    }
                });

        SettingRows.addInfoInFullScreen(page, viewer);
        addView(page);
    }
}
