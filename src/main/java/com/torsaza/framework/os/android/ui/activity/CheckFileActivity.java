/*
 * Lists the .keb files of one folder and tries to open each through KJFileFactory on a background
 * thread, showing per-file results and a final count. The folder comes from the extras built by
 * createInputParam, and the check starts once the views exist. Results return to the main thread
 * through a Handler. Leaving the activity sets a flag that stops the scan between files.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Checks the KEB books of a folder: each .keb file there is opened as the reader opens it
 * (including its licence check), and the list shows which ones can be read on this device.
 */
public class CheckFileActivity extends BaseActivity {

    /**
     * Extras key shared by createInputParam and parseInputParam.
     */
    private static final String INPUT_PARAM_PATH = "IP_CHECK_PATH";

    private String path;
    private ArrayAdapter<String> adapter;
    private TextView summary;
    /**
     * Bound to the main looper, so posts from the worker thread update views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread in onDestroy and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    /**
     * @return the extras that make this activity check the folder
     */
    public static Bundle createInputParam(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(INPUT_PARAM_PATH, path);
        return bundle;
    }

    @Override
    protected void parseInputParam(Bundle data) {
        super.parseInputParam(data);
        // With no extras, path stays null and startCheck reports the folder as missing.
        if (data != null) {
            path = data.getString(INPUT_PARAM_PATH);
        }
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(getString(R.string.common_check_keb));
        // Converts 12 dp to pixels, e.g. 24 px at density 2.0.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        summary = new TextView(this);
        summary.setPadding(pad, pad, pad, pad);
        ListView list = new ListView(this);
        // The summary is a non-selectable header, so it scrolls with the results.
        list.addHeaderView(summary, null, false);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after the adapter and summary exist, since startCheck writes to both.
        startCheck();
    }

    private void startCheck() {
        final File dir = path == null ? null : new File(path);
        // A null path, or a path that is not a directory, ends here with a message and no thread.
        if (dir == null || !dir.isDirectory()) {
            summary.setText("目录不存在");
            return;
        }
        // listFiles can return null on an I/O error; that case is treated like an empty folder.
        File[] all = dir.listFiles();
        final List<File> kebs = new ArrayList<File>();
        if (all != null) {
            // Sorting gives the list a stable order, since File compares by path.
            Arrays.sort(all);
            for (File f : all) {
                // The extension test ignores case, so "BOOK.KEB" is checked too.
                if (f.isFile() && f.getName().toLowerCase(Locale.getDefault()).endsWith(".keb")) {
                    kebs.add(f);
                }
            }
        }
        if (kebs.isEmpty()) {
            summary.setText(path + "\n没有KEB文件");
            return;
        }
        summary.setText(path + "\n正在检查" + kebs.size() + "个KEB文件…");
        // Opening files can be slow, so the checks run off the main thread. The thread is neither
        // joined nor kept.
        new Thread() {
            @Override
            public void run() {
                int ok = 0;
                for (final File f : kebs) {
                    // The stop flag is checked only between files, so a file already being opened
                    // finishes first.
                    if (stopped) {
                        return;
                    }
                    final boolean readable = canOpen(f.getAbsolutePath());
                    if (readable) {
                        ok++;
                    }
                    // The adapter is changed only on the main thread, in the order the files were
                    // checked.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.add(f.getName() + (readable ? "：可以阅读" : "：无法打开"));
                        }
                    });
                }
                // The count is copied into a final local so the Runnable can use it.
                final int okCount = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted after all per-file posts, so the summary changes only after every
                        // row has been queued.
                        summary.setText(path + "\n共" + kebs.size() + "个KEB文件，" + okCount + "个可以阅读");
                    }
                });
            }
        }.start();
    }

    private boolean canOpen(String file) {
        // The reader implementation is chosen by file extension. When there is none, the file
        // counts as unreadable.
        IKJTextFile txtFile = KJFileFactory.createKJTextFile(FileInfo.getFileExeName(file));
        if (txtFile == null) {
            return false;
        }
        try {
            // Any exception during open also counts as unreadable.
            return txtFile.open(file);
        } catch (Exception e) {
            return false;
        } finally {
            // close runs whether open succeeded, failed or threw.
            txtFile.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass teardown, so the worker stops before its next file.
        stopped = true;
        super.onDestroy();
    }
}
