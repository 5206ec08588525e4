/*
 * parseInputParam moves the url from website into pageUrl, falling back to defaultUrl, and leaves
 * website null while the base initContentView runs. Afterwards initContentView puts the url back,
 * attaches the bridge, lets subclasses prepare the view, and then sets the home page and opens it.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.os.android.ui.uicontrols.WapView;

/**
 * A WAPActivity showing store pages: the page is loaded only after the store's script bridge is
 * in (WAPActivity would load it at once), and the page's close call finishes the activity.
 */
public abstract class StoreWapActivity extends WAPActivity {

    /** The url to load, kept from WAPActivity. */
    private String pageUrl;

    @Override
    protected void parseInputParam(Bundle bundle) {
        super.parseInputParam(bundle);
        pageUrl = website != null ? website : defaultUrl();
        website = null;
    }

    /** The page shown when the intent names none. */
    protected String defaultUrl() {
        return null;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // Restored after the base setup, so website again holds the page url.
        website = pageUrl;
        if (wap != null) {
            StoreJsBridge.attach(this, wap, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            prepare(wap);
            // When both the intent and defaultUrl give null, the view stays empty.
            if (website != null) {
                wap.setHome(website, js, tips);
                wap.openWAP(website, js, tips);
            }
        }
    }

    /** Sets the view up before the page loads. */
    protected void prepare(WapView wap) {
    }
}
