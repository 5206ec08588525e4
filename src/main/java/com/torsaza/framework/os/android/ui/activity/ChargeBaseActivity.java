/*
 * Base for recharge screens: it inflates a shared layout with a scroll view, pull-to-refresh
 * layout, content panel and pay button. Views a subclass passes to setContentView go into that
 * panel. On creation it asks the server for the default pay channel and for help text. The channel
 * callback stores the user id and channel, updates the selector and calls the defaultDataRefresh
 * hook. Pull-to-refresh reloads both requests plus userAccountRefresh and stops the spinner
 * through RefreshHandler. A pay-button click, debounced and checked for network, goes to the
 * abstract payBtnClick, and onRecharge submits a payment with the current channel and amounts.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.PaySubmit;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public abstract class ChargeBaseActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays -1 until the server's default channel arrives.
     */
    protected int mChannalId = -1;
    // 支付渠道信息，来自服务器
    protected RechargeInfo mPayChannal;
    private ViewGroup mChargePanel;
    // 用户ID
    protected String mUserId;
    // 帮助信息
    private TextView mHelpInfoView;
    /**
     * Used as the help-info key when loadData runs inside initContentView, so it must be set
     * before then; the HELPINFP_ constants are the values defined here.
     */
    protected String mHelpInfoName;
    // 支付渠道选择对象
    protected SinglePayChannalSelector mPayChannalSelector;
    private ScrollView mScrollView;
    // 下拉刷新对象
    private SwipeRefreshLayout mRefreshLayout;
    // 人民币
    protected int mRmbMoney;
    // 读币
    protected int mBookMoney;
    // 充值按钮对象
    protected Button mPayBtn;
    /**
     * Sent to PaySubmit along with fromApplyMember.
     */
    protected int mPmid;
    // fromApplyMember is BaseActivity's field; declaring it again here hid it from BaseActivity.finish
    private RefreshHandler mHandler;
    public static final int REFRESH_MSG = 101;
    
    protected static final String HELPINFP_MEMBER="android_vip";
    protected static final String HELPINFP_RECHARGE="android_purchase";
    
    
    protected abstract void payBtnClick();

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View page = inflater.inflate(R.layout.activity_charge_base, null);
        // Calls the parent's setContentView so the full page is installed; this class's override
        // would only add it into the panel, which is still null here.
        super.setContentView(page);
        initUI(page);
        loadData();
        mHandler = new RefreshHandler(this);
    }

    @Override
    public void setContentView(View v) {
        // Views given before initUI runs, or null views, are dropped; the subclass view fills the
        // panel with weight 1 and supplies the help_info text view.
        if (v != null && mChargePanel != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            mChargePanel.addView(v, lp);
            mHelpInfoView = (TextView) v.findViewById(R.id.help_info);
        }
    }

    private void loadData(){
        getDefaultPayChannal();
        getHelpInfo();
    }
    
    private void initUI(View page) {
        mScrollView = (ScrollView) page.findViewById(R.id.scroll_view);
        mChargePanel = (ViewGroup) page.findViewById(R.id.panel);
        mRefreshLayout = (SwipeRefreshLayout) page.findViewById(R.id.swipeLayout);
        mPayBtn = (Button) page.findViewById(R.id.recharge_btn);
        mRefreshLayout.setColorSchemeResources(R.color.kr_swipe_refresh_layout_circle_color,
                R.color.kr_swipe_refresh_layout_circle_color, R.color.kr_swipe_refresh_layout_circle_color);
    }

    /**
     * Listeners are attached to the selector only if it exists when this runs. Refresh is enabled
     * only while the scroll view is at the top, so pulling down mid-scroll scrolls instead of
     * refreshing.
     */
    protected void setListener() {
        if (mPayChannalSelector != null) {
            mPayChannalSelector.setOnChannalListener(new SinglePayChannalSelector.OnChannalListener() {
                @Override
                public void onChannal(int channalIndex) {
                    // Selections are ignored until the server's channel info has arrived.
                    if (mPayChannal != null) {
                        mChannalId = getPcid();
                        channalSelect();
                    }
                }
            });
        }

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                mRefreshLayout.setEnabled(mScrollView.getScrollY() == 0);
            }
        });
        
        mRefreshLayout.setOnRefreshListener(this);
        mPayBtn.setOnClickListener(this);
    }
    
    /**
     * 如果fromApplyMember为true，固定使用渠道14
     */
    private void setChannalID(){
        // Applied after the server default is stored, so it overrides it.
        if (fromApplyMember) {
            mChannalId = 14;
        }
    }
    
    /**
     * 读取支付渠道
     */
    protected int getPcid() {
        if (mPayChannalSelector == null) {
            return -1;
        }
        int pcid = 0;
        // Selector index 0 maps to 14, 1 to 2, anything else to 14; pcid2Index maps back, sending
        // any unknown id (such as -1) to index 0.
        switch (mPayChannalSelector.getSelect()) {
        case 0:
            pcid = 14;
            break;
        case 1:
            pcid = 2;
            break;
        default:
            pcid = 14;
        }
        return pcid;
    }

    protected int pcid2Index(int pcid) {
        int payChannalIndex = 0;
        switch (pcid) {
        case 14:
            payChannalIndex = 0;
            break;
        case 2:
            payChannalIndex = 1;
            break;
        default:
            payChannalIndex = 0;
        }
        return payChannalIndex;
    }

    protected void setPayChannalSelect() {
        if (mPayChannal == null || mPayChannalSelector == null) {
            return;
        }
        int index = pcid2Index(mChannalId);
        if (index > -1) {
            mPayChannalSelector.setSelect(index);
        }
    }

    /**
     * 从服务器获取默认的支付渠道
     */
    protected void getDefaultPayChannal() {
        WaitDialog wait = new WaitDialog(this, true);
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // A null result leaves all earlier state unchanged; the order matters, since
                // setChannalID may override the default before the selector is updated.
                if (result != null) {
                    mPayChannal = (RechargeInfo) result;
                    mUserId = mPayChannal.userId;
                    mChannalId = mPayChannal.defaultChannalId;
                    setChannalID();
                    setPayChannalSelect();
                    defaultDataRefresh();
                }
            }

        };

        ApplicationInfo.nbsApi.getDefaultPayConfig(this, callback, wait);
    }
    
    
    /**
     * 获取帮助信息
     */
    protected void getHelpInfo() {
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray arry = (JSONArray) result;
                    // Expects an array whose first object has a ctx string; any failure, including
                    // a missing help view, is swallowed by the catch.
                    String content = arry.getJSONObject(0).getString("ctx");
                    if (!TextUtils.isEmpty(content)) {
                        setHelpInfo(content);
                    }
                } catch (Exception e) {
                }
            }
        };
        ApplicationInfo.nbsApi.getHelpInfo(this, mHelpInfoName, callback);
    }

    /**
     * 充值操作
     */
    protected void onRecharge(String moneyNum, OnRechargeListener rechargeListener) {
        PaySubmit paySubmit = new PaySubmit(this, mUserId);
        paySubmit.setApplyMemberData(fromApplyMember, mPmid);
        paySubmit.setOnRechargeListener(rechargeListener);
        // Uses whatever channel is held now, which is -1 if the server never answered.
        paySubmit.onRecharge(moneyNum, mChannalId, mBookMoney, mRmbMoney);
    }

    // 是否有网络
    private boolean getNetworkIsAvailable() {
        return AndroidHardware.networkIsAvailable(this);
    }

    // 设置帮助信息的值
    private void setHelpInfo(String info) {
        mHelpInfoView.setText(info);
    }
    
    protected void defaultDataRefresh(){
        
    }

    protected void userAccountRefresh() {

    }

    protected void channalSelect() {

    }

    protected void dragToRefresh(){
        loadData();
        userAccountRefresh();
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner stops at once; otherwise data is reloaded and the spinner stops
        // after 1500 ms whether or not the requests have finished.
        if (getNetworkIsAvailable() == false) {
            mHandler.sendEmptyMessage(REFRESH_MSG);
        } else {
            dragToRefresh();
            mHandler.sendEmptyMessageDelayed(REFRESH_MSG, 1500);
        }
    }

    @Override
    public void onClick(View v) {
        // 防止重复点击
        if (JSCatch.isJustClick()) {
            return;
        }
        if (!getNetworkIsAvailable()) {
            ApplicationInfo.youNeedToOpenNet(this);
        } else {
            payBtnClick();
        }
    }

    // 结束下拉刷新状态
    public static class RefreshHandler extends Handler {
        /**
         * Holds the activity weakly so a pending delayed message does not keep a closed screen
         * alive; a cleared reference makes the message a no-op.
         */
        WeakReference<ChargeBaseActivity> mBaseActivity;

        public RefreshHandler(ChargeBaseActivity activity) {
            mBaseActivity = new WeakReference<ChargeBaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChargeBaseActivity activity = mBaseActivity.get();
            if (activity == null) {
                return;
            }
            if (msg.what == REFRESH_MSG) {
                activity.mRefreshLayout.setRefreshing(false);
            }
        }
    }
}
