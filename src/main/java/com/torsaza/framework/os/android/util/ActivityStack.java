package com.torsaza.framework.os.android.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's open screens in the order they were opened, so that screens can be closed back to a
 * given one and settings can reach every open screen.
 */
public final class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    /** The open screens, oldest first. */
    public final Stack<Activity> mActivities = new Stack<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    /** Adds a newly opened screen on top; a screen already held is moved to the top. */
    public synchronized void pushActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        mActivities.remove(activity);
        mActivities.push(activity);
    }

    /** Forgets a screen (it closes by itself). */
    public synchronized void removeActivity(Activity activity) {
        if (activity != null) {
            mActivities.remove(activity);
        }
    }

    /** The screen opened last, or null. */
    public synchronized Activity currentActivity() {
        return mActivities.isEmpty() ? null : mActivities.peek();
    }

    /**
     * Closes the screens above the newest one of class cls, which stays open; with no such screen
     * every screen is closed.
     */
    public synchronized void popAllActivityUntilCls(Class<?> cls) {
        while (!mActivities.isEmpty()) {
            Activity top = mActivities.peek();
            if (cls != null && cls.equals(top.getClass())) {
                break;
            }
            mActivities.pop();
            if (!top.isFinishing()) {
                top.finish();
            }
        }
    }
}
