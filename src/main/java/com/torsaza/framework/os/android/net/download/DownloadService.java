/*
 * Keeps one process-wide download queue. Tasks are loaded from StorageService when the queue is
 * created, and every change is written back there, either one task or all tasks at a time. Public
 * calls change task states under the object's lock, then save and notify outside it. scheduleTask
 * starts idle tasks in list order, each on a DownloadThread, until MAX_RUNNING are in the running
 * list. A MSG_THREAD_DONE arriving on the main-thread handler frees a slot, saves the outcome,
 * notifies observers and schedules again. A MSG_PROGRESS message re-sends itself every second
 * while any task runs. instance returns null until startService has been called.
 */
package com.torsaza.framework.os.android.net.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.search.BookInfo;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The app's download queue (a process-wide object, not an Android Service): keeps the download
 * tasks (stored in the DOWNLOAD_TASKS32 table), runs up to MAX_RUNNING of them at a time with
 * DownloadThread, and tells its observers about every change on the main thread, including the
 * progress of running tasks once a second. A finished book download is put on the shelf.
 */
public final class DownloadService implements Handler.Callback {

    /** update() events. */
    public static final int TASK_ADD = 1;
    public static final int TASK_DOWNLOAD = 2;
    public static final int TASK_PAUSE = 3;
    public static final int TASK_RESUME = 4;
    public static final int TASK_FINISH = 5;
    public static final int TASK_ERROR = 6;
    public static final int TASK_CANCELED = 7;
    /** update() progress value of a cancelled task. */
    public static final int TASK_CANCEL = -1;
    /** update() progress value of a failed task. */
    public static final int TASK_APK_FAILED = -2;

    /**
     * Compared with the size of running, not with the number of tasks in STATUS_DOWNLOADING; a
     * paused task keeps its slot until its thread's end is handled.
     */
    private static final int MAX_RUNNING = 2;
    /**
     * handleMessage only accepts this code when msg.obj is the DownloadTask whose thread ended.
     */
    private static final int MSG_THREAD_DONE = 0;
    private static final int MSG_PROGRESS = 1;
    private static final long PROGRESS_INTERVAL = 1000;

    /**
     * Read and written only under the class lock (the static synchronized methods).
     */
    private static DownloadService instance;

    /**
     * Bound to the main looper, so handleMessage, the progress ticks and the reposted
     * notifications all run on the main thread.
     */
    private final Handler handler;
    private final ThreadGroup threadGroup = new ThreadGroup("downloads");
    /**
     * Every known task in the order it was added; scheduleTask walks it front to back, so earlier
     * tasks start first.
     */
    private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * The tasks that have a DownloadThread. An entry is added by start and removed by onThreadDone
     * or cancelTask, and its size caps new starts.
     */
    private final List<DownloadTask> running = new ArrayList<DownloadTask>();
    /**
     * Holds no duplicates and no null, because addObserver checks for both.
     */
    private final List<IDownloadTaskObserver> observers = new ArrayList<IDownloadTaskObserver>();

    private DownloadService() {
        handler = new Handler(Looper.getMainLooper(), this);
        StorageService storage = StorageService.instance();
        if (storage != null) {
            // Without storage the queue starts empty, and later saves are skipped the same way.
            storage.loadAllTask(tasks);
        }
        // a download cut off when the app ended waits to be resumed
        for (DownloadTask task : tasks) {
            // No thread runs for a loaded task, so a stored STATUS_DOWNLOADING would never end;
            // pausing lets resumeAll or scheduleTask(task) restart it.
            if (task.isDownloading()) {
                task.pause();
            }
        }
    }

    /** The running queue, or null before startService. */
    public static synchronized DownloadService instance() {
        return instance;
    }

