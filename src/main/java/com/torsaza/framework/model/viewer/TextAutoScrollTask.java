/*
 * Runs the auto-scroll timer for one TextDocument. start picks the tick period from the viewer's
 * scroll mode and schedules the timer. Each onTimer call then asks the document for one scroll
 * step, and the busy flag keeps two steps from overlapping. The document clears the flag once a
 * step has been drawn.
 */
package com.torsaza.framework.model.viewer;

/**
 * Drives automatic scrolling of a text document: every tick it asks the document to scroll one
 * step. A step is not started while the previous one has not been drawn yet (isBusy, cleared by
 * the document after drawing; a frame that never comes is given up after a second). The tick
 * interval follows the scroll setting: waitTime * 5 + 20 ms in the pixel and curtain modes,
 * waitTime * 50 ms in the line and page modes.
 */
public class TextAutoScrollTask extends KJViewerTimer {
    /**
     * Public so that the document can clear it after drawing a step.
     */
    public boolean isBusy = false;

    private static final long MAX_BUSY_TIME = 1000;

    private final TextDocument doc;
    private long busySince;

    public TextAutoScrollTask(TextDocument doc) {
        this.doc = doc;
    }

    /** Milliseconds between two scroll steps for the current scroll mode. */
    private long period() {
        KJViewer viewer = doc.getViewer();
        // A waitTime below 1 counts as 1. Example: waitTime 4 gives 200 ms in line or page mode
        // and 40 ms in pixel or curtain mode.
        int wait = Math.max(1, viewer.setting.txtSetting.curScrollMode.waitTime);
        if (viewer.setting.txtSetting.isScrollLineMode() || viewer.setting.txtSetting.isScrollPageMode()) {
            return wait * 50L;
        }
        return wait * 5L + 20;
    }

    public synchronized void start() {
        // The running schedule is stopped before a new one is made, so a restart does not stack
        // timers.
        stop();
        KJViewer viewer = doc.getViewer();
        if (viewer == null) {
            return;
        }
        long period = period();
        isBusy = false;
        schedule(viewer, period, "TextAutoScroll");
    }

    public void onTimer() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // The tick is skipped when the timer has no task or a step is still pending. A pending
            // step older than 1000 ms is given up. Example: busy for 400 ms skips the tick; busy
            // for 1200 ms starts a new step.
            if (task == null || (isBusy && now - busySince < MAX_BUSY_TIME)) {
                return;
            }
            isBusy = true;
            busySince = now;
        }
        boolean scrolled = false;
        try {
            scrolled = doc.isOpen() && doc.autoScroll(0);
        } finally {
            // The flag is cleared here when no step was started or the call threw. After a step
            // that did scroll, the flag stays set until the document clears it.
            if (!scrolled) {
                synchronized (this) {
                    isBusy = false;
                }
            }
        }
    }
}
