/*
 * Downloads a file to a local path through one shared xUtils HTTP client, reporting progress
 * through the caller's callback.
 */
package com.torsaza.framework.os.android.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * File downloads through the xUtils HTTP client.
 */
public final class xUtilsHelper {

    /**
     * One client serves every download of the process.
     */
    private static final HttpUtils HTTP = new HttpUtils();

    private xUtilsHelper() {
    }

    /** Downloads url to savePath; callback reports start, success and failure. */
    public static void download(String url, String fileName, String savePath, RequestCallBack<File> callback) {
        MLog.d("xUtilsHelper", "download " + fileName + " to " + savePath);
        // The file goes to savePath exactly as given; fileName appears only in the log line.
        HTTP.download(url, savePath, callback);
    }
}
