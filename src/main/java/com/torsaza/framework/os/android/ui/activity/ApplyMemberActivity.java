/*
 * Membership purchase screen. On start and on pull-to-refresh it fetches the plan list, the user's
 * profile and the newcomer task state through three separate callbacks. The plan and task
 * callbacks both end in initUserData, which shows the list once plans are present and puts the
 * locally built 7-day plan first when the task state calls for it. Tapping a row records
 * mSelectPosition, and the pay button turns the selected plan into the amounts held by
 * ChargeBaseActivity and starts onRecharge. mConfigs keeps the plans as the server sent them,
 * while mRechargeData is what the list shows.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.MemberSelectAdapter;
import com.torsaza.framework.os.android.net.recharge.PayChannal;
import com.torsaza.framework.os.android.ui.uicontrols.CircleImageView;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.ListViewForScrollView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;

import java.util.ArrayList;
import java.util.List;

//申请会员页面
public class ApplyMemberActivity extends ChargeBaseActivity implements AdapterView.OnItemClickListener, OnRechargeListener {

    /**
     * Plan id, name and price of the 7-day plan built in getNewComerTask. The id is also what
     * checkNewTaskConfigIsExist matches and what onRechargeComplete checks.
     */
    public static final int PMID_7DAY = 257;

    public static final String NAME_7DAY = "开通7天会员";

    public static final int PRICE_7DAY = 1;

    public static final float SYSTEM_AUT = 0.01F;

    private Context mContext;

    private CircleImageView mHeadIcon;
    private TextView mMemberStatus;
    private ListViewForScrollView mListView;
    private MemberSelectAdapter mAdapter;

    private MemberConfigModel mNewTaskConfig;
    private List<MemberConfigModel> mConfigs; // 后台返回数据
    private List<MemberConfigModel> mRechargeData; // 页面展示数据
    /**
     * Index into mRechargeData, set by onItemClick. It starts at 0, the first row.
     */
    private int mSelectPosition;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        // Set before super.initContentView, as mContext is, so they are in place while the base
        // class sets up.
        mHelpInfoName = "android_vip";
        fromApplyMember = true;

        mContext = this;
        super.initContentView(savedInstanceState);

        setTitle(getString(R.string.member_title));

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.activity_apply_member_new, null);
        setContentView(v);

        initUI(v);
        loadPageData();
    }

    private void loadPageData() {
        getMemberConfig();
        refreshUserData();
    }

    private void initUI(View v) {
        mHeadIcon = (CircleImageView) v.findViewById(R.id.member_headicon);
        mMemberStatus = (TextView) v.findViewById(R.id.member_status);
        // mPayChannalSelector is inherited and is filled here before setListener runs.
        mPayChannalSelector = (SinglePayChannalSelector) v.findViewById(R.id.pay_channel);

        mListView = (ListViewForScrollView) v.findViewById(R.id.lv_list);
        mListView.setOnItemClickListener(this);

        setListener();
    }

    private void refreshUserData() {
        getMemberStatus();
        getNewComerTask();
    }

    // 获取会员配置
    private void getMemberConfig() {
        WaitDialog memberLoading = new WaitDialog(mContext, true);
        // New lists are made on every call, so a refresh drops the previous plans instead of
        // appending to them. Both lists get the same items but stay separate, so inserting the
        // 7-day plan into mRechargeData leaves mConfigs untouched.
        mConfigs = new ArrayList<MemberConfigModel>();
        mRechargeData = new ArrayList<MemberConfigModel>();

        NBSApiCallback callback = new NBSApiCallback() {

            @Override
            public void onFinished(Object data) {
                try {
                    mConfigs.addAll((List<MemberConfigModel>) data);
                    mRechargeData.addAll((List<MemberConfigModel>) data);

                    // This callback and the task callback may finish in either order. Whichever
                    // finishes last sees both results, and checkNewTaskConfigIsExist stops a
                    // second insertion. Any exception here is swallowed.
                    if (ValueUtil.isListNotEmpty(mRechargeData)) {
                        initUserData();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailed(NBSError nbsError) {
            }
        };
        ApplicationInfo.nbsApi.getMemberConfig(mContext, callback, memberLoading);
    }

    // 获取新手任务会员
    private void getNewComerTask() {
        // Cleared first, so a refresh whose task state is no longer 2 stops adding the 7-day plan.
        mNewTaskConfig = null;
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                try {
                    int result = (Integer) data;
                    // Only a result of 2 creates the 7-day plan. A null or non-Integer result
                    // throws inside the try and leaves the field null.
                    if (result == 2) {
                        mNewTaskConfig = new MemberConfigModel(NAME_7DAY, PRICE_7DAY, PMID_7DAY);
                    }
                } catch (Exception e) {
                } finally {
                    // Runs on every outcome, so the list is redrawn even when the task lookup
                    // fails.
                    initUserData();
                }
            }
        };
        SignManager.getInstance().getNewComerTaskState(mContext, callback);
    }

    // 获取会员状态
    private void getMemberStatus() {
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object data) {
                // Starts as the not-member text and is written in finally, so that text shows on
                // failure or when data is not an NBSUserInfo.
                String info = getString(R.string.member_status_not);
                try {
                    if (data instanceof NBSUserInfo) {
                        NBSUserInfo userInfo = (NBSUserInfo) data;
                        long remainDay = StringUtil.getRemainDay(userInfo.memberUnuselessTime);
                        // Only a positive remaining day count shows the count and relabels the pay
                        // button as renewal.
                        if (remainDay > 0) {
                            info = String.format(getString(R.string.member_info), remainDay);
                            mPayBtn.setText(getString(R.string.member_renewal));
                        }
                        mHeadIcon.setImageUrl(userInfo.avatar, 320);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mMemberStatus.setText(info);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(mContext, err);
            }
        };
        ApplicationInfo.nbsApi.getUserInfo(mContext, callback, null);
    }

    // 填充页面会员信息
    private void initUserData() {
        // Does nothing until plans have arrived, so an early task result waits for the plan
        // callback to call this again.
        if (!ValueUtil.isListEmpty(mRechargeData)) {
            // 有新手任务会员，且新手任务会员不在后台配置列表中
            if (mNewTaskConfig != null && !checkNewTaskConfigIsExist()) {
                mRechargeData.add(0, mNewTaskConfig);
            }

            refreshChargeView();
        }
    }

    //新手任务会员是否已在列表中
    private boolean checkNewTaskConfigIsExist() {
        boolean isExist = false;
        try {
            for (MemberConfigModel configModel : mRechargeData) {
                // Plans are matched by pmid only. Any exception during the scan yields false.
                if (mNewTaskConfig.getPmid() == configModel.getPmid()) {
                    isExist = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return isExist;
    }

    // 刷新会员信息
    private void refreshChargeView() {
        // The first call builds the adapter without a selection index. Later calls pass
        // mSelectPosition so the chosen row is marked.
        if (mAdapter == null) {
            mAdapter = new MemberSelectAdapter(mContext, mRechargeData);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(mRechargeData, mSelectPosition);
            mAdapter.notifyDataSetChanged();
        }
    }

    // 申请会员
    private void applyMember() {
        // A selection past the end of the current list is ignored.
        if (mSelectPosition < mRechargeData.size()) {
            MemberConfigModel config = mRechargeData.get(mSelectPosition);
            if (config != null) {
                float aup = 0.01f;
                try {
                    PayChannal channal = mPayChannal.getChannal(mChannalId);
                    // The channel's aup is the divisor. A missing channel, an exception, or a
                    // value of zero or less falls back to 0.01. For example, price 1 with aup 0.01
                    // gives mBookMoney 100 and mRmbMoney 1.
                    aup = channal.aup;
                    if (aup <= 0) {
                        aup = 0.01f;
                    }
                } catch (Exception e) {
                    aup = 0.01f;
                } finally {
                    // Set in finally, so the amounts and pmid are filled however the lookup ended.
                    // The cast to int drops any fraction.
                    mBookMoney = (int) (config.getiPrice() / aup);
                    mRmbMoney = config.getiPrice();
                    mPmid = config.getPmid();
                }
                // Passes this as the listener, so a completed payment calls onRechargeComplete.
                onRecharge(config.getNcItemName(), this);
            }
        }
    }

    @Override
    protected void dragToRefresh() {
        super.dragToRefresh();
        loadPageData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectPosition = position;
        refreshChargeView();
    }

    @Override
    public void onRechargeComplete() {
        ToastHelper.show(mContext, R.string.apply_member_success);
        // Buying the 7-day plan also flags the sign page for reload.
        if (mPmid == PMID_7DAY) {
            SignManager.getInstance().isNeedReloadSignPage = true;
        }
        AppManager.getInstance().isNeedReloadUserInfo = true;
        // Points the shown list back at the server plans, which drops any inserted 7-day plan. It
        // then refetches status and task state so initUserData decides again whether to add it.
        // After this both fields hold the same list.
        mRechargeData = mConfigs;
        refreshUserData();
    }

    @Override
    protected void payBtnClick() {
        applyMember();
    }
}
