package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.PluginUtil;

/**
 * The reader's own plugins (PDF/comic reader, book search engine, voice input): whether each is
 * used, whether it is installed, and its installation.
 */
public class OfficialPluginPage extends ScrollView {

    private final AndroidKJViewer viewer;
    private TextView pdfState, mxState, voiceState;

    public OfficialPluginPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(final Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);

        SettingRows.addLabel(page, "PDF/漫画插件");
        SettingRows.addCheck(page, "使用PDF/漫画插件", viewer.setting.pluginSetting.pdfIsEnable,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.pluginSetting.pdfIsEnable = isChecked;
                        viewer.setting.pluginSetting.comicIsEnable = isChecked;
                    }
                });
        pdfState = SettingRows.addButton(page, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginUtil.pluginPdfHasInstalled(ctx)) {
                    ToastHelper.show(ctx, "插件已安装");
                } else {
                    PluginUtil.installPdfPlugin(ctx);
                }
            }
        });

        SettingRows.addLabel(page, "第三方搜书引擎");
        SettingRows.addCheck(page, "使用搜书引擎", viewer.setting.pluginSetting.mxIsEnable,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.pluginSetting.mxIsEnable = isChecked;
                    }
                });
        mxState = SettingRows.addButton(page, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginUtil.pluginMxHasInstalled(ctx)) {
                    ToastHelper.show(ctx, "插件已安装");
                } else {
                    PluginUtil.installMxPlugin(ctx);
                }
            }
        });

        SettingRows.addLabel(page, "语音输入");
        SettingRows.addCheck(page, "使用语音输入", viewer.setting.pluginSetting.voiceIsEnable,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        viewer.setting.pluginSetting.voiceIsEnable = isChecked;
                    }
                });
        voiceState = SettingRows.addButton(page, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginUtil.pluginVoiceHasInstalled(ctx)) {
                    ToastHelper.show(ctx, "插件已安装");
                } else {
                    PluginUtil.installVoicePlugin(ctx);
                }
            }
        });
        addView(page);
        updateStates();
    }

    private void updateStates() {
        Context ctx = getContext();
        pdfState.setText(PluginUtil.pluginPdfHasInstalled(ctx) ? "已安装" : "未安装，点击安装");
        mxState.setText(PluginUtil.pluginMxHasInstalled(ctx) ? "已安装" : "未安装，点击安装");
        voiceState.setText(PluginUtil.pluginVoiceHasInstalled(ctx) ? "已安装" : "未安装，点击安装");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && pdfState != null) {
            updateStates();
        }
    }
}
