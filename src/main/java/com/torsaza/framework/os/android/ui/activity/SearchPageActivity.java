package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * Book search of the store, opened from the shelf's search button: the store's search page, whose
 * results open in the store activity.
 */
public class SearchPageActivity extends WAPActivity {

    /**
     * the url to load, kept from WAPActivity so the page is loaded only after the bridge is in.
     */
    private String pageUrl;

    @Override
    protected void parseInputParam(Bundle bundle) {
        super.parseInputParam(bundle);
        pageUrl = website;
        if (pageUrl == null && ApplicationInfo.nbsApi != null) {
            pageUrl = ApplicationInfo.nbsApi.getSearchUrl(this);
        }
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
            if (website != null) {
                wap.setHome(website, js, tips);
                wap.openWAP(website, js, tips);
            }
        }
    }
}
