/*
 * Bridges a java.util.Timer to the main thread. start schedules the task on its own daemon Timer;
 * run, on the timer thread, posts the tick runnable to a main-looper Handler, and the tick calls
 * the callback. The volatile queued flag is shared by both threads so that at most one tick waits
 * in the queue. cancel stops the task, removes any pending tick and ends the timer thread.
 */
package com.torsaza.framework.os.android.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.viewer.IKJViewerTimerTaskCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A viewer timer task: a timer thread ticks at the given rate and each tick runs the callback on
 * the main thread, where the viewer and its views live. A tick is skipped while the previous one
 * still waits to run, and no tick runs once the reader activity is finishing.
 */
public class AndroidTimerTask extends TimerTask {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AndroidKJViewer viewer;
    private final IKJViewerTimerTaskCallback callback;
    private Timer timer;
    private volatile boolean queued = false;
    private volatile boolean cancelled = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // queued is cleared first, so the next timer run may post again even when this tick
            // returns early.
            queued = false;
            if (cancelled) {
                return;
            }
            Activity act = viewer == null ? null : viewer.getActivity();
            if (act != null && act.isFinishing()) {
                return;
            }
            callback.onTimer();
        }
    };

    public AndroidTimerTask(AndroidKJViewer viewer, IKJViewerTimerTaskCallback callback) {
        this.viewer = viewer;
        this.callback = callback;
    }

    /** Starts ticking after delay ms, then every period ms (once only when period is 0 or less). */
    public void start(long delay, long period) {
        // A task can be started only once, because a TimerTask cannot be scheduled twice, and
        // nothing starts without a callback.
        if (timer != null || callback == null) {
            return;
        }
        // A daemon thread, so the timer does not keep the process alive.
        timer = new Timer("KJViewerTimer", true);
        if (period > 0) {
            timer.schedule(this, Math.max(0, delay), period);
        } else {
            timer.schedule(this, Math.max(0, delay));
        }
    }

    @Override
    public void run() {
        // A run that finds a tick still waiting does nothing, so slow main-thread work drops ticks
        // instead of piling them up.
        if (!cancelled && !queued) {
            queued = true;
            MAIN.post(tick);
        }
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        boolean result = super.cancel();
        // A tick that was posted but has not yet run is removed; one that is already running sees
        // cancelled and returns.
        MAIN.removeCallbacks(tick);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return result;
    }
}
