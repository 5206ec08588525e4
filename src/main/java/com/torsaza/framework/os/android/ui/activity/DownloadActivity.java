/*
 * Shows a DownloadPage as the whole content under the download title and sends the action-menu
 * request to that page's menu.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.page.DownloadPage;

/**
 * Download manager screen: shows the DownloadPage with the tasks of the download service; the
 * MENU key opens the page's task menu.
 */
public class DownloadActivity extends BaseActivity {

    private DownloadPage downloadPage;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(getString(R.string.download_page));
        downloadPage = new DownloadPage(this);
        setContentView(downloadPage);
    }

    @Override
    public void showActionMenu() {
        // The page exists only after initContentView, so an earlier menu request does nothing.
        if (downloadPage != null) {
            downloadPage.showMenu();
        }
    }
}
