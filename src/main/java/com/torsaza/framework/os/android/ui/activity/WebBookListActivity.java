/*
 * Opens a store web page for a result and hosts it. open checks the activity, the URL and the
 * network, then starts the screen with the URL, script and tips as extras. onCreate reads them
 * back (from saved state on a restore), builds the title bar and a WapView, attaches the script
 * bridge and loads the URL as the page's home. A one-shot static title, when set before opening,
 * fixes the title bar and stops the page from setting its own. Back walks the web history before
 * leaving the screen.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Web page of a book list, ranking or shared site of the store. Links to book details open in the
 * store activity; the page's script can send the user back to the shelf (result 2004) or the store
 * (result 2005), which the caller gets as the activity result.
 */
public class WebBookListActivity extends Activity {

    protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";
    protected static final String INPUT_PARAM_WAP_JS = "IP_WAP_URL_JS";
    protected static final String INPUT_PARAM_WAP_TIPS = "IP_WAP_URL_TIP";

    /**
     * title of the next shared site opened; used once.
     */
    public static String oneShareSiteTitle;

    private WapView wap;
    private TextView titleView;
    private String website, js, tips;
    private String fixedTitle;

    /**
     * Opens this class itself; the overload below does the checks and fills the extras.
     */
    public static boolean open(Activity act, String url, String js, String tips, int requestCode) {
        return open(act, WebBookListActivity.class, url, js, tips, requestCode);
    }

    /**
     * Opens the web page activity cls for a result; false (and a toast without network) when it is
     * not opened.
     */
    static boolean open(Activity act, Class<? extends Activity> cls, String url, String js, String tips,
            int requestCode) {
        // A null activity or an empty URL gives false with no toast; only the network check tells
        // the user why.
        if (act == null || StringUtil.isEmpty(url)) {
            return false;
        }
        if (!AndroidHardware.networkIsAvailable(act)) {
            ToastHelper.show(act, R.string.tips_network_unavailable);
            return false;
        }
        Intent intent = new Intent(act, cls);
        intent.putExtra(INPUT_PARAM_WAP_URL, StringUtil.removeToken(url));
        // Empty script and tips are left out of the intent, so onCreate reads them as null.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationInfo.initActivityEnv(this, 0);
        // After a restore, the state written by onSaveInstanceState wins over the intent extras,
        // which use the same three keys.
        Bundle data = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (data != null) {
            website = data.getString(INPUT_PARAM_WAP_URL);
            js = data.getString(INPUT_PARAM_WAP_JS);
            tips = data.getString(INPUT_PARAM_WAP_TIPS);
        }
        // Taken and cleared at once, so the title applies only to the first screen opened after it
        // is set; later screens get null and let the page set its own title.
        fixedTitle = oneShareSiteTitle;
        oneShareSiteTitle = null;

        setContentView(R.layout.activity_base);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewGroup panel = (ViewGroup) findViewById(R.id.panel);

        wap = new WapView(this);
        // The runnable handed to the bridge closes this screen.
        StoreJsBridge.attach(this, wap, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        // With a fixed title the page's own title is switched off, and setTitle below replaces any
        // title it is given anyway.
        wap.enableTitle(fixedTitle == null);
        panel.addView(wap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        setTitle(fixedTitle != null ? fixedTitle : "");

        // Without a URL nothing is loaded and the page stays empty.
        if (website != null) {
            wap.setHome(website, js, tips);
            wap.openWAP(website, js, tips);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Guards calls that come before titleView is looked up in onCreate.
        if (titleView != null) {
            // While a fixed title is set it always wins over the title passed in.
            titleView.setText(fixedTitle != null ? fixedTitle : title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INPUT_PARAM_WAP_URL, website);
        outState.putString(INPUT_PARAM_WAP_JS, js);
        outState.putString(INPUT_PARAM_WAP_TIPS, tips);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history first; only with no history left does the default
        // handling close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && wap != null && wap.getWebView().canGoBack()) {
            wap.getWebView().goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
