/*
 * Sends one batch request that is already confirmed and paid from the balance, with no wait
 * dialog. Whatever chapter list comes back is downloaded through the inherited downChapterList,
 * and prepareDownload keeps that download silent. paymentComplete is the caller's callback and
 * hears only of a finished download.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;

/**
 * Background download of the next chapters while reading, for books whose user chose automatic
 * payment (ChargeRemember.remember above 0): buys and fetches the remembered number of chapters
 * from the subscribed one on without any dialog. A pay prompt (e.g. too little balance) is left
 * alone; the reader asks when it gets there.
 */
public class OffOnlineDownloadCharge extends ChapterDownCharge {

    /**
     * Chapters per run, capped at 200 where it is used.
     */
    private int defaultNum = MAX_CHAPTER;

    public OffOnlineDownloadCharge(Context context) {
        super(context);
    }

    /** Number of chapters to fetch. */
    public void setDefaultNum(int num) {
        defaultNum = num;
    }

    public void onOffOnlineReadDown(INBSApiCallback callback) {
        // Does nothing, silently, without a subscription or an API object.
        if (mSubscribeInfo == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        paymentComplete = callback;
        NBSApiCallback downCallback = new NBSApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object result) {
                // Only a chapter list is acted on. Pay prompts, other answers and failures are
                // dropped, and the callback never hears of them.
                if (result instanceof ArrayList) {
                    downChapterList((ArrayList<OnlineResourceItem>) result);
                }
            }
        };
        // Example: defaultNum 50, 120 chapters and order 100 give left 20 and a count of 20. With
        // left 0 or less, as with an unset chapter total, defaultNum is used, and a defaultNum of
        // 0 or less means no request.
        int left = mSubscribeInfo.getMaxCount() - mSubscribeInfo.getOrderID();
        int count = Math.min(Math.min(defaultNum, MAX_CHAPTER), left > 0 ? left : defaultNum);
        if (count <= 0) {
            return;
        }
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                mSubscribeInfo.getOrderID(), count, true, "confirmed", false, "amt", null, null, null, cv, coid, rwy,
                true, 0, downCallback, null);
    }

    @Override
    protected void downChapterList(ArrayList<OnlineResourceItem> list) {
        // Unlike the base class, an empty list is skipped as well.
        if (list != null && !list.isEmpty()) {
            super.downChapterList(list);
        }
    }

    /** A download while reading: no flow tip nor tips. */
    @Override
    protected void prepareDownload() {
        util.setFlowTip(false);
        util.setFromReadDownload(true);
        util.setTipsId(0);
    }
}
