/*
 * Overrides start to fetch the chapters in items one at a time, synchronously, on the calling
 * thread. A chapter that is already cached counts as loaded. Any other chapter is marked as
 * started and fetched until it has content, for at most MAX_RETRY_TIMES tries. It is then saved
 * through ThridPartyStaticManger.firstItemSave, or marked as given up. The callback receives only
 * the loaded items, or error -103 when none loaded.
 */
package com.torsaza.framework.os.android.net.util;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre-loads the next chapters of the online book being read into the offline cache. Unlike its
 * base ChapterDownloadUtil (batch download into the whole-book KOC file, with progress UI) it runs
 * on the calling background thread, keeps each fetched chapter in its item and writes it as a
 * single-chapter KOC file; the listener gets the list of chapters that were loaded, or onFailed
 * when none could be.
 */
public class CacheFileUtil extends ChapterDownloadUtil {

    public CacheFileUtil() {
        super();
    }

    @Override
    public void start() {
        List<OnlineResourceItem> list = items;
        // For a null or empty list nothing is fetched, and the callback is not called at all.
        if (list == null || list.isEmpty()) {
            return;
        }
        // The loop iterates a copy, so it is not affected if the shared items list changes while
        // chapters download.
        list = new ArrayList<OnlineResourceItem>(list);
        List<OnlineResourceItem> loaded = new ArrayList<OnlineResourceItem>();
        for (OnlineResourceItem item : list) {
            if (item == null) {
                continue;
            }
            if (item.isCached()) {
                loaded.add(item);
                continue;
            }
            item.setDownLoadState(OnlineResourceItem.DOWN_START);
            // The loop stops as soon as a call fills content. E.g. with a limit of 3, a chapter
            // that fails twice and then succeeds costs three requests.
            for (int i = 0; i < MAX_RETRY_TIMES && item.content == null; i++) {
                queryResourceItemContent(item, bookId);
            }
            if (item.content != null) {
                ThridPartyStaticManger.firstItemSave(item, bookName, bookId);
                loaded.add(item);
            } else {
                item.setDownLoadState(OnlineResourceItem.DOWN_GIVE_UP);
            }
        }
        if (completeDownCallback != null) {
            // Partial success counts as success: one loaded chapter out of five still calls
            // onFinished. The other four are only marked on their own items.
            if (!loaded.isEmpty()) {
                completeDownCallback.onFinished(loaded);
            } else {
                completeDownCallback.onFailed(new NBSError(-103, "章节缓存失败"));
            }
        }
    }
}
