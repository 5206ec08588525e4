/*
 * Ticks every PERIOD milliseconds after start, which first stops any earlier schedule so only one
 * clock runs. Each tick refreshes the info strip, forwards ALARM_TIMER_ID to the viewer and checks
 * whether a save is due.
 */
package com.torsaza.framework.model.viewer;

/**
 * The viewer's once-a-second clock: it keeps the info strip's time up to date, passes the tick to
 * the document, and saves the read position every globSetting.autoSaveSeconds seconds. It runs on
 * the platform's timer task when the viewer makes one, else on its own timer thread.
 */
public class KJViewerAlarmTask extends KJViewerTimer {
    public static final int ALARM_TIMER_ID = 1;
    private static final long PERIOD = 1000;

    private final KJViewer viewer;
    private long lastSaveTime;

    public KJViewerAlarmTask(KJViewer viewer) {
        this.viewer = viewer;
    }

    public synchronized void start() {
        stop();
        lastSaveTime = System.currentTimeMillis();
        schedule(viewer, PERIOD, "KJViewerAlarm");
    }

    public void onTimer() {
        // Once task is null, a tick does nothing, and nothing is done either while the viewer is
        // closing.
        synchronized (this) {
            if (task == null) {
                return;
            }
        }
        if (viewer.isRequireClose()) {
            return;
        }
        viewer.updateInfoArea(false, true);
        viewer.onTimer(ALARM_TIMER_ID);
        int secs = viewer.setting.globSetting.autoSaveSeconds;
        long now = System.currentTimeMillis();
        // With 30 seconds, the position is saved on the first tick at least 30000 ms after the
        // last save. A value of 0 or less turns saving off, and nothing is saved without a setting
        // store.
        if (secs > 0 && now - lastSaveTime >= secs * 1000L) {
            lastSaveTime = now;
            if (viewer.settingDao != null) {
                viewer.saveReadPos(true);
            }
        }
    }
}
