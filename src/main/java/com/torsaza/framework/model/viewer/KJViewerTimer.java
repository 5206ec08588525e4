/*
 * Runs onTimer periodically. schedule first asks the viewer for a platform task; when that returns
 * null, it starts a daemon java.util.Timer under the given thread name. stop cancels whichever of
 * the two was made. Both methods are synchronized on the timer object, so a stop cannot interleave
 * with a schedule.
 */
package com.torsaza.framework.model.viewer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A repeating viewer timer: onTimer runs every period on the platform's timer task when the
 * viewer makes one, else on a timer thread of its own. task is null while it is stopped.
 */
public abstract class KJViewerTimer implements IKJViewerTimerTaskCallback {
    protected TimerTask task;
    private Timer timer;

    /** Starts ticking every period ms; threadName names the own timer thread. */
    protected final synchronized void schedule(KJViewer viewer, long period, String threadName) {
        // The first delay and the period are both set to period ms, so the first tick comes one
        // period after scheduling, not at once.
        task = viewer.createTimerTask(period, period, this);
        if (task == null) {
            // Daemon (true), so a timer still running does not keep the JVM alive.
            timer = new Timer(threadName, true);
            task = new TimerTask() {
                @Override
                public void run() {
                    onTimer();
                }
            };
            timer.schedule(task, period, period);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
