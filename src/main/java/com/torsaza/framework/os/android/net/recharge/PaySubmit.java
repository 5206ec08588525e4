/*
 * Turns a chosen offer into a PayInfo and dispatches it to PaySDk by channel id. Membership mode,
 * set with setApplyMemberData before onRecharge, forces the channel to MEMBER_CHANNEL and attaches
 * the promotion id. The listener's onRechargeComplete is tied to the callback's onFinished, which
 * PaySDk never calls.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.widget.Toast;

import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * Starts a recharge (or membership purchase) chosen on a charge screen: builds the order and
 * hands it to the pay channel's SDK. The listener is told when the payment went through; with
 * the SDK stand-ins (PaySDk) it never does.
 */
public class PaySubmit {

    /** Channel every membership purchase uses. */
    private static final int MEMBER_CHANNEL = 14;

    private final Context mContext;
    private final String userId;
    private boolean fromApplyMember;
    private int pmid;
    private OnRechargeListener listener;

    public PaySubmit(Context context, String userId) {
        this.mContext = context;
        this.userId = userId;
    }

    /** Marks a membership purchase of promotion pmid. */
    public void setApplyMemberData(boolean fromApplyMember, int pmid) {
        this.fromApplyMember = fromApplyMember;
        this.pmid = pmid;
    }

    public void setOnRechargeListener(OnRechargeListener listener) {
        this.listener = listener;
    }

    /**
     * Pays rmbMoney yuan for bookMoney coins through channel channalId; name is what is bought.
     */
    public void onRecharge(String name, int channalId, int bookMoney, int rmbMoney) {
        if (fromApplyMember) {
            // This overrides whatever channel the screen chose, so a membership purchase needs
            // only a price.
            channalId = MEMBER_CHANNEL;
        }
        // The check runs after the override, so in membership mode only the amount can fail it. A
        // zero or negative value stops here with a toast.
        if (channalId <= 0 || rmbMoney <= 0) {
            Toast.makeText(mContext, "请选择支付方式和金额", Toast.LENGTH_SHORT).show();
            return;
        }
        PayInfo info = new PayInfo();
        info.channalId = channalId;
        info.channal = Integer.toString(channalId);
        info.money = rmbMoney;
        info.bookMoney = bookMoney;
        // A pmid of 0 or below, which is what an unset pmid is, sends no promotion id.
        if (fromApplyMember && pmid > 0) {
            info.pmid = Integer.toString(pmid);
        }
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (listener != null) {
                    listener.onRechargeComplete();
                }
            }
        };
        PaySDk sdk = new PaySDk(mContext);
        switch (channalId) {
        // Channel 2 goes to AlipaySDKPay and channels 5 to 7 go to SZFPay, which ignores the
        // callback. Every other positive id goes to WXPay.
        case 2:
            sdk.AlipaySDKPay(info, callback);
            break;
        case 5:
        case 6:
        case 7:
            sdk.SZFPay(info);
            break;
        default:
            // WeChat and the operator channels all go through WeChat-style app pay here
            sdk.WXPay(info, callback);
            break;
        }
    }
}
