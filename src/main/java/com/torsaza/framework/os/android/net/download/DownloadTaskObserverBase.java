/*
 * Turns the single update callback into one no-op method per event; DownloadService calls dispatch
 * before update, and a subclass overrides only the events it needs.
 */
package com.torsaza.framework.os.android.net.download;

/**
 * Observer that gets DownloadService's changes as one call per kind with the task itself; every
 * method does nothing until overridden.
 */
public class DownloadTaskObserverBase implements IDownloadTaskObserver {

    @Override
    public void update(int state, int progress, int max_progress, String downUrl, String msg) {
    }

    public void onAdd(DownloadTask task) {
    }

    public void onCancel(DownloadTask task) {
    }

    public void onDownload(DownloadTask task) {
    }

    public void onError(DownloadTask task) {
    }

    public void onFinish(DownloadTask task) {
    }

    public void onPause(DownloadTask task) {
    }

    public void onResume(DownloadTask task) {
    }

    /** Calls the method of the event. */
    void dispatch(int state, DownloadTask task) {
        // An unknown state calls nothing, while update is still called by DownloadService.
        switch (state) {
        case DownloadService.TASK_ADD:
            onAdd(task);
            break;
        case DownloadService.TASK_CANCELED:
            onCancel(task);
            break;
        case DownloadService.TASK_DOWNLOAD:
            onDownload(task);
            break;
        case DownloadService.TASK_ERROR:
            onError(task);
            break;
        case DownloadService.TASK_FINISH:
            onFinish(task);
            break;
        case DownloadService.TASK_PAUSE:
            onPause(task);
            break;
        case DownloadService.TASK_RESUME:
            onResume(task);
            break;
        default:
            break;
        }
    }
}
