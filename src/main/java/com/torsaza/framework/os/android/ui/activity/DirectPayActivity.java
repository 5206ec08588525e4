package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Store pay page (VIP, recharge) opened from a store page in pay mode. The page's pay calls go
 * through the store's script bridge; further new-window links stay in pay mode, and a finished
 * recharge (broadcast "com.torsaza.recharge") closes the page.
 */
public class DirectPayActivity extends WAPActivity {

    private static final String ACTION_RECHARGE = "com.torsaza.recharge";

    private BroadcastReceiver receiver;
    /**
     * the url to load, kept from WAPActivity so the page is loaded only after the bridge is in.
     */
    private String pageUrl;

    public static boolean open(Activity act, String url, String js, String tips, int requestCode) {
        if (act == null || StringUtil.isEmpty(url)) {
            return false;
        }
        if (!AndroidHardware.networkIsAvailable(act)) {
            ToastHelper.show(act, R.string.tips_network_unavailable);
            return false;
        }
        Intent intent = new Intent(act, DirectPayActivity.class);
        intent.putExtra(INPUT_PARAM_WAP_URL, StringUtil.removeToken(url));
        if (!StringUtil.isEmpty(js)) {
            intent.putExtra(INPUT_PARAM_WAP_JS, js);
        }
        if (!StringUtil.isEmpty(tips)) {
            intent.putExtra(INPUT_PARAM_WAP_TIPS, tips);
        }
        act.startActivityForResult(intent, requestCode);
        return true;
    }

    @Override
    protected void parseInputParam(Bundle bundle) {
        super.parseInputParam(bundle);
        pageUrl = website;
        website = null;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        website = pageUrl;
        if (wap != null) {
            StoreJsBridge.attach(this, wap, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            wap.setNewWindowType(WapView.NEW_WINDOW_PAY_ACTIVITY);
            if (website != null) {
                wap.setHome(website, js, tips);
                wap.openWAP(website, js, tips);
            }
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(receiver, new IntentFilter(ACTION_RECHARGE));
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
