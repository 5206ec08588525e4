package com.torsaza.framework.os.android.util;

import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.CacheFileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one chapter of an online book into the offline cache before it is opened.
 */
public final class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private OnlineResource onlineResource;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /** The book whose chapters startCache fetches. */
    public synchronized void setOnlineResouce(OnlineResource resource) {
        this.onlineResource = resource;
    }

    /**
     * Fetches chapter index of the book in the background; callback.onFinished gets the chapter's
     * item (download state finished), onFailed an error when it could not be fetched.
     */
    public void startCache(final int index, final NBSApiCallback callback) {
        final OnlineResource res;
        synchronized (this) {
            res = onlineResource;
        }
        final OnlineResourceItem item = res == null ? null : res.getItem(index);
        if (item == null || ApplicationInfo.nbsApi == null) {
            if (callback != null) {
                callback.onFailed(new NBSError(-103, "章节不存在"));
            }
            return;
        }
        new Thread("cache-chapter") {
            @Override
            public void run() {
                CacheFileUtil util = new CacheFileUtil();
                List<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
                list.add(item);
                util.setInital(ApplicationInfo.nbsApi.getUserName(), res.id, res.name, list);
                util.setCompleteListener(new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        item.setDownLoadState(OnlineResourceItem.DOWN_FINISHED);
                        if (callback != null) {
                            callback.onFinished(item);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        if (callback != null) {
                            callback.onFailed(err);
                        }
                    }
                });
                util.start();
            }
        }.start();
    }
}
