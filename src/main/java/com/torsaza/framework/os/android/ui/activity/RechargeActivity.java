/*
 * Takes the balance, the price and an optional tip through open and builds its own layout in
 * initContentView. On the pay button it converts the chosen yuan amount into book coins at the
 * selected channel's rate. It then hands the amount to ChargeBaseActivity's onRecharge, setting
 * the base fields mRmbMoney, mBookMoney and mPmid just before that call. onRechargeComplete raises
 * the reload flags, calls ChapterDownDialog.completeForBookNotify and closes.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.recharge.PayChannal;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;
import com.torsaza.framework.os.android.util.AppManager;

/**
 * Recharge of book coins, opened when the balance is short of a purchase. It shows the balance and
 * the price, offers amounts in yuan (the smallest one covering the shortfall is chosen) and pays
 * through the chosen pay channel. A finished recharge lets the waiting purchase go on.
 */
public class RechargeActivity extends ChargeBaseActivity implements OnRechargeListener {

    private static final String INPUT_BALANCE = "balance";
    private static final String INPUT_TIPS = "tips";
    private static final String INPUT_NEED = "need";

    /**
     * amounts offered, in yuan.
     */
    private static final int[] AMOUNTS = {10, 20, 50, 100, 200};

    private int balance;
    private int need;
    private String tips;
    private RadioGroup amountGroup;

    /**
     * @param balance the coins the user has
     * @param tips    a line shown above the amounts, or null
     * @param need    the coins the purchase costs
     */
    public static void open(Context ctx, int balance, String tips, int need) {
        Intent intent = new Intent(ctx, RechargeActivity.class);
        intent.putExtra(INPUT_BALANCE, balance);
        intent.putExtra(INPUT_TIPS, tips);
        intent.putExtra(INPUT_NEED, need);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // Android throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    protected void parseInputParam(Bundle data) {
        super.parseInputParam(data);
        // Missing extras leave balance and need at 0 and tips null.
        if (data != null) {
            balance = data.getInt(INPUT_BALANCE, 0);
            need = data.getInt(INPUT_NEED, 0);
            tips = data.getString(INPUT_TIPS);
        }
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        mHelpInfoName = HELPINFP_RECHARGE;
        super.initContentView(savedInstanceState);
        setTitle(getString(R.string.menu_fast_recharge));

        // 12 dp in pixels; at density 2.0 this is 24 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);

        TextView info = new TextView(this);
        StringBuilder sb = new StringBuilder();
        sb.append("当前余额：").append(balance).append("书币");
        if (need > 0) {
            sb.append("\n本次需要：").append(need).append("书币");
        }
        if (tips != null) {
            sb.append("\n").append(tips);
        }
        info.setText(sb.toString());
        page.addView(info);

        amountGroup = new RadioGroup(this);
        amountGroup.setOrientation(RadioGroup.VERTICAL);
        int shortfall = need - balance;
        int checkedId = -1;
        for (int i = 0; i < AMOUNTS.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Ids start at 1, so the button for AMOUNTS[i] has id i + 1 and checkedId stays -1
            // until a match is found.
            rb.setId(i + 1);
            rb.setTag(AMOUNTS[i]);
            rb.setText(AMOUNTS[i] + "元");
            amountGroup.addView(rb);
            // coins are 100 per yuan at the default rate
            if (checkedId < 0 && AMOUNTS[i] * 100 >= shortfall) {
                checkedId = rb.getId();
            }
        }
        // When no amount is large enough, id AMOUNTS.length is the last button, 200 yuan.
        amountGroup.check(checkedId > 0 ? checkedId : AMOUNTS.length);
        page.addView(amountGroup);

        mPayChannalSelector = new SinglePayChannalSelector(this, null);
        page.addView(mPayChannalSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView help = new TextView(this);
        help.setId(R.id.help_info);
        help.setPadding(0, pad, 0, 0);
        page.addView(help);

        setContentView(page);
        // Called once the pay channel selector and the help view are in the layout.
        setListener();
        setPayChannalSelect();
    }

    @Override
    protected void payBtnClick() {
        View checked = amountGroup.findViewById(amountGroup.getCheckedRadioButtonId());
        if (checked == null) {
            ToastHelper.show(this, "请选择充值金额");
            return;
        }
        // The tag holds the yuan amount as the Integer set when the button was built.
        int yuan = (Integer) checked.getTag();
        float aup = 0.01f;
        // The channel's aup is used only when positive; a missing channel or any failure while
        // looking it up keeps the default 0.01.
        try {
            PayChannal channal = mPayChannal.getChannal(mChannalId);
            if (channal.aup > 0) {
                aup = channal.aup;
            }
        } catch (Exception e) {
            aup = 0.01f;
        }
        mRmbMoney = yuan;
        // Coins are yuan divided by aup with the fraction truncated: 20 yuan at 0.01 gives 2000
        // coins.
        mBookMoney = (int) (yuan / aup);
        mPmid = 0;
        onRecharge("充值" + mBookMoney + "书币", this);
    }

    @Override
    public void onRechargeComplete() {
        ToastHelper.show(this, "充值成功");
        // Flags on the shared AppManager telling other code to reload the account and the user
        // info.
        AppManager.getInstance().isNeedReloadUserAcount = true;
        AppManager.getInstance().isNeedReloadUserInfo = true;
        ChapterDownDialog.completeForBookNotify(this);
        finish();
    }
}
