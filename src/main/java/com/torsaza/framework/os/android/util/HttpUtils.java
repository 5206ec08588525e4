/*
 * Sends a JSON text by HTTP POST on a new background thread and hands the UTF-8 reply to a
 * callback. doPostAsyn starts the thread, which runs the blocking doPost. doPost returns null for
 * any non-2xx status or exception, and that null is what keeps the callback from firing. The
 * callback therefore runs on the worker thread, never on the main thread, so it must switch
 * threads itself before touching views.
 */
package com.torsaza.framework.os.android.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP POST of a JSON text in the background (used for the error log upload).
 */
public final class HttpUtils {

    /** Receives the reply text of a request that succeeded. */
    public interface CallBack {
        void onRequestComplete(String result);
    }

    private HttpUtils() {
    }

    /**
     * Posts body as JSON to url on a new thread; callBack gets the reply text when the server
     * answered with a 2xx status, and is not called when the request failed.
     */
    public static void doPostAsyn(final String url, final String body, final CallBack callBack) {
        new Thread("http-post") {
            @Override
            public void run() {
                String result = doPost(url, body);
                // A null callback is allowed; the request still runs and the reply is dropped.
                if (result != null && callBack != null) {
                    callBack.onRequestComplete(result);
                }
            }
        }.start();
    }

    private static String doPost(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // A null body is sent as an empty body rather than failing.
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Non-2xx replies return null before any body is read, so the caller cannot tell them
            // apart from network errors.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Copies the reply in 4096-byte chunks until the stream reports no more bytes.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            // Bad URLs, timeouts after 15 s and I/O errors all end here, are logged, and become
            // null.
            MLog.e("HttpUtils", "post to " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-2xx status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
