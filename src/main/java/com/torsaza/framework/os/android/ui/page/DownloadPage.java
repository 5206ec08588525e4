/*
 * Lists the download tasks held by the DownloadService singleton and lets the user pause, start,
 * reset or cancel them. On attach it starts the service if needed, drops finished tasks, registers
 * an observer, builds the rows and starts a one-second timer; on detach it reverses those steps.
 * Observer events either rebuild every row (add, cancel, finish) or rewrite one row in place
 * (download, error, pause). The timer posts refreshes of the downloading rows to the UI thread
 * while the window is visible. The tasks field is the snapshot that every row index refers to.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.DownloadTaskObserverBase;
import com.torsaza.framework.os.android.net.download.IDownloadTaskObserver;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.Toolbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DownloadPage extends LinearLayout implements
        AdapterView.OnItemClickListener, IHomeScreenPage {
    private BookList shelfList;
    /**
     * Snapshot from getAllTask. Row i of shelfList shows tasks.get(i) only as of the last
     * rebuildDownloadList; the field is null before the first rebuild.
     */
    private Vector<DownloadTask> tasks;
    private ListView downloadList;
    private TextView mDownloadSummary;

    /**
     * Created once for the page's lifetime; start and stop create and cancel the Timer held inside
     * it.
     */
    private AutoRefreshTask timeTask = new AutoRefreshTask();
    /**
     * Bound to the looper of the thread that constructs the page; the timer thread uses it to run
     * row refreshes there.
     */
    private Handler handler = new Handler();
    /**
     * Set by a row tap, read when a menu command is chosen, and reset to null by onCmd.
     */
    private DownloadTask curSelTask = null;

    /**
     * Add, cancel and finish change which tasks exist, so they rebuild the snapshot; download,
     * error and pause change only one task's state, so they rewrite its row in place.
     */
    private IDownloadTaskObserver observer = new DownloadTaskObserverBase() {
        @Override
        public void onAdd(DownloadTask task) {
            rebuildDownloadList();
            updateSummaryViews();
        }

        @Override
        public void onCancel(DownloadTask task) {
            rebuildDownloadList();
            updateSummaryViews();
        }

        @Override
        public void onDownload(DownloadTask task) {
            updateTaskStatus(task);
            updateSummaryViews();
        }

        @Override
        public void onError(DownloadTask task) {
            updateTaskStatus(task);
            updateSummaryViews();
        }

        @Override
        public void onFinish(DownloadTask task) {
            DownloadService mgr = DownloadService.instance();
            // Finished tasks are removed from the service before the rebuild, so the completed
            // task drops out of the list; the toast shows its desc followed by the completion
            // text.
            mgr.clearAllFinishedTask();

            rebuildDownloadList();
            updateSummaryViews();

            if (task != null && task.desc != null) {
                Toast.makeText(
                        getContext(),
                        task.desc
                                + getContext().getString(
                                R.string.download_page_complete),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPause(DownloadTask task) {
            updateTaskStatus(task);
        }

        @Override
        public void onResume(DownloadTask task) {

        }
    };

    public DownloadPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context, attrs);
    }

    public DownloadPage(Context context) {
        this(context, null);
    }

    protected void initUI(Context context, AttributeSet attr) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_download, this, true);

        setOrientation(LinearLayout.VERTICAL);

        shelfList = (BookList) findViewById(R.id.download_list);
        downloadList = shelfList.getListView().getRefreshableView();
        downloadList.setOnItemClickListener(this);

        mDownloadSummary = (TextView) findViewById(R.id.page_summary);
    }

    public void enableAutoRefresh(boolean isSet) {
        if (timeTask != null) {
            timeTask.enableAutoRefresh(isSet);
            if (isSet) {
                rebuildDownloadList();
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Refreshes run only while the window is visible, and becoming visible also rebuilds the
        // list, since rows may have gone stale while hidden.
        enableAutoRefresh(visibility == View.VISIBLE);
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        DownloadService mgr = DownloadService.instance();
        if (mgr == null) {
            mgr = DownloadService.startService(getContext()
                    .getApplicationContext());
        }
        // Finished tasks are cleared before the observer is added and the list is built, so they
        // are never shown on entry.
        mgr.clearAllFinishedTask();
        mgr.addObserver(observer);

        rebuildDownloadList();
        updateSummaryViews();
        // The TimerTask is a single field; start schedules a new TimerTask that delegates to it on
        // each call, so attaching again after a detach starts the refresh again.
        timeTask.start();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer is stopped and the observer removed, so neither path updates the list after
        // the page detaches.
        timeTask.stop();
        DownloadService.instance().removeObserver(observer);
        shelfList.clearAll();
    }

    public void onItemClick(AdapterView<?> parent, final View v, int position,
                            long id) {
        // A valid row id that differs from the position is used as the index instead; for example,
        // position 3 with id 2 selects tasks.get(2).
        if (id != -1 && id != position) {
            position = (int) id;
        }
        if (position >= 0 && position < tasks.size()) {
            curSelTask = tasks.get(position);
            showMenu();
        }
    }

    private void rebuildDownloadList() {
        final DownloadService mgr = DownloadService.instance();
        // Replaces the snapshot. If getAllTask returns null, tasks becomes null and the rows
        // already shown are left as they are.
        tasks = mgr.getAllTask();
        if (tasks != null) {
            ListDataModel dm = new ListDataModel();
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                ListItem item = new ListItem();
                updateLayoutInfo(task, item);
                dm.add(item);
            }
            shelfList.initDataModel(dm);
            shelfList.fill(3);
        }
    }

    protected void updateSummaryViews() {
        final DownloadService mgr = DownloadService.instance();
        // No tasks shows the summary text in place of the list.
        final int count = mgr.getAllTask().size();

        if (count == 0) {
            mDownloadSummary.setVisibility(View.VISIBLE);
            shelfList.setVisibility(View.GONE);
        } else {
            mDownloadSummary.setVisibility(View.GONE);
            shelfList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a row from a task. Sizes are shown in KB by integer division: 5,000,000 bytes shows as
     * "4882K".
     */
    private void updateLayoutInfo(final DownloadTask task, ListItem info) {
        if (task != null && info != null) {
            final Context ctx = getContext();

            String resLength;
            // -1 means the total length is not known
            if (task.resLength == -1) {
                resLength = ctx
                        .getString(R.string.download_page_unknown_length);
            } else {
                resLength = Long.toString((task.resLength) / 1024) + "K";
            }
            final String curLength = Long.toString(task.downloadLength / 1024)
                    + "K";

            info.percent = 0;
            info.title = getFileName(task.desc);
            // The numeric statuses 1, 2, 16 and 4 pick the idle, download, error and pause icons
            // and texts. Any other status leaves cover and detail unchanged and percent at 0.
            switch (task.status) {
                case 1: {
                    info.cover = ctx.getResources().getDrawable(
                            R.drawable.down_status_idle);
                    info.detail = ctx
                            .getString(R.string.download_page_idle_status_desc)
                            + curLength;
                }
                break;
                case 2: {
                    info.cover = ctx.getResources().getDrawable(
                            R.drawable.down_status_download);
                    // Percent is downloaded times 100 divided by total: 300,000 of 1,200,000 bytes
                    // gives 25. With total -1, 2048 bytes gives -204800, which the range check
                    // below turns into 50.
                    info.percent = (int) (task.downloadLength * 100 / task.resLength);
                    info.detail = ctx
                            .getString(R.string.download_page_download_status_desc)
                            + curLength + "/" + resLength;
                }
                break;
                case 16: {
                    info.cover = ctx.getResources().getDrawable(
                            R.drawable.down_status_error);
                    // Unlike the other cases, the error case checks for a positive total and shows
                    // 0% otherwise.
                    info.percent = (int) (task.resLength > 0 ? task.downloadLength * 100
                            / task.resLength
                            : 0);
                    if (task.errCode == 1) {
                        info.detail = ctx
                                .getString(R.string.download_page_error_status_desc1);
                    } else {
                        info.detail = ctx
                                .getString(R.string.download_page_error_status_desc2)
                                + curLength;
                    }
                }
                break;
                case 4: {
                    info.cover = ctx.getResources().getDrawable(
                            R.drawable.down_status_pause);
                    info.percent = (int) (task.downloadLength * 100 / task.resLength);
                    info.detail = ctx
                            .getString(R.string.download_page_pause_status_desc)
                            + curLength;
                }
                break;
            }

            // Any out-of-range value, such as a negative one from an unknown length, is shown as
            // 50%.
            if (info.percent < 0 || info.percent > 100) {
                info.percent = 50;
            }
            info.demo = Integer.toString(info.percent) + "%";
        }
    }

    /**
     * Matches by object identity against the current snapshot, so a task that is not in it changes
     * no row.
     */
    private void updateTaskStatus(final DownloadTask task) {
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask t = tasks.get(i);
            if (t == task) {
                ListItem item = shelfList.getListItem(i);
                updateLayoutInfo(task, item);
                shelfList.invalidateDataSet();
                break;
            }
        }
    }

    /**
     * Called from the timer path; only downloading rows are recomputed, but the list is redrawn
     * once even when none changed.
     */
    private void updateDownloadTasksStatus() {
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                if (task.isDownloading()) {
                    ListItem item = shelfList.getListItem(i);
                    updateLayoutInfo(task, item);
                }
            }
            shelfList.invalidateDataSet();
        }
    }

    /**
     * Keeps the text after the last '/': "books/a/b.epub" becomes "b.epub". Null, empty or
     * slash-free input is returned unchanged.
     */
    private String getFileName(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            int index = filePath.lastIndexOf('/');
            if (index != -1) {
                filePath = filePath.substring(index + 1);
            }
        }

        return filePath;
    }

    @Override
    public void showMenu() {
        List<Integer> cmdIds = new ArrayList<Integer>();
        List<Integer> imgResIds = new ArrayList<Integer>();

        // Each of the four handled statuses gets three commands: Pause when the status is 2,
        // otherwise Download, then Cancel and Reset. Any other status leaves the lists empty, so
        // no menu is shown.
        if (curSelTask != null) {
            switch (curSelTask.status) {
                case 4:
                case 1:
                case 16:
                case 2: {
                    if (curSelTask.status == 2) {
                        cmdIds.add(R.string.download_page_pause);
                        imgResIds.add(R.drawable.icon_pause);
                    } else {
                        cmdIds.add(R.string.download_page_download);
                        imgResIds.add(R.drawable.icon_start);
                    }
                    cmdIds.add(R.string.download_page_cancel);
                    imgResIds.add(R.drawable.icon_delete_all);

                    cmdIds.add(R.string.download_page_reset);
                    imgResIds.add(R.drawable.icon_redownload);
                }
                break;
                default:
                    break;
            }
        }

        if (!cmdIds.isEmpty()) {
            // cmdIds is passed both as labels and as ids; onCmd compares which with string
            // resource ids, so it depends on Toolbox reporting the chosen entry's id from that
            // list.
            Toolbox.show(getContext(), R.string.download_page, cmdIds,
                    imgResIds, cmdIds,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCmd(which);
                        }
                    });
        }
    }

    private void onCmd(int cmdId) {
        if (cmdId == R.string.download_page_pause) {
            if (curSelTask != null)
                DownloadService.instance().pauseTask(curSelTask);

        } else if (cmdId == R.string.download_page_download) {
            if (curSelTask != null)
                DownloadService.instance().scheduleTask(curSelTask);

        } else if (cmdId == R.string.download_page_reset) {
            if (curSelTask != null) {
                // Reset returns the task to idle before scheduling it again.
                curSelTask.idle();
                DownloadService.instance().scheduleTask(curSelTask);
            }

        } else if (cmdId == R.string.download_page_cancel) {
            if (curSelTask != null) {
                DownloadService.instance().cancelTask(curSelTask);
                // Rebuilt at once here, though the service's onCancel callback also rebuilds if it
                // fires.
                rebuildDownloadList();
            }

        } else if (cmdId == R.string.download_page_download_all) {
            DownloadService.instance().resumeAll();
        } else if (cmdId == R.string.download_page_pause_all) {
            DownloadService.instance().pauseAll();
        }

        // Cleared after every command, so the next menu needs a fresh row tap.
        curSelTask = null;
    }

    /**
     * Extends TimerTask but is never scheduled itself. start wraps it in a fresh TimerTask each
     * time, because java.util.Timer rejects a task that was already scheduled, which would
     * otherwise block a restart after stop.
     */
    private final class AutoRefreshTask extends TimerTask {
        private Timer timer = null;
        private boolean autoRefresh = true;

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread and checks autoRefresh again, since it may have
                // changed between posting and running.
                if (downloadList != null && autoRefresh) {
                    updateDownloadTasksStatus();
                }
            }
        };

        public synchronized void start() {
            if (timer == null) {
                timer = new Timer();
                // First run after 1000 ms, then every 1000 ms, on the Timer's own thread until
                // stop cancels it.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AutoRefreshTask.this.run();
                    }
                }, 1000, 1000);
            }
        }

        public synchronized void stop() {
            if (timer != null) {
                // A cancelled Timer cannot be reused, so it is dropped and a later start creates a
                // new one.
                timer.cancel();
                timer = null;
            }
        }

        public synchronized void enableAutoRefresh(boolean isSet) {
            autoRefresh = isSet;
        }

        @Override
        public void run() {
            // Runs on the timer thread and only posts work when the snapshot has tasks; the list
            // itself is touched only by the posted runnable.
            if (autoRefresh && tasks != null && tasks.size() > 0) {
                handler.post(runnable);
            }
        }
    }

    @Override
    public void onFocus() {

    }
}
