package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

/**
 * Stand-in for the pay SDKs the app hands recharges to (Alipay, the SZF card pay, WeChat pay):
 * none is available here, so every payment answers unpaid. The user is told, and the callback
 * gets onFailed; nothing is ever charged or credited.
 */
public class PaySDk {

    /** Error code of a payment that did not take place. */
    public static final int ERR_UNPAID = -200;

    private final Context mContext;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PaySDk(Context context) {
        mContext = context;
    }

    /** Alipay: answers unpaid. */
    public void AlipaySDKPay(PayInfo info, INBSApiCallback callback) {
        unpaid("支付宝", callback);
    }

    /** SZF prepaid card pay: answers unpaid. */
    public void SZFPay(PayInfo info) {
        unpaid("充值卡", null);
    }

    /** WeChat pay: answers unpaid. */
    public void WXPay(PayInfo info, INBSApiCallback callback) {
        unpaid("微信", callback);
    }

    private void unpaid(final String channel, final INBSApiCallback callback) {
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