    public static synchronized DownloadService startService(Context ctx) {
        // Only the first call creates the queue; later calls return the same object until
        // stopService clears it.
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    /** Pauses the running downloads, stores every task and ends the queue. */
    public static synchronized void stopService() {
        if (instance != null) {
            // Pausing comes before save so the stored rows hold STATUS_PAUSE, and the constructor
            // of the next queue sees paused tasks.
            instance.pauseAll();
            instance.save();
            // Drops pending progress ticks and queued notifications so they do not reach observers
            // of a stopped queue.
            instance.handler.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    public synchronized void addObserver(IDownloadTaskObserver observer) {
        // Adding the same observer twice has no effect, so it gets each event once.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(IDownloadTaskObserver observer) {
        observers.remove(observer);
    }

    /** A copy of all tasks in the order they were added. */
    public synchronized Vector<DownloadTask> getAllTask() {
        // Callers get a snapshot they can iterate while other threads change the list.
        return new Vector<DownloadTask>(tasks);
    }

    /**
     * Queues task; false (nothing queued) when a task for the same url or file is already there
     * and not finished.
     */
    public boolean addTask(DownloadTask task) {
        if (task == null) {
            return false;
        }
        synchronized (this) {
            for (DownloadTask t : tasks) {
                // A finished task with the same url or path does not block a new one. same() never
                // matches null, so two tasks with null urls are not duplicates.
                if (!t.isFinish() && (same(t.url, task.url) || same(t.savePath, task.savePath))) {
                    return false;
                }
            }
            // Resets status to STATUS_IDLE and clears errCode, so scheduleTask will pick the task
            // up; it does not start the download itself.
            task.waitToStart();
            tasks.add(task);
        }
        // Storage and observers are called after the monitor is released.
        save(task);
        notifyObservers(TASK_ADD, task);
        return true;
    }

    /** Starts waiting tasks while fewer than MAX_RUNNING run. */
    public void scheduleTask() {
        List<DownloadTask> started = new ArrayList<DownloadTask>();
        synchronized (this) {
            for (DownloadTask t : tasks) {
                // Example: with MAX_RUNNING 2, one task running and three idle, only the first
                // idle task in list order is started.
                if (running.size() >= MAX_RUNNING) {
                    break;
                }
                // The running check keeps a task whose thread has not yet reported its end from
                // getting a second thread.
                if (t.status == DownloadTask.STATUS_IDLE && !running.contains(t)) {
                    start(t);
                    started.add(t);
                }
            }
        }
        // Notifications go out after the lock is released; each started task is reported as
        // TASK_RESUME.
        for (DownloadTask t : started) {
            notifyObservers(TASK_RESUME, t);
        }
        if (!started.isEmpty()) {
            // Removing first keeps a single progress loop alive however often tasks are started.
            handler.removeMessages(MSG_PROGRESS);
            handler.sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL);
        }
    }

    /** Puts task (paused, failed or waiting) back in the queue and starts what may run. */
    public void scheduleTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        synchronized (this) {
            // A task still in running (for example one paused whose thread has not ended) is
            // refused until onThreadDone removes it.
            if (!tasks.contains(task) || running.contains(task) || task.isFinish()) {
                return;
            }
            task.waitToStart();
        }
        save(task);
        scheduleTask();
    }

    public void pauseTask(DownloadTask task) {
        // Pausing only sets the status. The task stays in running until its thread's end reaches
        // onThreadDone, which then schedules the freed slot.
        if (task == null || task.isFinish()) {
            return;
        }
        task.pause();
        save(task);
        notifyObservers(TASK_PAUSE, task);
    }

    /** Stops and removes task and deletes its partial file. */
    public void cancelTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        synchronized (this) {
            // An unknown task, or one already cancelled, ends here, so the delete and the
            // TASK_CANCELED event happen once.
            if (!tasks.remove(task)) {
                return;
            }
            // The slot is freed at once. When the thread later reports its end, onThreadDone finds
            // nothing in running and ignores it.
            running.remove(task);
        }
        // Setting STATUS_PAUSE on the removed task is what the download loop can see; the temp
        // file is deleted after that.
        task.pause();
        new File(task.getDownloadTmpFileName()).delete();
        StorageService storage = StorageService.instance();
        if (storage != null) {
            storage.removeTask(task);
        }
        notifyObservers(TASK_CANCELED, task);
        // Fills the slot the cancelled task may have held.
        scheduleTask();
    }

    /** Queues every paused or failed task again. */
    public void resumeAll() {
        synchronized (this) {
            for (DownloadTask t : tasks) {
                // Waiting and running tasks are left as they are. Finished tasks are not queued
                // again.
                if (t.isPause() || t.isError()) {
                    t.waitToStart();
                }
            }
        }
        save();
        scheduleTask();
    }

    public void pauseAll() {
        List<DownloadTask> paused = new ArrayList<DownloadTask>();
        synchronized (this) {
            for (DownloadTask t : tasks) {
                // Waiting tasks are paused too, so a following scheduleTask starts nothing.
                if (t.status == DownloadTask.STATUS_IDLE || t.isDownloading()) {
                    t.pause();
                    paused.add(t);
                }
            }
        }
        // Stores all tasks, not only the paused ones.
        save();
        for (DownloadTask t : paused) {
            notifyObservers(TASK_PAUSE, t);
        }
    }

