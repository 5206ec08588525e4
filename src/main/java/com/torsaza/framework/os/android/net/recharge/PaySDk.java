/*
 * Routes a recharge to one of three payment paths and reports each one as unpaid. Alipay and
 * WeChat first ask nbsApi for an order and reach unpaid only if the order succeeds; a refused
 * order is shown and passed to callback.onFailed instead. SZFPay goes straight to unpaid and gives
 * it no callback. unpaid posts to the main looper, so the toast and the onFailed call with
 * ERR_UNPAID always run on the UI thread. No path ever calls onFinished on the caller's callback.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * Pays through the pay SDKs (Alipay, the SZF card pay, WeChat pay): the order is taken from the
 * book service first (aopalipay for Alipay, the WeChat trade of getSMSTorsazaTid), then handed to
 * the SDK. The SDKs are stand-ins here: none is available, so every payment answers unpaid. The
 * user is told, and the callback gets onFailed; the order stays unpaid and nothing is credited.
 */
public class PaySDk {

    /** Error code of a payment that did not take place. */
    public static final int ERR_UNPAID = -200;

    private static final int WX_CHANNEL = 14;

    private final Context mContext;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PaySDk(Context context) {
        mContext = context;
    }

    /** Alipay: takes the order, then the SDK stand-in answers unpaid. */
    public void AlipaySDKPay(PayInfo info, INBSApiCallback callback) {
        ApplicationInfo.nbsApi.getAlipayInnerOrder(mContext, info, order("支付宝", callback));
    }

    /** SZF prepaid card pay: answers unpaid. */
    public void SZFPay(PayInfo info) {
        // There is no callback here, so the user sees only the toast.
        unpaid("充值卡", null);
    }

    /** WeChat pay: takes the order (with the promotion id of a membership), then answers unpaid. */
    public void WXPay(PayInfo info, INBSApiCallback callback) {
        // Coins and yuan are sent as text. info.pmid is passed as it is, and PaySubmit sets it
        // only for memberships.
        ApplicationInfo.nbsApi.getSMSTorsazaTid(mContext, WX_CHANNEL, Integer.toString(info.bookMoney),
                yuan(info.money), order("微信", callback), null, info.pmid);
    }

    private static String yuan(float money) {
        // Whole amounts drop the decimal part, e.g. 30.0f gives "30" while 12.5f gives "12.5".
        return money == (int) money ? Integer.toString((int) money) : Float.toString(money);
    }

    /** Hands an order the service made to the SDK stand-in; a refused order goes to the callback. */
    private NBSApiCallback order(final String channel, final INBSApiCallback callback) {
        // The result is not inspected: any successful order reply leads to the unpaid answer.
        return new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                unpaid(channel, callback);
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(mContext, err);
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        };
    }

    private void unpaid(final String channel, final INBSApiCallback callback) {
        // Posted to the main looper so the toast and the callback run on the UI thread, whatever
        // thread called unpaid.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String msg = channel + "支付不可用，未支付";
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onFailed(new NBSError(ERR_UNPAID, msg));
                }
            }
        });
    }
}
