/*
 * Is the only contract DownloadService needs from an observer; each change arrives as one update
 * call.
 */
package com.torsaza.framework.os.android.net.download;

/**
 * Watches DownloadService. update is called on the main thread for every change of a task:
 * state is one of the DownloadService.TASK_* events; progress is the task's percent, or
 * DownloadService.TASK_CANCEL / TASK_APK_FAILED when it was cancelled or failed; max_progress is
 * 100; downUrl is the task's url and msg its name.
 */
public interface IDownloadTaskObserver {

    void update(int state, int progress, int max_progress, String downUrl, String msg);
}