    /** Drops the finished tasks from the list and the database. */
    public void clearAllFinishedTask() {
        List<DownloadTask> done = new ArrayList<DownloadTask>();
        synchronized (this) {
            for (DownloadTask t : tasks) {
                // Only STATUS_FINISH counts; failed tasks stay in the list.
                if (t.isFinish()) {
                    done.add(t);
                }
            }
            // Removed from memory under the lock, and from storage after it is released.
            tasks.removeAll(done);
        }
        StorageService storage = StorageService.instance();
        if (storage != null) {
            for (DownloadTask t : done) {
                storage.removeTask(t);
            }
        }
    }

    private void start(DownloadTask task) {
        // Added before the thread starts, so the size check in scheduleTask counts this task on
        // the next loop turn.
        running.add(task);
        task.status = DownloadTask.STATUS_DOWNLOADING;
        // savePath with no parent directory gives null, and then nothing is created.
        File dir = new File(task.savePath).getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The handler is passed so the thread's end can reach handleMessage on the main thread.
        new DownloadThread(task, handler, threadGroup).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // An end message without a DownloadTask as obj is not handled here and returns false.
        if (msg.what == MSG_THREAD_DONE && msg.obj instanceof DownloadTask) {
            onThreadDone((DownloadTask) msg.obj);
            return true;
        }
        if (msg.what == MSG_PROGRESS) {
            List<DownloadTask> now;
            synchronized (this) {
                // Copied under the lock; notifyObservers is then called without holding it.
                now = new ArrayList<DownloadTask>(running);
            }
            for (DownloadTask t : now) {
                // Tasks paused or already ended but still in running get no progress event.
                if (t.isDownloading()) {
                    notifyObservers(TASK_DOWNLOAD, t);
                }
            }
            // The loop ends when running is empty; scheduleTask starts it again when a task
            // starts.
            if (!now.isEmpty()) {
                handler.sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL);
            }
            return true;
        }
        return false;
    }

    /** A DownloadThread ended (it may report more than once; only the first report counts). */
    private void onThreadDone(DownloadTask task) {
        synchronized (this) {
            // A second report, or a report for a cancelled task, is dropped here.
            if (!running.remove(task)) {
                return;
            }
        }
        // Example: a thread that stops with the status still STATUS_DOWNLOADING leaves the task
        // failed with errCode 2, not stuck as running.
        if (task.isDownloading()) {
            // the thread ended without finishing, failing or being paused
            task.fail(2);
        }
        save(task);
        if (task.isFinish()) {
            // a downloaded book (not a cover or an app) goes on the shelf
            if ((task.tag instanceof NBSBookVolume || task.tag instanceof BookInfo) && ApplicationInfo.history != null) {
                UIFactory.addToShelf(null, task.savePath);
            }
            notifyObservers(TASK_FINISH, task);
        } else if (task.isError()) {
            notifyObservers(TASK_ERROR, task);
        }
        // Another waiting task may take the freed slot.
        scheduleTask();
    }

    private void notifyObservers(final int state, final DownloadTask task) {
        // Off the main thread, the same call is reposted to the handler, so observers only ever
        // run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyObservers(state, task);
                }
            });
            return;
        }
        List<IDownloadTaskObserver> list;
        synchronized (this) {
            // A copy lets observers add or remove themselves during update without changing the
            // list being iterated.
            list = new ArrayList<IDownloadTaskObserver>(observers);
        }
        int progress;
        // Example: a cancel reports progress TASK_CANCEL (-1), an error TASK_APK_FAILED (-2), and
        // anything else the task's percent, such as 40.
        if (state == TASK_CANCELED) {
            progress = TASK_CANCEL;
        } else if (state == TASK_ERROR) {
            progress = TASK_APK_FAILED;
        } else {
            progress = task.getPercent();
        }
        for (IDownloadTaskObserver o : list) {
            // A DownloadTaskObserverBase gets its per-event method first, then update, like every
            // observer.
            if (o instanceof DownloadTaskObserverBase) {
                ((DownloadTaskObserverBase) o).dispatch(state, task);
            }
            o.update(state, progress, 100, task.url, task.desc);
        }
    }

    private void save(DownloadTask task) {
        StorageService storage = StorageService.instance();
        if (storage != null) {
            // Saving a one-element list writes only this task's row.
            List<DownloadTask> one = new ArrayList<DownloadTask>();
            one.add(task);
            storage.saveAllTask(one);
        }
    }

    private void save() {
        StorageService storage = StorageService.instance();
        if (storage != null) {
            // Saves a snapshot taken under the lock.
            storage.saveAllTask(getAllTask());
        }
    }

    private static boolean same(String a, String b) {
        // False when a is null, even when b is null too.
        return a != null && a.equals(b);
    }
}
