/*
 * Holds one download's identity (url, save path and name), its progress counters and a state kept
 * as one of five status codes. The download thread and DownloadService move it between states
 * through download, finish, fail, pause, waitToStart and idle. Partial data lives in savePath plus
 * ".tmp", and progress sits in downloadLength and resLength. Request headers go to and from JSON
 * text so they can be stored with the task.
 */
package com.torsaza.framework.os.android.net.download;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One file download run by DownloadService with DownloadThread: the url, where it is saved (a
 * ".tmp" file next to it while downloading), its progress and state. States: 1 waiting, 2
 * downloading, 4 paused, 8 finished, 16 failed (errCode: 1 bad answer, 2 I/O error or the HTTP
 * status). tag holds what the file is (an NBSBookVolume or a search BookInfo) and connParams the
 * request headers; both are stored with the task.
 */
public class DownloadTask {

    public static final int STATUS_IDLE = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_FINISH = 8;
    public static final int STATUS_ERROR = 16;

    /** Database row id; 0 until the task is first saved. */
    public long id;
    public final String url;
    public final String savePath;
    /** Name shown for the download. */
    public final String desc;
    public Object tag;
    public HashMap<String, String> connParams;
    /**
     * volatile, because the main thread reads these fields for progress and state while another
     * thread may update them.
     */
    public volatile int status = STATUS_IDLE;
    public volatile int errCode;
    /** Bytes written so far. */
    public volatile long downloadLength;
    /** Total length, -1 when unknown. */
    public volatile long resLength = -1;
    /** ETag of the resource, for resuming with If-Range. */
    public String etag;

    public DownloadTask(String url, String savePath, String desc) {
        this.url = url;
        this.savePath = savePath;
        this.desc = desc;
    }

    /** True while the task has no database row. */
    public boolean isAddNew() {
        return id <= 0;
    }

    public String getDownloadTmpFileName() {
        return savePath + ".tmp";
    }

    /** Whether part of the file is already in the temp file, so the download may resume. */
    public boolean canContinueDownload() {
        return downloadLength > 0 && new File(getDownloadTmpFileName()).exists();
    }

    /** Called when the body starts: total is the whole length (-1 unknown). */
    public void download(long total) {
        // A total of 0 or less is stored as -1, meaning unknown, so getPercent reports 0 rather
        // than dividing by zero.
        resLength = total > 0 ? total : -1;
        status = STATUS_DOWNLOADING;
    }

    /**
     * The body ended: finished when all of it arrived, else failed (the connection broke before
     * the announced length; the download may be resumed).
     */
    public void finish() {
        // Example: with resLength 1000 and downloadLength 800, the task fails with errCode 2; its
        // progress is kept, so it can resume.
        if (resLength > 0 && downloadLength < resLength) {
            fail(2);
            return;
        }
        // Example: for an unknown length with 523 bytes written, resLength becomes 523.
        if (resLength < 0) {
            resLength = downloadLength;
        }
        errCode = 0;
        status = STATUS_FINISH;
    }

    public void fail(int code) {
        errCode = code;
        status = STATUS_ERROR;
    }

    /** Back to waiting from scratch: progress and partial file are dropped. */
    public void idle() {
        // Unlike waitToStart, this drops progress and the ETag, so the next download starts from
        // byte 0.
        status = STATUS_IDLE;
        errCode = 0;
        downloadLength = 0;
        resLength = -1;
        etag = null;
        new File(getDownloadTmpFileName()).delete();
    }

    void pause() {
        status = STATUS_PAUSE;
    }

    void waitToStart() {
        // Keeps downloadLength and the temp file, so a restart can continue where the download
        // stopped.
        errCode = 0;
        status = STATUS_IDLE;
    }

    public boolean isPause() {
        return status == STATUS_PAUSE;
    }

    public boolean isFinish() {
        return status == STATUS_FINISH;
    }

    public boolean isDownloading() {
        return status == STATUS_DOWNLOADING;
    }

    public boolean isError() {
        return status == STATUS_ERROR;
    }

    /** Progress in percent (0 while the length is unknown). */
    public int getPercent() {
        if (status == STATUS_FINISH) {
            return 100;
        }
        // Example: 250 of 1000 bytes gives 25. Math.min caps the result at 100 if more bytes
        // arrive than announced.
        return resLength > 0 ? (int) Math.min(100, downloadLength * 100 / resLength) : 0;
    }

    /** The request headers as JSON text. */
    public String connParamsToJSON() {
        JSONObject json = new JSONObject();
        if (connParams != null) {
            try {
                // If put throws, the error is only printed and the keys added so far are returned.
                for (java.util.Map.Entry<String, String> e : connParams.entrySet()) {
                    json.put(e.getKey(), e.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /** Restores the request headers written by connParamsToJSON. */
    public void connParamsFromJSON(JSONObject json) {
        if (json == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into text, so every header comes back as a String.
            params.put(key, json.optString(key));
        }
        // Replaces any existing headers rather than merging with them.
        connParams = params;
    }
}
