/*
 * Drives the shelf sync through a three-value state: sync runs only from READY (or from DONE when
 * forced), moves to RUNNING, and mergeAndUpload then sets DONE. A failure, a request that was
 * never sent, or a timeout puts the state back to READY. The merge compares the service's list
 * with the stored records, saves it, uploads the records the store marks as newer, reloads
 * ApplicationInfo.cloudHistory and adds to the service any local book it has no record id for. The
 * add and delete paths change the store first and then the service, and every change sets the
 * need-refresh flag. The flag is set before the listener is told, on the main thread.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's cloud bookshelf (NETBOOKSHELF, ApplicationInfo.cloudHistory) and the book
 * service's online shelf in step: adds and deletes books on both sides and runs the two-way sync
 * (the cloud list is merged into the local one, where the newer reading record wins; local
 * records that are newer or unknown to the cloud are uploaded). The shelf learns of changes through
 * the refresh listener and the need-refresh flag.
 */
public final class SyncUtil {

    /** Sync state: nothing pending. */
    public static final int SYNC_DONE = 0;
    /** Sync state: a sync should run (after login, restore or a change). */
    public static final int SYNC_READY = 1;
    /** Sync state: a sync is running. */
    public static final int SYNC_RUNNING = 2;

    /** Told when the local cloud shelf changed through a sync or deletion. */
    public interface OnSyscRefresh {
        void onRefresh();

        /**
         * The service has newer chapter lists for these shelf books; the user may drop their
         * offline copies.
         */
        void showUpdateDialog(List<BookNetMark> list);
    }

    /** Milliseconds after which a sync without answer counts as failed. */
    private static final long SYNC_TIMEOUT = 60 * 1000;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static SyncUtil instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at READY, so the first sync after start runs even without force.
     */
    private volatile int syncState = SYNC_READY;
    private volatile boolean isNeedRefresh;
    /**
     * Tells the timeout which sync it belongs to; each sync that is sent increments it.
     */
    private int syncGeneration;
    /**
     * Read once into a local before posting, so the runnable calls the listener that was set at
     * that moment.
     */
    private OnSyscRefresh refreshListener;

    private SyncUtil() {
    }

    public static synchronized SyncUtil getInstance() {
        if (instance == null) {
            instance = new SyncUtil();
        }
        return instance;
    }

    public void setOnRefreshListener(OnSyscRefresh listener) {
        this.refreshListener = listener;
    }

    public void setIsNeedRefresh(boolean needRefresh) {
        this.isNeedRefresh = needRefresh;
    }

    public boolean getIsNeedRefresh() {
        return isNeedRefresh;
    }

    /** Marks that the next chance should sync (e.g. after login or a data restore). */
    public void setSyncReady() {
        // While a sync is running this call has no effect, so a change made during a sync does not
        // mark another one as pending.
        if (syncState != SYNC_RUNNING) {
            syncState = SYNC_READY;
        }
    }

    /** SYNC_DONE, SYNC_READY or SYNC_RUNNING. */
    public int getSyncState() {
        return syncState;
    }

