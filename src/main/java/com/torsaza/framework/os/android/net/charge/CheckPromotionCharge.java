/*
 * Runs a two-step exchange through the same doPromotion request. It is sent first without
 * confirmation to get the price, then with "confirmed" to buy. query and askConfirm form the
 * asking path, while a fast purchase goes straight to confirm. Every String answer is shown as a
 * tip and passed through finished to the callback set with setCallBack.
 */
package com.torsaza.framework.os.android.net.charge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.activity.UIFactory;

/**
 * Buys a store promotion or membership offer (op submitpromotionuserpay): asks the server for the
 * price, lets the user confirm it (a fast purchase skips the question) and confirms it with the
 * account balance. The server's message is shown; a price it still asks for after confirming means
 * the balance is too low, and the recharge page opens. The callback hears of a finished purchase.
 */
public class CheckPromotionCharge extends XCharge {

    /**
     * Optional; when it is null, outcomes are only shown as tips.
     */
    private INBSApiCallback callBack;

    public CheckPromotionCharge(Context context) {
        super(context);
    }

    public void setCallBack(INBSApiCallback callBack) {
        this.callBack = callBack;
    }

    /** Buys promotion pmid of activity atid (name is what the user is told); fast skips the question. */
    public void getPromotion(int atid, int pmid, String name, boolean fast) {
        if (fast) {
            confirm(atid, pmid);
        } else {
            query(atid, pmid, name);
        }
    }

    /** Buys the membership offer pmid of activity atid. */
    public void getVip(int atid, int pmid, String name) {
        // Memberships always go through the price question; they have no fast path.
        query(atid, pmid, name);
    }

    private void query(final int atid, final int pmid, final String name) {
        WaitDialog wait = new WaitDialog(ctx, true);
        ApplicationInfo.nbsApi.doPromotion(ctx, Integer.toString(atid), Integer.toString(pmid), null, "amt", null,
                new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // A price answer leads to the confirmation, while a message means the
                        // server settled it without one. Any other answer is ignored.
                        if (result instanceof NBSBookPaymentInfo) {
                            askConfirm(atid, pmid, name, (NBSBookPaymentInfo) result);
                        } else if (result instanceof String) {
                            showTips((String) result);
                            finished(result);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // Failures only show the error; the callback is not called.
                        showErr(ctx, err);
                    }
                }, wait);
    }

    private void askConfirm(final int atid, final int pmid, String name, NBSBookPaymentInfo price) {
        // A confirmation dialog needs an Activity, so from any other context the purchase is
        // confirmed without asking.
        if (!(ctx instanceof Activity)) {
            confirm(atid, pmid);
            return;
        }
        String what = name != null ? name : "";
        // The server's message is used when present; otherwise the text is the name, a space and
        // the amount, e.g. "Gold" and 30 give "Gold 30". Either text is rendered as HTML.
        String msg = price.message != null ? price.message : what + " " + price.amount;
        UIFactory.showConfirmDlg((Activity) ctx, 0, Html.fromHtml(msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirm(atid, pmid);
                    }
                }, new DialogInterface.OnClickListener() {
                    // Cancelling only closes the dialog, and the callback hears nothing.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void confirm(int atid, int pmid) {
        WaitDialog wait = new WaitDialog(ctx, true);
        // Same request as the query with "confirmed" added, so the server completes the purchase.
        ApplicationInfo.nbsApi.doPromotion(ctx, Integer.toString(atid), Integer.toString(pmid), "confirmed", "amt",
                null, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (result instanceof String) {
                            showTips((String) result);
                            finished(result);
                        } else if (result instanceof NBSBookPaymentInfo) {
                            // still priced after confirming: not enough balance
                            ChargeCenter.recharge(ctx);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // Failures only show the error.
                        showErr(ctx, err);
                    }
                }, wait);
    }

    private void finished(Object result) {
        if (callBack != null) {
            callBack.onFinished(result);
        }
    }
}
