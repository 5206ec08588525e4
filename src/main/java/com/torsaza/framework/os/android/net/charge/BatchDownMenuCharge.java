package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

import java.util.ArrayList;

/**
 * "Batch download" menu of the reader and the shelf: asks the server for the chapters from the
 * subscribed one on (op downloadbatchcachekey, at most 200). Chapters that need no payment are
 * downloaded at once; otherwise the purchase dialog opens and the bought chapters are
 * downloaded. The callback is the download's completion listener.
 */
public class BatchDownMenuCharge extends XCharge {

    private static final int MAX_CHAPTER = 200;

    public BatchDownMenuCharge(Context context) {
        super(context);
    }

    public void onClickBatchDownMenu(INBSApiCallback callback) {
        if (mSubscribeInfo == null) {
            showTips(R.string.js_all_error);
            return;
        }
        paymentComplete = callback;
        NBSApiCallback batchCallback = new NBSApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object result) {
                if (result instanceof NBSChapterBatchPayInfo) {
                    openPricePage((NBSChapterBatchPayInfo) result);
                } else if (result instanceof NBSChapterBatchListInfo) {
                    listInfo = (NBSChapterBatchListInfo) result;
                    openPricePage(listInfo);
                } else if (result instanceof ArrayList) {
                    downChapterList((ArrayList<OnlineResourceItem>) result);
                } else {
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(final NBSError err) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(ctx, err);
                    }
                });
            }
        };
        int left = mSubscribeInfo.getMaxCount() - Math.max(mSubscribeInfo.getOrderID(), 0);
        int count = Math.max(1, Math.min(Math.min(maxCount, MAX_CHAPTER), left > 0 ? left : MAX_CHAPTER));
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                Math.max(mSubscribeInfo.getOrderID(), 0), count, true, null, true, null, null, null, null, cv, coid,
                rwy, 0, batchCallback, wait);
    }

    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        if (util == null || mSubscribeInfo == null || list == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                String userId = ApplicationInfo.nbsApi.getUserName();
                util.setInital(userId, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                util.setFlowTip(true);
                util.setCompleteListener(paymentComplete);
                util.start();
            }
        });
    }
}
