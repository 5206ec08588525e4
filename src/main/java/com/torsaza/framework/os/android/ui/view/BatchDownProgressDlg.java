/*
 * Configures the package's progress dialog for a batch download, giving it a title, a determinate
 * horizontal bar and a cancel by the user.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;

import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

/**
 * Progress dialog of a batch chapter download: a horizontal bar counting the chapters done.
 */
@SuppressWarnings("deprecation")
public class BatchDownProgressDlg extends ProgressDialog {

    public BatchDownProgressDlg(Context context) {
        super(context);
        setTitle("批量下载");
        setProgressStyle(STYLE_HORIZONTAL);
        // The bar is set to determinate, so it shows a counted amount rather than an endless
        // animation.
        setIndeterminate(false);
        setCancelable(true);
    }
}
