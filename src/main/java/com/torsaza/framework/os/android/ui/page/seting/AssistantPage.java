/*
 * Builds a scrolling page of five check boxes, each writing one flag straight into the viewer's
 * settings. Two flags go to the global settings and three to the text settings object held as t.
 * No listener fires a viewer event or touches the open book; the flags are only stored.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.SettingRows;

/**
 * Reading habits: start-up and quit behaviour, searching from the start, opening the next file at
 * the end, and keeping the last line when turning the page.
 */
public class AssistantPage extends ScrollView {

    private final AndroidKJViewer viewer;

    public AssistantPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        // Captured once as final, so every listener writes to this same object; if
        // viewer.setting.txtSetting were later replaced, this page would not see the new object.
        final TextNormalSetting t = viewer.setting.txtSetting;
        LinearLayout page = SettingRows.newPage(ctx);
        // The box is the inverse of startupShowBookShelf: checked means open the last book, so the
        // listener stores !isChecked, and a stored true shows the box unchecked.
        SettingRows.addCheck(page, "启动时打开上次阅读的书", !viewer.setting.globSetting.startupShowBookShelf,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.globSetting.startupShowBookShelf = !isChecked;
                    }
                });
        SettingRows.addCheck(page, "退出阅读时提示", viewer.setting.globSetting.showQuitConfirmDlg,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.globSetting.showQuitConfirmDlg = isChecked;
                    }
                });
        SettingRows.addCheck(page, "搜索从头开始", t.isSearchFromBegin, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                t.isSearchFromBegin = isChecked;
            }
        });
        SettingRows.addCheck(page, "读完自动打开下一个文件", t.autoNextFile, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                t.autoNextFile = isChecked;
            }
        });
        SettingRows.addCheck(page, "翻页时保留上页末行", t.saveLastLine, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                t.saveLastLine = isChecked;
            }
        });
        addView(page);
    }
}
