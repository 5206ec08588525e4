/*
 * Shared machinery of the charges that download. batchCallback turns a batch answer into the
 * purchase dialog or a download. downChapterList then sets up util on the handler's thread, lets
 * the subclass adjust it through prepareDownload, and starts it with paymentComplete as listener.
 * paymentComplete must therefore be set before the request is sent.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;

/**
 * Base of the charges that download the chapters they get (bought in the purchase dialog, or
 * free) themselves, with paymentComplete as the download's completion listener.
 */
abstract class ChapterDownCharge extends XCharge {

    /** Most chapters one batch request asks for. */
    static final int MAX_CHAPTER = 200;

    ChapterDownCharge(Context context) {
        super(context);
    }

    /**
     * Answer to a batch request (op downloadbatchcachekey): a pay prompt or a chapter list opens
     * the purchase dialog, chapters that need no payment are downloaded.
     */
    protected NBSApiCallback batchCallback() {
        return new NBSApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object result) {
                if (result instanceof NBSChapterBatchPayInfo) {
                    openPricePage((NBSChapterBatchPayInfo) result);
                } else if (result instanceof NBSChapterBatchListInfo) {
                    // The list answer is kept in listInfo as well as shown in the dialog.
                    listInfo = (NBSChapterBatchListInfo) result;
                    openPricePage(listInfo);
                } else if (result instanceof ArrayList) {
                    // A plain list means nothing needs paying, so the chapters are downloaded at
                    // once.
                    downChapterList((ArrayList<OnlineResourceItem>) result);
                } else {
                    // Any other answer, including null, only gives an error tip, and
                    // paymentComplete is not called.
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                postErr(err);
            }
        };
    }

    /** Shows the request's error on this charge's thread. */
    protected final void postErr(final NBSError err) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NBSApiCallback.showErr(ctx, err);
            }
        });
    }

    @Override
    protected void downChapterList(final ArrayList<OnlineResourceItem> list) {
        // Returns silently when the helper, the subscription or the list is missing; an empty list
        // still starts a download here.
        if (util == null || mSubscribeInfo == null || list == null) {
            return;
        }
        // Setup and start run on the handler, so they may happen after this method has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String userId = ApplicationInfo.nbsApi.getUserName();
                util.setInital(userId, mSubscribeInfo.getBookID(), mSubscribeInfo.getBookName(), list);
                // prepareDownload runs after setInital and before start, so the subclass's
                // settings apply to this download.
                prepareDownload();
                util.setCompleteListener(paymentComplete);
                util.start();
            }
        });
    }

    /** How the download shows itself: with its flow tip. */
    protected void prepareDownload() {
        util.setFlowTip(true);
    }
}
