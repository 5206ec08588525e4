/*
 * Keeps one shared instance whose Runnable reposts itself every second on a main-looper Handler.
 * startSmsCount cancels any pending tick, stores the listener and length, calls onSmsStart and
 * schedules the first tick. Each tick raises count and reports onSmsCount until count reaches
 * total; it then calls onSmsFinish and stops posting. releaseHandler cancels the pending tick and
 * drops the listener.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts down the wait before another SMS code may be requested, ticking once a second on the main
 * thread and telling the listener how many seconds have passed.
 */
public class SmsCountManager {

    /**
     * receives the countdown events.
     */
    public interface onCountChangedListener {
        void onSmsStart();

        /**
         * @param count seconds passed since the start
         */
        void onSmsCount(int count);

        void onSmsFinish();
    }

    private static SmsCountManager instance;

    private Handler handler;
    private onCountChangedListener listener;
    private int count;
    private int total;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            count++;
            if (listener == null) {
                // A tick with no listener returns without reposting, so clearing the listener also
                // ends the loop.
                return;
            }
            // With seconds set to 3, the first two ticks give onSmsCount(1) and onSmsCount(2), and
            // the third calls onSmsFinish. A length of zero or less finishes on the first tick.
            if (count >= total) {
                listener.onSmsFinish();
            } else {
                listener.onSmsCount(count);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private SmsCountManager(Context ctx) {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized SmsCountManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SmsCountManager(ctx);
        }
        return instance;
    }

    /**
     * starts a new countdown of the given length, dropping any running one.
     */
    public void startSmsCount(onCountChangedListener l, int seconds) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(tick);
        listener = l;
        total = seconds;
        count = 0;
        if (listener != null) {
            listener.onSmsStart();
        }
        handler.postDelayed(tick, 1000);
    }

    /**
     * stops the countdown and forgets the listener.
     */
    public void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        listener = null;
    }
}
