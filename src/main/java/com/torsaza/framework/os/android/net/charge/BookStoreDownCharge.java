/*
 * Runs two store download paths. The detail page's JSON order is parsed into a
 * SubscribeChapterInfo and a batch request, and batchCallback handles its answer as it does for
 * the reader. For unlicensed books, chapter list pages are fetched one after another, and the
 * wanted orders are gathered into one shared list. That list goes to the download helper when the
 * last needed page arrives.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Batch downloads started from the store: the book detail page's batch download (a JSON order
 * {oid, bid, bn, count, isFree, svid, cv, coid, rwy}) goes through the purchase flow like the
 * reader's batch menu; books without a copyright licence (cprs 2) fetch a range of chapters
 * through op downloadcprsVolume.
 */
public class BookStoreDownCharge extends ChapterDownCharge {

    /** Chapters per page of the chapter list request. */
    private static final int PAGE_SIZE = 30;

    /**
     * Batch size used when the order's count is 0 or missing; it is clamped to 1..200 where it is
     * used.
     */
    private int defaultNum = MAX_CHAPTER;
    /**
     * Name given to the unlicensed download. It is set from the order by onBookStoreBKDetailDown,
     * and the book info's name is used when it is null.
     */
    private String bookName;

    public BookStoreDownCharge(Context context) {
        super(context);
    }

    /** Number of chapters a batch asks for when the order names none. */
    public void setDefaultNum(int num) {
        defaultNum = num;
    }

    public void setBookName(String name) {
        bookName = name;
    }

    /** Starts the batch download ordered by the book detail page. */
    public void onBookStoreBKDetailDown(String json, NBSBookInfo info) {
        int oid;
        int count;
        int isFree;
        String bid;
        String bn;
        String svid;
        // Malformed JSON or a failed decoding of bn ends here with a tip, before the subscription
        // is replaced or any request is sent.
        try {
            JSONObject obj = new JSONObject(json);
            oid = obj.optInt("oid", 0);
            // Values missing from the order default as follows: bid to the book info's id, oid,
            // count and isFree to 0, and svid to "0".
            bid = obj.optString("bid", info != null ? info.id : null);
            bn = URLDecoder.decode(obj.optString("bn", ""), "UTF-8");
            count = obj.optInt("count", 0);
            isFree = obj.optInt("isFree", 0);
            svid = obj.optString("svid", "0");
            // The order's cv, coid and rwy go to setChannl; the request below sends the cv, coid
            // and rwy fields.
            setChannl(obj.optString("cv", null), obj.optString("coid", null), obj.optString("rwy", null));
        } catch (Exception e) {
            showTips(R.string.json_error_txt);
            return;
        }
        if (bn.length() == 0 && info != null) {
            bn = info.name;
        }
        bookName = bn;
        SubscribeChapterInfo sub = new SubscribeChapterInfo(oid, bid, bn, svid, null);
        // The book's volume count becomes the chapter total; without info it stays 0.
        sub.setMaxCount(info != null ? info.volumeCount : 0);
        setSubscribeInfo(sub);
        // Book info is kept only when it carries a non-empty volume list.
        if (info != null && info.vols != null && info.vols.size() > 0) {
            setBookInfo(info);
        }
        // Example: count 0 with defaultNum 50 asks for 50, and count 500 is cut to 200. A
        // defaultNum of 0 still asks for 1.
        int request = count > 0 ? count : defaultNum;
        request = Math.max(1, Math.min(request, MAX_CHAPTER));
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.downBatchChapter(ctx, bid, svid, oid, request, true, null, true, null, null, null,
                null, cv, coid, rwy, isFree, batchCallback(), wait);
    }

    /**
     * Fetches downCount chapters from 0-based order start of a book without a copyright licence
     * into its offline file; callback hears when they are stored.
     */
    public void withoutCopyRightChapterDownload(final int start, final int downCount, final NBSBookInfo info,
            final boolean fromReadDownload, final NBSApiCallback callback) {
        // Without a book id or a positive count nothing happens, not even a tip.
        if (info == null || info.id == null || downCount <= 0) {
            return;
        }
        // Shared by every page request of this run; each page appends its matching chapters.
        final ArrayList<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();
        // Inside the reader no wait dialog is shown. The same dialog, or null, is passed through
        // every page.
        final WaitDialog wait = fromReadDownload ? null : new WaitDialog(ctx, true);
        // Pages are 1-based with 30 chapters each, so start 45 begins at page 2.
        loadPage(info, start, downCount, start / PAGE_SIZE + 1, items, fromReadDownload, callback, wait);
    }

    /**
     * Requests one page and recurses from that page's callback, so pages load strictly one after
     * another and never in parallel.
     */
    private void loadPage(final NBSBookInfo info, final int start, final int downCount, final int page,
            final ArrayList<OnlineResourceItem> items, final boolean fromReadDownload, final NBSApiCallback callback,
            final WaitDialog wait) {
        ApplicationInfo.nbsApi.getBookVolumeList(ctx, info.id, null, Integer.toString(page),
                Integer.toString(PAGE_SIZE), null, null, "true", new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        boolean more = false;
                        if (result instanceof NBSBookVolumeSet) {
                            NBSBookVolumeSet set = (NBSBookVolumeSet) result;
                            for (int i = 0; i < set.size(); i++) {
                                NBSBookVolume v = set.get(i);
                                // Keeps only chapters whose order lies in [start, start +
                                // downCount).
                                if (v != null && v.index >= start && v.index < start + downCount) {
                                    // A purchase type below 1 is stored as free.
                                    OnlineResourceItem item = new OnlineResourceItem(v.id, v.index,
                                            v.purchaseType < 1 ? OnlineResourceItem.PURCHASE_TYPE_FREE : v.purchaseType,
                                            v.name);
                                    item.extName = v.extName;
                                    items.add(item);
                                }
                            }
                            // Another page is fetched only when this one was full and did not
                            // reach the end of the range. Example: start 45 and downCount 40 end
                            // at 85. Page 2 gives 60 < 85, so page 3 loads; its 90 is not below
                            // 85, so loading stops.
                            more = set.size() >= PAGE_SIZE && (page * PAGE_SIZE) < start + downCount;
                        }
                        if (more) {
                            loadPage(info, start, downCount, page + 1, items, fromReadDownload, callback, wait);
                        } else {
                            if (wait != null) {
                                wait.hide();
                            }
                            // Once the range is covered, or a page came back short or not as a
                            // volume set, whatever was collected is downloaded.
                            startWithoutCopyRight(info, items, fromReadDownload, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // When a page fails, the chapters collected so far are dropped and
                        // callback is not called; only the error is shown.
                        if (wait != null) {
                            wait.hide();
                        }
                        showErr(ctx, err);
                    }
                }, wait);
    }

    private void startWithoutCopyRight(NBSBookInfo info, ArrayList<OnlineResourceItem> items,
            boolean fromReadDownload, NBSApiCallback callback) {
        // When no chapter matched, an error tip shows and callback is never called.
        if (items.isEmpty()) {
            showTips(R.string.js_all_error);
            return;
        }
        String userId = ApplicationInfo.nbsApi.getUserName();
        // The helper is configured first and only then started. The flow tip shows only outside
        // the reader, and callback becomes the completion listener.
        util.setCopyRight(true);
        util.setFromReadDownload(fromReadDownload);
        util.setInital(userId, info.id, bookName != null ? bookName : info.name, items);
        util.setFlowTip(!fromReadDownload);
        util.setCompleteListener(callback);
        util.start();
    }
}
