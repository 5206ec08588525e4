/*
 * Opens a web page in a WapView, with an optional script and an optional tips image URL. openWAP
 * checks the URL and the network, then starts this activity with those values as extras.
 * parseInputParam reads them back, and initContentView inflates the layout, sets a fixed user
 * agent, attaches StoreJsBridge and loads the page when a URL was given. Toolbar clicks are
 * carried out 300 ms later through onMenuCmd. Back steps through the web history before closing
 * the activity.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Activity that shows a single WapView; the three extras below are its inputs.
 */
public class WAPActivity extends BaseActivity implements View.OnClickListener {
    protected final static String INPUT_PARAM_WAP_URL = "IP_WAP_URL";// WAP地址
    protected final static String INPUT_PARAM_WAP_JS = "IP_WAP_URL_JS";// WAP地址对应JS
    protected final static String INPUT_PARAM_WAP_TIPS = "IP_WAP_URL_TIP";// 广告tips图片url

    WapView wap;
    String website;
    String js;
    String tips;
    /**
     * Used to delay toolbar commands in onClick.
     */
    Handler handler = new Handler();

    @Override
    protected void parseInputParam(Bundle bundle) {
        // A null bundle leaves website, js and tips as they were, so no page is loaded. A missing
        // js or tips key sets that field to null.
        if (bundle != null) {
            website = bundle.getString(INPUT_PARAM_WAP_URL);
            if (bundle.containsKey(INPUT_PARAM_WAP_JS))
                js = bundle.getString(INPUT_PARAM_WAP_JS);
            else
                js = null;
            if (bundle.containsKey(INPUT_PARAM_WAP_TIPS))
                tips = bundle.getString(INPUT_PARAM_WAP_TIPS);
            else
                tips = null;
        }
    }

    public static boolean openWAP(Context ctx, String wap, String js, String tips) {
        boolean retCode = false;
        try {
            // An empty URL returns false without showing a toast.
            if (StringUtil.isEmpty(wap))
                return false;
            // 检测网络是否可用
            if(!AndroidHardware.networkIsAvailable(ctx)) {
                // ctx must be an Activity here. With no network a toast is shown and false is
                // returned.
                Activity activity = (Activity) ctx;
                ToastHelper.show(activity, R.string.tips_network_unavailable);
            }else{
                Intent intent = new Intent(ctx, WAPActivity.class);
                if (intent != null) {
                    intent.putExtra(INPUT_PARAM_WAP_URL, wap);
                    if (!StringUtil.isEmpty(js))
                        intent.putExtra(INPUT_PARAM_WAP_JS, js);
                    if (!StringUtil.isEmpty(tips))
                        intent.putExtra(INPUT_PARAM_WAP_TIPS, tips);
                    ctx.startActivity(intent);
                }
                // true means the start was requested, not that the page has loaded.
                retCode = true;
            }
        } catch (Exception e) {
            // Any exception or error, such as a failed cast or a failed start, is printed and
            // reported as false.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return retCode;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_easou, null);
            setContentView(root);

            wap = (WapView) findViewById(R.id.wapview);
            wap.enableTitle(true);

            // 设置useragent
            wap.getWebView().getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2; zh-cn; meizu_m9 Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            // the store's script bridge, for the member purchase page (VipBuySdk) opened here
            StoreJsBridge.attach(this, wap, null);

            // setHome records the first URL with its script and tips before loading, for use by
            // the home command.
            if (this.website != null) {
                wap.setHome(this.website, js, tips);
                // 打开链接地址
                wap.openWAP(website, js, tips);
            }
        } catch (Exception ev) {
            // Failures while building the view are printed, and the activity stays open with
            // whatever was already set up.
            ev.printStackTrace();
        }
    }

    @Override
    public void intialActionBar() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(final View v) {
        // The view is captured and its id handled 300 ms later on the handler; for example, a
        // click on refresh reloads after that delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onMenuCmd(v.getId());
            }
        }, 300);
    }

    protected void onMenuCmd(int cmdId) {
        // Command ids are compared with string resource ids, and unknown ids do nothing.
        if (cmdId == R.string.common_web_backward) {
            wap.onCmd(1); // 后退
        } else if (cmdId == R.string.common_web_forward) {
            wap.onCmd(2); // 前进
        } else if (cmdId == R.string.common_web_refresh) {
            wap.getWebView().reload();
        } else if (cmdId == R.string.common_web_home) {
            wap.onCmd(3); // 主页
        } else if (cmdId == R.string.common_back) {
            finish();
        }
    }

    @Override
    protected void onBackward() {
        // Back first walks the web history and closes only when it cannot go back or wap was never
        // set.
        if (wap != null && wap.getWebView().canGoBack())
            wap.onCmd(1);
        else
            close();
    }
}
