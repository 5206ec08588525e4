/*
 * Clears the caches a user ticks on a scrolling settings page. Tapping the clean button marks it
 * selected, starts a spinner and turns each checked box into a File: either a real directory from
 * StorageService or a marker path that names a non-file action. That array goes to a background
 * AsyncTask, which deletes directories or runs database work for each entry. On the UI thread the
 * task then resets the button, clears a WebView cache if that marker was sent, and shows a success
 * or failure toast. Detaching the view cancels the task.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CircleAnimationImageView;

import java.io.File;

public class CleanerPage extends ScrollView implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Marker paths are compared with File.getPath() in the task; new File("OTHER_CACHE").getPath()
     * returns "OTHER_CACHE", so a marker survives being wrapped in a File.
     */
    public static final String OTHER_CACHE_TAG = "OTHER_CACHE";
    public final String WEBVIEW_CACHE_TAG = "WEBVIEW_CACHE";
    public final String COMPRESS_DB_TAG = "COMPRESS_DB_TAG";

    private Context ctx;

    private ToggleButton btnMX;
    private ToggleButton btnVoice;
    private Button mButton;
    private CircleAnimationImageView pd;

    /**
     * Holds the most recently started task, so onDetachedFromWindow can cancel it; each new clean
     * replaces it.
     */
    private ClearCacheTask mClearTask;

    private CheckBox mChkDownloadCache;
    private CheckBox mChkCoverCache;
    private CheckBox mChkUncompressionCache;
    private CheckBox mChkOnlineCache;
    private CheckBox mChkOtherCache;
    private CheckBox mChkWebviewCache;
    private CheckBox mChkCompressDB;

    public CleanerPage(Context context) {
        super(context);
        initUI(context);
    }

    protected void initUI(Context context) {
        ctx = getContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_cleaner, this, true);

        pd = (CircleAnimationImageView) findViewById(R.id.progress_bar);
        pd.stopAnimation();

        mButton = (Button) findViewById(R.id.clean_btn);
        mButton.setOnClickListener(this);
        mChkDownloadCache = (CheckBox) findViewById(R.id.check_item_clear_download_cache);
        mChkCoverCache = (CheckBox) findViewById(R.id.check_item_clear_cover_cache);
        mChkUncompressionCache = (CheckBox) findViewById(R.id.check_item_clear_uncompression_cache);
        mChkOnlineCache = (CheckBox) findViewById(R.id.check_item_clear_online_cache);
        mChkOtherCache = (CheckBox) findViewById(R.id.check_item_clear_other_cache);
        mChkWebviewCache = (CheckBox) findViewById(R.id.check_item_clear_webview_cache);
        mChkCompressDB = (CheckBox) findViewById(R.id.check_item_clear_compress_database);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.clean_btn) {
            toggleClearTask();
        }
    }

    private void toggleClearTask() {
        // The button's selected state acts as the running flag. The first branch starts a clean;
        // the else branch only resets the button and spinner and does not touch the running task.
        if (mButton.isSelected() == false) {

            mButton.setPressed(true);
            mButton.setSelected(true);
            pd.startAnimation();
            clearCaches();
        } else {
            mButton.setPressed(false);
            mButton.setSelected(false);
            pd.stopAnimation();
        }
    }

    private void clearCaches() {

        mClearTask = new ClearCacheTask();

        // An unchecked box yields a null entry, so the array always has seven slots;
        // doInBackground skips the nulls.
        mClearTask.execute(getFileDir(mChkDownloadCache), getFileDir(mChkCoverCache),
                getFileDir(mChkUncompressionCache), getFileDir(mChkOnlineCache),
                getFileDir(mChkOtherCache), getFileDir(mChkWebviewCache),
                getFileDir(mChkCompressDB));
    }

    class ClearCacheTask extends AsyncTask<File, String, File[]> {

        @Override
        protected File[] doInBackground(File... files) {
            try {
                for (File file : files) {
                    if (file != null) {
                        // The marker checks come before the generic cases; otherwise a marker such
                        // as "WEBVIEW_CACHE" would reach deleteDir as a relative path.
                        if (file.getPath().equals(OTHER_CACHE_TAG)) {
                            if (StorageService.instance() != null) {
                                StorageService.instance().deleteAllCloudMsg("");
                                StorageService.instance().deleteUnuseBookInfosInDb();
                                StorageService.instance().compressDB();
                            }
                        } else if (file.getPath().equals(WEBVIEW_CACHE_TAG)) {
                            // Only the app's on-disk cache directory is removed here; the
                            // WebView's own clearCache runs later in onPostExecute, because
                            // WebView must be used on the UI thread.
                            FileSystem.deleteDir(ctx.getCacheDir().getAbsolutePath());
                        } else if (file.getPath().equals(COMPRESS_DB_TAG)) {
                            if (StorageService.instance() != null) {
                                StorageService.instance().compressDB();
                            }
                        } else if (file.getPath().indexOf(".Online") > -1) {
                            // The published path reaches onProgressUpdate, which ignores it; the
                            // online cache is cleared with FileSystem.deleteFile and the ".kot"
                            // argument rather than by deleting the whole directory.
                            publishProgress(file.getAbsolutePath());
                            FileSystem.deleteFile(file, ".kot");
                        } else {
                            FileSystem.deleteDir(file.getAbsolutePath());
                        }
                    }
                }

                // Sleeps 1200 ms after the work, so the spinner keeps running at least that long
                // before onPostExecute.
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                return null;
            } catch (Error o) {
                return null;
            }
            return files;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... params) {

        }

        @Override
        protected void onPostExecute(File[] result) {
            // Runs on the UI thread; if the button is still selected here, this call turns the
            // spinner and selected state off.
            if (mButton.isSelected()) {
                toggleClearTask();
            }
            // Null means doInBackground failed.
            if (result != null) {
                for (File file : result) {
                    if (file != null && file.getPath().equals(WEBVIEW_CACHE_TAG)) {
                        try {
                            // The WebView is created only to call clearCache(true); failures are
                            // swallowed so the success toast is still shown.
                            WebView wv = new WebView(getContext());
                            if (wv != null) {
                                wv.clearCache(true);
                            }
                        } catch (Exception e) {

                        } catch (Error o) {

                        }
                    }
                }
                ToastHelper.show(getContext(), R.string.operation_succ);
            } else {
                ToastHelper.show(getContext(), R.string.operation_fail);
            }
        }
    }

    /**
     * Maps a checked box to the File passed to the task. It returns null when the box is unchecked
     * or its id matches none of the seven ids.
     */
    private File getFileDir(CheckBox checkbox) {
        if (checkbox.isChecked()) {
            int id = checkbox.getId();

            String filepath = null;

            if (id == R.id.check_item_clear_download_cache) {
                filepath = StorageService.getAppDownloadDir();
            } else if (id == R.id.check_item_clear_cover_cache) {
                filepath = StorageService.getCoverfDir();
            } else if (id == R.id.check_item_clear_uncompression_cache) {
                filepath = StorageService.getCacheDir();
            } else if (id == R.id.check_item_clear_online_cache) {
                filepath = StorageService.getOnlineCacheDir();
            } else if (id == R.id.check_item_clear_other_cache) {
                filepath = OTHER_CACHE_TAG;
            } else if (id == R.id.check_item_clear_webview_cache) {
                filepath = WEBVIEW_CACHE_TAG;
            } else if (id == R.id.check_item_clear_compress_database) {
                filepath = COMPRESS_DB_TAG;
            }

            if (filepath != null) {
                return new File(filepath);
            }
        }

        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling keeps onPostExecute from touching the button and showing a toast after the
        // page has left the window.
        if (mClearTask != null) {
            mClearTask.cancel(true);
        }
        super.onDetachedFromWindow();
    }
}
