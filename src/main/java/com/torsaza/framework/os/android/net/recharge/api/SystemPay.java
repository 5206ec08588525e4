/*
 * Entry point for card payment that never contacts a service. Every call posts to the main looper,
 * hides the feedback UI if one is given, and reports -200 with an unpaid message to onFailed.
 */
package com.torsaza.framework.os.android.net.recharge.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;

/**
 * Stand-in for the direct card pay (SZF prepaid cards) of the pay confirm page: there is no card
 * pay service here, so every card payment answers unpaid through the callback's onFailed.
 */
public class SystemPay {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pays bookmoney for trade tid with card cardID/cardPwd of type cardType: answers unpaid.
     */
    public void ShenZhouFuPay(Context ctx, long bookmoney, String tid, String cardType, String cardID,
            String cardPwd, final PayApiCallBack callBack, final IFeedbackUI feedback) {
        // The answer is always posted rather than given directly, so the caller's onFailed runs
        // later on the UI thread and never inside ShenZhouFuPay itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (feedback != null) {
                    feedback.hide();
                }
                if (callBack != null) {
                    callBack.onFailed(new NBSError(-200, "充值卡支付不可用，未支付"));
                }
            }
        });
    }
}