    /**
     * Syncs the shelf of userName with the service. Without force it runs only when a sync is
     * pending; a running sync is never started twice. showDialog shows a wait dialog meanwhile.
     */
    public void sync(final Context ctx, final String userName, boolean force, boolean showDialog) {
        // Returns without touching the state when no user, API or storage is available.
        if (StringUtil.isEmpty(userName) || ApplicationInfo.nbsApi == null || StorageService.instance() == null) {
            return;
        }
        if (syncState == SYNC_RUNNING || (!force && syncState == SYNC_DONE)) {
            return;
        }
        syncState = SYNC_RUNNING;
        final WaitDialog wait = showDialog ? new WaitDialog(ctx, true) : null;
        // A result that is not a List is treated as an empty cloud shelf, so the merge still runs
        // and only uploads the local books.
        boolean sent = ApplicationInfo.nbsApi.SyscCloudBookShelf(ctx, new NBSApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object result) {
                List<BookNetMark> cloud = result instanceof List ? (List<BookNetMark>) result
                        : new ArrayList<BookNetMark>();
                mergeAndUpload(ctx, userName, cloud);
            }

            @Override
            public void onFailed(NBSError err) {
                syncState = SYNC_READY;
            }
        }, wait, 0, 0);
        // A request that was never sent leaves the sync pending, so the next chance can retry it.
        if (!sent) {
            syncState = SYNC_READY;
            return;
        }
        // the service's shelf call reports no failure, so a sync that got no answer is given up
        final int generation = ++syncGeneration;
        // Two syncs in a row get generations 1 and 2. When the first timer fires, generation 1 no
        // longer matches syncGeneration, so it cannot reset the second sync while that one is
        // running.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (syncState == SYNC_RUNNING && generation == syncGeneration) {
                    syncState = SYNC_READY;
                    if (wait != null) {
                        // The wait dialog is hidden only on a timeout here; on an answer it is
                        // left to the API call that received it.
                        wait.hide();
                    }
                }
            }
        }, SYNC_TIMEOUT);
    }

    private void mergeAndUpload(Context ctx, String userName, List<BookNetMark> cloud) {
        StorageService storage = StorageService.instance();
        // compared with the local records before they take the cloud's values
        final List<BookNetMark> updated = storage.checkNeedUpdateChapters(userName, cloud);
        // From here on the stored records carry the cloud's values and the isNeedUpload marks that
        // the store set.
        storage.saveCloudReadHistory(userName, cloud);
        // cloud records whose local reading record is newer are uploaded in one batch
        List<BookNetMark> newer = new ArrayList<BookNetMark>();
        List<Long> known = new ArrayList<Long>();
        for (BookNetMark mark : cloud) {
            if (mark == null || mark.Url == null) {
                continue;
            }
            // Ids the service already has; the loop below skips them so those books are not added
            // twice.
            known.add(mark.book_identity);
            if (mark.Url.isNeedUpload) {
                newer.add(mark);
            }
        }
        if (!newer.isEmpty()) {
            ApplicationInfo.nbsApi.upLoadCloudBook(ctx, null, null, newer);
        }
        // The in-memory shelf is reloaded from storage after the save, so it shows the merged
        // result.
        ApplicationInfo.cloudHistory = storage.loadCloudReadHistory(userName);
        // books on the local shelf that the service does not know yet are added there
        if (ApplicationInfo.cloudHistory != null) {
            // The loop runs over a copy, so the shared list may change while it runs without
            // breaking the iteration.
            for (BookUrl url : new ArrayList<BookUrl>(ApplicationInfo.cloudHistory.records)) {
                // Only books with a service book id but no service record id, and which the cloud
                // did not list, are sent; for example netBookId 42 with netRecodId 0 is added
                // unless 42 came back from the service.
                if (url == null || url.netBookId <= 0 || url.netRecodId > 0 || known.contains(url.netBookId)) {
                    continue;
                }
                BookNetMark local = storage.getBookNetMark(userName, url.netBookId);
                if (local != null) {
                    sendAdd(ctx, userName, local, null, null, null, null);
                }
            }
        }
        // DONE is set before listeners are told, so a sync started from onRefresh without force
        // does nothing.
        syncState = SYNC_DONE;
        notifyRefresh();
        final OnSyscRefresh listener = refreshListener;
        if (listener != null && updated != null && !updated.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.showUpdateDialog(updated);
                }
            });
        }
    }

    /**
     * Puts another user's cloud books on the current user's shelf (locally and, for each book, on
     * the service).
     */
    public void loadUserOnlineBooks(final String otherUserName, final Context ctx) {
        if (ApplicationInfo.nbsApi == null || StorageService.instance() == null) {
            return;
        }
        final String userName = ApplicationInfo.nbsApi.getUserName();
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.SyscOtherUserCloudBookShelf(ctx, new NBSApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object result) {
                if (!(result instanceof List)) {
                    return;
                }
                StorageService storage = StorageService.instance();
                for (BookNetMark mark : (List<BookNetMark>) result) {
                    if (mark == null || mark.Url == null) {
                        continue;
                    }
                    // Both copies of the record id are cleared, because they belong to the other
                    // user's shelf; sendAdd stores the new id when the service answers.
                    mark.recodId = 0;
                    mark.Url.netRecodId = 0;
                    // Books the current user already has are left as they are, so their reading
                    // position is kept.
                    if (storage.getBookNetMark(userName, mark.book_identity) == null) {
                        storage.addBookToCloudSheets(userName, mark, false);
                        sendAdd(ctx, userName, mark, null, null, null, null);
                    }
                }
                ApplicationInfo.cloudHistory = storage.loadCloudReadHistory(userName);
                isNeedRefresh = true;
                notifyRefresh();
            }
        }, wait, otherUserName);
    }

    /** Removes the books from the user's shelf, locally and on the service. */
    public void deleteCloudBook(List<BookUrl> urls, Context ctx) {
        if (urls == null || urls.isEmpty() || ApplicationInfo.nbsApi == null) {
            return;
        }
        String userName = ApplicationInfo.nbsApi.getUserName();
        // Storage is changed first; the service call later has no callback, so a failed remote
        // delete is not seen here.
        StorageService.instance().deleteCloudMoreRecord(userName, urls);
        StringBuilder ids = new StringBuilder();
        for (BookUrl url : urls) {
            // Every matching entry is also removed from the in-memory shelf, whether or not it has
            // a service record.
            forget(url);
            // Only books with a service record id are deleted on the service; record ids 12, 0 and
            // 15 give "12,15".
            if (url.netRecodId > 0) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(url.netRecodId);
            }
        }
        if (ids.length() > 0) {
            ApplicationInfo.nbsApi.deleteCloudBookShelf(ctx, null, null, ids.toString());
        }
        notifyRefresh();
    }

    /** Removes one book from the user's shelf, locally and on the service. */
    public void deletOneCloudBook(BookUrl url, Context ctx) {
        if (url == null) {
            return;
        }
        List<BookUrl> one = new ArrayList<BookUrl>();
        one.add(url);
        // Goes through the list form, so one and many books take the same path.
        deleteCloudBook(one, ctx);
    }

    public static void addCloudBook(BookUrl bookUrl, OnlineResource res, Context ctx, boolean isUpdate) {
        // Goes to the full overload with no collection, callback or channel.
        addCloudBook(null, bookUrl, res, ctx, isUpdate, null, null, null, null);
    }

    public static void addCloudBook(BookUrl bookUrl, OnlineResource res, Context ctx, boolean isUpdate,
            INBSApiCallback callback) {
        addCloudBook(null, bookUrl, res, ctx, isUpdate, callback, null, null, null);
    }

    /**
     * Puts the online book res on the user's cloud shelf at the reading position of bookUrl and,
     * when isUpdate (logged in), adds it to the service's online shelf too, from source collection
     * ("cll" for a store collect) and channel cv/coid/rwy. callback gets "1" once the book is on
     * the local shelf, "0" when it could not be put there.
     */
    public static void addCloudBook(String collection, BookUrl bookUrl, OnlineResource res, Context ctx,
            boolean isUpdate, INBSApiCallback callback, String cv, String coid, String rwy) {
        String userName = ApplicationInfo.nbsApi == null ? null : ApplicationInfo.nbsApi.getUserName();
        if (res == null || StringUtil.isEmpty(res.id) || StringUtil.isEmpty(userName)
                || StorageService.instance() == null) {
            if (callback != null) {
                callback.onFinished("0");
            }
            return;
        }
        BookNetMark mark;
        try {
            // Integer.parseInt on the chapter path inside createMark can throw the same exception,
            // so a non-numeric reading position also lands here and gives "0".
            mark = createMark(bookUrl, res);
        } catch (NumberFormatException e) {
            // the book id is not a service id
            if (callback != null) {
                callback.onFinished("0");
            }
            return;
        }
        StorageService.instance().addBookToCloudSheets(userName, mark, false);
        // Set through the singleton because this method is static.
        getInstance().isNeedRefresh = true;
        if (isUpdate) {
            getInstance().sendAdd(ctx, userName, mark, collection, cv, coid, rwy);
        }
        // the book is on the user's shelf now; the service's record id follows when it answers
        if (callback != null) {
            callback.onFinished("1");
        }
    }

    private static BookNetMark createMark(BookUrl bookUrl, OnlineResource res) {
        BookNetMark mark = new BookNetMark();
        // Throws NumberFormatException when res.id is not a number, which addCloudBook turns into
        // "0".
        mark.book_identity = Long.parseLong(res.id);
        mark.book_name = res.name;
        mark.online_book_type = "line";
        mark.front_image_url = res.coverUrl;
        // Stored as a string, for example "37" for 37 items.
        mark.vct = Integer.toString(res.getItemCount());
        mark.cprs = res.cprs;
        mark.wrvd = res.wrvd;
        mark.uat = res.UnitAmountType;
        mark.iswr = res.supportEntireDownload ? "1" : "0";
        mark.woid = res.woid;
        mark.heid = res.heid;
        mark.cheid = res.cheid;
        mark.cwoid = res.cwoid;
        mark.cwochid = res.cwochid;
        mark.volume_update_time = res.itemTimestamp;
        mark.last_read_time = StringUtil.getCurrentTime();
        // Without a parsable reading position, the record points to chapter "0".
        String oid = "0";
        if (bookUrl != null && bookUrl.url != null) {
            KJFileUrl file = KJFileUrl.parse(bookUrl.url);
            if (file != null && !StringUtil.isEmpty(file.innerFilePath)) {
                oid = file.innerFilePath;
            }
        }
        mark.oid = oid;
        mark.last_read_bookmark = oid;
        // the record's chapter, as the book's volumes name it
        OnlineResourceItem chapter = res.getItem(Integer.parseInt(oid));
        if (chapter != null) {
            mark.vid = chapter.id;
            mark.vn = chapter.title;
        }
        if (bookUrl != null) {
            if (StringUtil.isEmpty(bookUrl.lastReadDate)) {
                // Gives the record a read date if it has none yet.
                bookUrl.initTime();
            }
            // The caller's BookUrl is changed here and becomes the mark's Url, so both refer to
            // the same object.
            bookUrl.netBookId = mark.book_identity;
            mark.Url = bookUrl;
        } else {
            mark.creatBookUrl();
        }
        return mark;
    }

    /** Adds mark to the service's shelf and keeps the record id it gets there. */
    private void sendAdd(Context ctx, final String userName, final BookNetMark mark, String collection, String cv,
            String coid, String rwy) {
        ApplicationInfo.nbsApi.addCloudBookShelf(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof String) {
                    try {
                        // Only a numeric answer is kept; for any other answer the mark keeps no
                        // record id and the next sync sends it again.
                        long recordId = Long.parseLong((String) result);
                        mark.recodId = recordId;
                        mark.Url.netRecodId = recordId;
                        // Both the mark and its Url carry the id, and the stored record is updated
                        // so later deletes can find it.
                        StorageService.instance().saveOrUpdateCloudBookShelf(userName, mark, false, false);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null, mark, collection, cv, coid, rwy);
    }

    private static void forget(BookUrl url) {
        if (ApplicationInfo.cloudHistory == null || url == null) {
            return;
        }
        List<BookUrl> records = ApplicationInfo.cloudHistory.records;
        // The loop runs from the end so that removing an entry does not skip the next one; every
        // duplicate with the same book id is removed.
        for (int i = records.size() - 1; i >= 0; i--) {
            BookUrl r = records.get(i);
            if (r != null && r.netBookId == url.netBookId) {
                records.remove(i);
            }
        }
    }

    private void notifyRefresh() {
        // Set even when no listener is registered, so the shelf can still see the change later
        // through getIsNeedRefresh.
        isNeedRefresh = true;
        final OnSyscRefresh listener = refreshListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRefresh();
            }
        });
    }
}
