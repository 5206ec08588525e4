/*
 * Builds a scrolling settings page with one row per pay plugin, each showing an installed or
 * not-installed label based on what PluginUtil reports. updateStates fills both labels once during
 * construction and again whenever the window becomes visible, so coming back from an installer
 * shows the new state. Only the second row has a click action. It reports an existing install;
 * otherwise it asks PluginUtil to install and shows a not-offered message when that returns false.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.PluginUtil;

/**
 * Third-party plugins the reader uses (the pay clients): whether each is installed, and its
 * installation where the reader offers one.
 */
public class ThirdPartyPluginPage extends ScrollView {

    private final AndroidKJViewer viewer;
    private TextView alipayState, tenpayState;

    public ThirdPartyPluginPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(final Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        SettingRows.addLabel(page, "支付宝");
        alipayState = SettingRows.addButton(page, "", null);
        SettingRows.addLabel(page, "财付通");
        tenpayState = SettingRows.addButton(page, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginUtil.pluginTenpayHasInstalled(ctx)) {
                    ToastHelper.show(ctx, "插件已安装");
                } else if (!PluginUtil.installTenpayPlugin(ctx)) {
                    ToastHelper.show(ctx, "暂不提供安装");
                }
            }
        });
        addView(page);
        updateStates();
    }

    private void updateStates() {
        Context ctx = getContext();
        alipayState.setText(PluginUtil.pluginAlipayHasInstalled(ctx) ? "已安装" : "未安装");
        tenpayState.setText(PluginUtil.pluginTenpayHasInstalled(ctx) ? "已安装" : "未安装");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The labels are set in initUI, so this check skips refreshes that arrive before the page
        // has been built.
        if (visibility == VISIBLE && alipayState != null) {
            updateStates();
        }
    }
}
