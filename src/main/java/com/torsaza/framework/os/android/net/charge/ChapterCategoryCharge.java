/*
 * Sends one charge check for the subscribed chapter and routes the answer. paymentComplete is set
 * before the request, so that chapters bought in the dialog are downloaded through
 * ChapterDownCharge with the same callback.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

/**
 * Charge check when a chapter (or, with order -1, the whole book) is chosen in the store's
 * chapter list (op downloadbookvalid). A free or paid-for chapter reports "ok" to the callback;
 * a pay prompt opens the purchase dialog, and the chapters bought there are downloaded with the
 * callback as completion listener (whole-book formats are fetched by XCharge itself).
 */
public class ChapterCategoryCharge extends ChapterDownCharge {

    public ChapterCategoryCharge(Context context) {
        super(context);
    }

    public void onClickChapterCategory(final INBSApiCallback callback) {
        // Requires setSubscribeInfo beforehand; otherwise only a tip shows and callback is never
        // told.
        if (mSubscribeInfo == null) {
            showTips(R.string.js_all_error);
            return;
        }
        paymentComplete = callback;
        NBSApiCallback chargeCallback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof NBSChapterBatchPayInfo) {
                    openPricePage((NBSChapterBatchPayInfo) result);
                } else if (result != null) {
                    // A null callback is allowed; the answer is then dropped.
                    if (callback != null) {
                        callback.onFinished(result);
                    }
                } else {
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                // The error is shown through the handler, and callback hears nothing of it.
                postErr(err);
            }
        };
        int order = mSubscribeInfo.getOrderID();
        // The server counts from 1, so order 4 is sent as "5". Order -1 sends no oid, so the whole
        // book is checked.
        String oid = order < 0 ? null : Integer.toString(order + 1);
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.checkBookCharge(ctx, mSubscribeInfo.getVolumeID(), oid, mSubscribeInfo.getBookID(),
                null, cv, coid, rwy, chargeCallback, wait);
    }
}
