/*
 * Static helper that keeps the last toast shown in curToast, cancels it before showing the next,
 * and moves calls from other threads onto the main thread. All overloads end in the four-argument
 * show, which drops null input.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short messages. Only one message is on screen at a time: a new one replaces the one
 * still showing. The duration is given in milliseconds; 2000 ms or more shows a long toast.
 */
public class ToastHelper {

    /** Default duration in milliseconds. */
    private static final int DEFAULT_DURATION = 1500;

    /**
     * Written by show on the main thread and cleared by cancel.
     */
    private static Toast curToast;

    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context ctx, int resId) {
        show(ctx, resId, DEFAULT_DURATION);
    }

    public static void show(Context ctx, String msg) {
        show(ctx, msg, DEFAULT_DURATION);
    }

    public static void show(Context ctx, int resId, int duration) {
        // A null context is dropped here because getString needs it.
        if (ctx != null) {
            show(ctx, ctx.getString(resId), duration, 0);
        }
    }

    public static void show(Context ctx, String msg, int duration) {
        show(ctx, msg, duration, 0);
    }

    /**
     * @param gravity 0 keeps the system position
     */
    public static void show(final Context ctx, final String msg, final int duration, final int gravity) {
        if (ctx == null || msg == null) {
            return;
        }
        // Toasts may only be made on a looper thread; calls from workers are moved to the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted task calls this same method again, now on the main thread, so the steps
            // below run there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(ctx, msg, duration, gravity);
                }
            });
            return;
        }
        // Hides the previous message first, so messages do not wait behind each other.
        cancel();
        // The application context is used when present, so the toast does not hold on to an
        // activity.
        Toast toast = Toast.makeText(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx, msg,
                duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (gravity != 0) {
            // Offsets are 0, so the toast sits exactly where the gravity places it.
            toast.setGravity(gravity, 0, 0);
        }
        curToast = toast;
        toast.show();
    }

    /** Hides the message that is showing, if any. */
    public static void cancel() {
        Toast toast = curToast;
        // Cleared before cancelling, so the field never points at a dismissed toast.
        curToast = null;
        if (toast != null) {
            toast.cancel();
        }
    }
}
