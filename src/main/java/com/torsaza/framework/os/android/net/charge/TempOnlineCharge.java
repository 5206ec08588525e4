/*
 * Requests a batch of up to 200 chapters for temporary online reading and branches on what the
 * server returns. A chapter list means the chapters can be fetched without paying: they go to the
 * inherited ChapterDownloadUtil in default mode, and the caller's callback fires at once with
 * null. A payment quote opens the price dialog, either directly when defaultNum is 200 or after a
 * second, identical request made by needToTips. Subscribe info and channel values must be set
 * through XCharge before onTempOnlineCharge is called, because the request reads them without a
 * null check.
 */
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
 * 临时阅读收费方式
 */
public class TempOnlineCharge extends XCharge {

    /**
     * Upper bound for a single batch request and the starting value of defaultNum.
     */
    private final int maxChapter = 200;
    /**
     * Only the value 200 sends a payment quote straight to the price page; any other value set
     * here takes the extra request in needToTips first.
     */
    private int defaultNum = maxChapter;// 默认200
    /**
     * Set once a chapter list arrives; downChapterList reads it to pick the tip mode and to decide
     * whether to attach the completion listener. Nothing in this class resets it to false.
     */
    private boolean isDefault = false;

    public TempOnlineCharge(Context context) {
        super(context);
    }

    public void setDefaultNum(int num) {
        defaultNum = num;
    }

    /**
     * 临时在线阅读下载收费
     */
    public void onTempOnlineCharge(final INBSApiCallback mCallback) {
        // Kept in the inherited field so that downChapterList and XCharge.complete can reach the
        // same caller callback later.
        paymentComplete = mCallback;
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result != null && (result instanceof NBSChapterBatchListInfo)) {
                    listInfo = (NBSChapterBatchListInfo) result;
                    isDefault = true;
                    downChapterList(listInfo.items);
                    // In the list case the caller is told of success with a null result before the
                    // download posted by downChapterList has started.
                    if (paymentComplete != null) {
                        paymentComplete.onFinished(null);
                    }
                } else if (result != null && (result instanceof NBSChapterBatchPayInfo)) {

                    // The check is against the literal 200, not against maxChapter.
                    if (defaultNum == 200) {
                        NBSChapterBatchPayInfo batchInfo = (NBSChapterBatchPayInfo) result;
                        openPricePage(batchInfo);
                    } else {
                        needToTips();
                    }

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
        WaitDialog wait = new WaitDialog(ctx, true);

        int requestChapterCount;
        // Clamps the request to maxChapter: a maxCount of 350 sends 200, and a maxCount of 80
        // sends 80.
        if (maxCount >= maxChapter) {
            requestChapterCount = maxChapter;
        } else {
            requestChapterCount = maxCount;
        }

        // The result arrives through the callback as either NBSChapterBatchListInfo or
        // NBSChapterBatchPayInfo; anything else is reported as a general error.
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                mSubscribeInfo.getOrderID(), requestChapterCount, true, null, true, null, null, null, null, cv, coid,
                rwy, 2, callback, wait);
    }

    /**
     * Sends the same request as onTempOnlineCharge but accepts only a payment quote, so a chapter
     * list returned here is shown as an error.
     */
    private void needToTips() {
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result != null && (result instanceof NBSChapterBatchPayInfo)) {
                    NBSChapterBatchPayInfo batchInfo = (NBSChapterBatchPayInfo) result;
                    openPricePage(batchInfo);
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
        WaitDialog wait = new WaitDialog(ctx, true);

        int requestChapterCount;
        if (maxCount >= maxChapter) {
            requestChapterCount = maxChapter;
        } else {
            requestChapterCount = maxCount;
        }

        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                mSubscribeInfo.getOrderID(), requestChapterCount, true, null, true, null, null, null, null, cv, coid,
                rwy, 2, callback, wait);
    }

    /**
     * 下载章节列表
     */
    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        // When util or the subscribe info is missing, nothing is downloaded and the caller is not
        // notified.
        if (util != null && mSubscribeInfo != null) {
            // Posted to the handler so the download util is configured and started on the thread
            // that created this charge.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String userId = ApplicationInfo.nbsApi.getUserName();

                    // Initialise the util with the user, book and list before start, because start
                    // uses that state.
                    util.setInital(userId, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);

                    // In default mode the flow tip is turned off and a fixed tip text is shown
                    // instead; otherwise the flow tip is enabled.
                    if (isDefault) {
                        util.setFlowTip(false);
                        util.setTipsId(R.string.charge_batch_down_tips_1);
                    } else {
                        util.setFlowTip(true);
                    }
                    
                    // The completion listener is attached only outside default mode, because in
                    // default mode onTempOnlineCharge has already notified the caller.
                    if (!isDefault) {
                        util.setCompleteListener(paymentComplete);
                    }
                    util.start();
                }
            });
        }
    }

}
