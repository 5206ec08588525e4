/*
 * Defers a viewer open to the main looper. openFile builds a task holding the activity, viewer,
 * path, bookmark and command id, records it as the single pending task and posts it. run clears
 * that record and calls viewer.openFile, unless the activity is finishing. Because the static
 * pending field is shared, a newer request can remove the older callback before it runs.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.KJViewer;

/**
 * Opens a file for the viewer after the current event has been handled, so the caller (a tap, a
 * key, a menu) returns at once and the page keeps its last screen until the new file shows. The
 * open itself runs on the main thread, because creating a document sets up views. When several
 * opens are asked for before the first runs, only the last one is carried out.
 */
public final class AndroidAsyncTaskOpenFile implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The latest posted task that has not run yet. It is read and written only under the class
     * lock, so openFile and run agree on it.
     */
    private static AndroidAsyncTaskOpenFile pending = null;

    private final Activity act;
    private final KJViewer viewer;
    private final String path;
    private final Bookmark bm;
    private final int fromCmdId;

    private AndroidAsyncTaskOpenFile(Activity act, KJViewer viewer, String path, Bookmark bm, int fromCmdId) {
        this.act = act;
        this.viewer = viewer;
        this.path = path;
        this.bm = bm;
        this.fromCmdId = fromCmdId;
    }

    /** Queues viewer.openFile(path, bm, fromCmdId); the events of the open fire when it runs. */
    public static void openFile(Activity act, KJViewer viewer, String path, Bookmark bm, int fromCmdId) {
        if (viewer == null) {
            return;
        }
        AndroidAsyncTaskOpenFile task = new AndroidAsyncTaskOpenFile(act, viewer, path, bm, fromCmdId);
        synchronized (AndroidAsyncTaskOpenFile.class) {
            // An older task still in the queue is removed from the handler, so after two quick
            // calls only the second open happens.
            if (pending != null) {
                MAIN.removeCallbacks(pending);
            }
            pending = task;
        }
        MAIN.post(task);
    }

    @Override
    public void run() {
        synchronized (AndroidAsyncTaskOpenFile.class) {
            // The record is cleared only if it still names this task. A newer task posted since
            // must stay recorded, so that a further call can still remove it.
            if (pending == this) {
                pending = null;
            }
        }
        // A reader that was closed meanwhile opens nothing.
        if (act != null && act.isFinishing()) {
            return;
        }
        viewer.openFile(path, bm, fromCmdId);
    }
}
