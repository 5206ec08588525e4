/*
 * Callback for one download: progress in percent, then either the finished file or an error code
 * with its message.
 */
package com.torsaza.framework.os.android.listener;

import java.io.File;

/**
 * Progress and result of a file download.
 */
public interface DownloadListener {

    /** Downloaded so far, in percent. */
    void downloadProgress(int pro);

    void downloadSuccess(File file);

    void downloadFailed(int errCode, String error);
}
