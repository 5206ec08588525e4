/*
 * Hosts a payment web page given by the url extra. The URL is read in parseInputParam, loaded as
 * the home page once the WapView is built, and kept across a restore by onSaveInstanceState. Every
 * link the page follows goes through openUrl, which keeps web links in the view and hands any
 * other scheme to the system, with a toast when no app takes it. Back walks the web history before
 * closing.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Web pay page that a store page hands over through the script call OnAppPay(type "2", url), with
 * the extras "type" and "url". Http links stay in the page; links of other schemes (the pay apps)
 * go to the system.
 */
public class WebPayActivity extends BaseActivity {

    private WapView wap;
    private String payUrl;

    @Override
    protected void parseInputParam(Bundle data) {
        super.parseInputParam(data);
        if (data != null) {
            payUrl = data.getString("url");
        }
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        wap = new WapView(this);
        wap.enableTitle(true);
        // Only the link callback acts; page start, finish and error are ignored.
        wap.setOpenMode(WapView.OPEN_MODE_CUSTOM, new WapView.UrlLoadingCallback() {
            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
                openUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        setContentView(wap);
        if (!StringUtil.isEmpty(payUrl)) {
            wap.setHome(payUrl, null, null);
            wap.openWAP(payUrl, null, null);
        }
    }

    private void openUrl(String url) {
        if (url == null) {
            return;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            wap.openWAP(url, null, null);
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ToastHelper.show(this, "未安装支付所需的应用");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that parseInputParam reads.
        outState.putString("url", payUrl);
    }

    @Override
    protected void onBackward() {
        // With no page history left, back closes the screen.
        if (wap != null && wap.getWebView().canGoBack()) {
            wap.getWebView().goBack();
        } else {
            close();
        }
    }
}
