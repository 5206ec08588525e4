/*
 * Pay pages from the store run in a StoreWapActivity whose links keep opening pay-mode windows. A
 * receiver registered in initContentView listens for the recharge broadcast and finishes the
 * activity, and onDestroy removes the receiver again.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torsaza.framework.os.android.ui.uicontrols.WapView;

/**
 * Store pay page (VIP, recharge) opened from a store page in pay mode. The page's pay calls go
 * through the store's script bridge; further new-window links stay in pay mode, and a finished
 * recharge (broadcast "com.torsaza.recharge") closes the page.
 */
public class DirectPayActivity extends StoreWapActivity {

    private static final String ACTION_RECHARGE = "com.torsaza.recharge";

    /**
     * Created and registered in initContentView, then set back to null once unregistered, so a
     * second pass through onDestroy does nothing.
     */
    private BroadcastReceiver receiver;

    public static boolean open(Activity act, String url, String js, String tips, int requestCode) {
        // Delegates to the shared WebBookListActivity launcher with this class and passes that
        // call's result back to the caller.
        return WebBookListActivity.open(act, DirectPayActivity.class, url, js, tips, requestCode);
    }

    /** Further new-window links stay in pay mode. */
    @Override
    protected void prepare(WapView wap) {
        wap.setNewWindowType(WapView.NEW_WINDOW_PAY_ACTIVITY);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered after the page is built; every broadcast with this action closes the page.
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
