/*
 * Starts the reader and shelf batch download at the subscribed chapter. It sizes the request from
 * the chapters left in the book, then sends it, and the shared batchCallback turns the answer into
 * the purchase dialog or a download.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

/**
 * "Batch download" menu of the reader and the shelf: asks the server for the chapters from the
 * subscribed one on (op downloadbatchcachekey, at most 200). Chapters that need no payment are
 * downloaded at once; otherwise the purchase dialog opens and the bought chapters are
 * downloaded. The callback is the download's completion listener.
 */
public class BatchDownMenuCharge extends ChapterDownCharge {

    public BatchDownMenuCharge(Context context) {
        super(context);
    }

    public void onClickBatchDownMenu(INBSApiCallback callback) {
        // Needs setSubscribeInfo to have run first; without it only an error tip shows and no
        // request is sent.
        if (mSubscribeInfo == null) {
            showTips(R.string.js_all_error);
            return;
        }
        paymentComplete = callback;
        int left = mSubscribeInfo.getMaxCount() - Math.max(mSubscribeInfo.getOrderID(), 0);
        // A whole-book order of -1 counts as 0. Example: 120 chapters and order 100 give left 20,
        // so with the inherited maxCount at least 20 the request is for 20. When left is 0 or
        // less, as with an unset chapter total, the cap of 200 applies instead, and the count
        // never drops below 1.
        int count = Math.max(1, Math.min(Math.min(maxCount, MAX_CHAPTER), left > 0 ? left : MAX_CHAPTER));
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                Math.max(mSubscribeInfo.getOrderID(), 0), count, true, null, true, null, null, null, null, cv, coid,
                rwy, 0, batchCallback(), wait);
    }
}
