package com.torsaza.framework.model.viewer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The viewer's once-a-second clock: it keeps the info strip's time up to date, passes the tick to
 * the document, and saves the read position every globSetting.autoSaveSeconds seconds. It runs on
 * the platform's timer task when the viewer makes one, else on its own timer thread.
 */
public class KJViewerAlarmTask implements IKJViewerTimerTaskCallback {
    public static final int ALARM_TIMER_ID = 1;
    private static final long PERIOD = 1000;

    private final KJViewer viewer;
    private TimerTask task;
    private Timer timer;
    private long lastSaveTime;

    public KJViewerAlarmTask(KJViewer viewer) {
        this.viewer = viewer;
    }

    public synchronized void start() {
        stop();
        lastSaveTime = System.currentTimeMillis();
        task = viewer.createTimerTask(PERIOD, PERIOD, this);
        if (task == null) {
            timer = new Timer("KJViewerAlarm", true);
            task = new TimerTask() {
                @Override
                public void run() {
                    onTimer();
                }
            };
            timer.schedule(task, PERIOD, PERIOD);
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

    public void onTimer() {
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
        if (secs > 0 && now - lastSaveTime >= secs * 1000L) {
            lastSaveTime = now;
            if (viewer.settingDao != null) {
                viewer.saveReadPos(true);
            }
        }
    }
}
