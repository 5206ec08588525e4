/*
 * Serves the reader when it opens a third-party chapter. The chapter index is read from the file
 * URL's inner path, and a chapter already stored for offline reading is opened at once. Otherwise
 * the chapter's volume is looked up and downloaded from Wo or He, according to the reader flag.
 * One shared callback judges the download's result: it either marks the chapter loaded and
 * refreshes the view, or reports a failed load. volumeAt prefers the platform's cached chapter
 * list over the book's own list.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.IViewerCallback;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookContent;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;

/**
 * The third-party (cprs 3) counterpart of BookInfoManager's loading for the reader: when the
 * reader opens a chapter that is not stored yet, fetches it from the chosen platform (Wo or He),
 * stores it and tells the reader to open it, or that loading failed (e.g. it must be bought there).
 */
public final class ThridBookInfoManager {

    /**
     * Created lazily under the class lock. The manager holds no other state.
     */
    private static ThridBookInfoManager instance;

    private ThridBookInfoManager() {
    }

    public static synchronized ThridBookInfoManager getInstance() {
        if (instance == null) {
            instance = new ThridBookInfoManager();
        }
        return instance;
    }

    /** Loads the chapter of BookInfoManager.filePath for the current book and reports to callback. */
    public void setViewerCallBack(BookInfoManager manager, final IViewerCallback callback) {
        // When there is no current book or no callback, nothing is reported and the reader is left
        // as it was.
        final NBSBookInfo info = manager.getCurrentBookInfo();
        final String filePath = BookInfoManager.filePath;
        if (info == null || callback == null) {
            return;
        }
        // The chapter index defaults to 0 when the path is missing, has no inner path, or holds
        // non-numeric text. For example, inner path "7" gives 7 and "x" gives 0.
        int index = 0;
        KJFileUrl url = filePath != null ? KJFileUrl.parse(filePath) : null;
        if (url != null && url.innerFilePath != null) {
            try {
                index = Integer.parseInt(url.innerFilePath);
            } catch (NumberFormatException e) {
                index = 0;
            }
        }
        // The offline check is keyed by user name, book name, book id and chapter index.
        String user = ApplicationInfo.nbsApi.getUserName();
        final BookInfoManager books = manager;
        final int chapter = index;
        // A chapter already stored skips the network entirely.
        if (KOCFileUtil.canOfflineRead(ApplicationInfo.appContext, user, info.name, info.id, index)) {
            // the reader opens the chapter once its data counts as loaded
            books.setDataLoadStatus(info.id, chapter, BookInfoManager.DATA_LOAD_STATE_LOADED);
            callback.updateView(filePath);
            return;
        }
        // Without a volume there is nothing to request, so the load fails before any waiting state
        // is shown.
        final NBSBookVolume volume = volumeAt(info, index);
        if (volume == null) {
            callback.dataLoadFailed(info, BookInfoManager.DATA_LOAD_STATE_FAILED_LOAD_DATA);
            return;
        }
        // The waiting state is shown only once a request is about to be sent.
        callback.waitting();
        // Both platform managers deliver their result here, so one check decides success for Wo
        // and He alike.
        NBSApiCallback stored = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                boolean ok = false;
                if (result instanceof BookContent) {
                    BookContent c = (BookContent) result;
                    // A BookContent succeeds when its code is not "9999" and it has a message. A
                    // HeBookContent succeeds when it has content. Any other type, including null,
                    // counts as failure.
                    ok = !"9999".equals(c.getCode()) && c.getMessage() != null;
                } else if (result instanceof HeBookContent) {
                    ok = ((HeBookContent) result).getContent() != null;
                }
                if (ok) {
                    books.setDataLoadStatus(info.id, chapter, BookInfoManager.DATA_LOAD_STATE_LOADED);
                    callback.updateView(filePath);
                } else {
                    callback.dataLoadFailed(info, BookInfoManager.DATA_LOAD_STATE_FAILED_LOAD_DATA);
                }
            }
        };
        // Flag 1 selects Wo; every other value, 0 included, goes to He.
        if (ThridPartyStaticManger.getReaderFlag() == 1) {
            ChareCenterWoReaderManger.getInstance().downWoReaderFirstBook(index, info, volume, stored);
        } else {
            ChareCenterHeReaderManger.getInstance().downHeReaderFirstBookPage(index, info, volume, stored);
        }
    }

    private static NBSBookVolume volumeAt(NBSBookInfo info, int index) {
        // The cached list comes from the platform that the reader flag selects, keyed by the
        // book's woid or heid.
        ThridPartyBookVolumeSet set = ThridPartyStaticManger.getReaderFlag() == 1
                ? ThridPartyStaticManger.GetWoBookVolums(info.woid)
                : ThridPartyStaticManger.getHeBookVolumLists(info.heid);
        NBSBookVolumeSet vols = set != null ? set.getBookVolumList() : null;
        // A missing or empty platform list falls back to the volumes stored on the book itself.
        if (vols == null || vols.isEmpty()) {
            vols = info.vols;
        }
        if (vols == null) {
            return null;
        }
        // A volume whose own index field matches wins over position, so gaps or reordering in the
        // list do not pick the wrong chapter.
        for (int i = 0; i < vols.size(); i++) {
            NBSBookVolume v = vols.get(i);
            if (v != null && v.index == index) {
                return v;
            }
        }
        // Position is the last resort. With index 3 and no matching index field, a list of 5 gives
        // its fourth entry and a list of 3 gives null.
        return index >= 0 && index < vols.size() ? vols.get(index) : null;
    }
}
