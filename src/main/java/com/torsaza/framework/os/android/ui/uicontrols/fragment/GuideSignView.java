/*
 * Shows a seven-day sign-in calendar with two buttons. initSignDatas rebuilds the day cells from
 * the day value in a SignInfo, highlights the signed days and spreads the cells across the screen
 * width. The sign button submits through SignManager, and its callback redraws the calendar from
 * the returned SignInfo, shows a dialog on day seven or a toast otherwise, posts a share event and
 * then calls hideCallback. The other button opens the sign center.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.sign.SignSuccessDlg;

import org.simple.eventbus.EventBus;

/**
 * 引导页面日历view
 */
public class GuideSignView extends LinearLayout implements View.OnClickListener {
    /**
     * Called with null after every sign result, successful or not.
     */
    private NBSApiCallback hideCallback;

    public void setHideCallback(NBSApiCallback hideCallback) {
        this.hideCallback = hideCallback;
    }

    private LinearLayout mCalenderLl;
    private Button mMoreGiftBtn;
    private Button mToSignBtn;
    private Context mContext;

    public GuideSignView(Context context) {
        this(context, null);
    }

    public GuideSignView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        // The layout is built during construction, so the buttons and calendar exist before
        // initSignDatas runs.
        initUI();
    }

    /**
     * 设置日历数据
     */
    public boolean initSignDatas(SignInfo signInfo) {
        // Null gives false with no redraw; otherwise seven cells are always added, so the result
        // is true.
        return signInfo != null ? setCalenderState(signInfo.getCc()) : false;
    }

    private void initUI() {
        // Inflated without a parent, so the XML root's layout parameters are dropped and addView
        // applies LinearLayout defaults.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.sign_calender_layout, null);
        addView(view);

        mCalenderLl = (LinearLayout) view.findViewById(R.id.ll_sign_calender);
        mMoreGiftBtn = (Button) view.findViewById(R.id.btn_sign_more_gift);
        mToSignBtn = (Button) view.findViewById(R.id.btn_sign_to_sign);
        mMoreGiftBtn.setOnClickListener(this);
        mToSignBtn.setOnClickListener(this);
    }

    /**
     * 设置日历签到状态
     */
    private boolean setCalenderState(int signDay) {
        DisplayMetrics disp = mContext.getResources().getDisplayMetrics();
        // Screen width less 20dp; e.g. 1080px at density 3 gives 1080 - 60 = 1020px.
        int layoutWidth = (disp.widthPixels - (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, disp));
        LayoutParams params = new LayoutParams(layoutWidth,
                LayoutParams.WRAP_CONTENT);
        mCalenderLl.setLayoutParams(params);
        // Old cells are removed first, so a redraw after signing replaces the calendar instead of
        // appending to it.
        mCalenderLl.removeAllViews();

        int textViewWidth = 0;
        // Replaced as soon as a cell measures a non-zero width.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, disp);
        for (int i = 1; i <= 7; i++) {
            TextView textView = new TextView(mContext);

            // Day seven uses its own artwork and is highlighted only when signDay is exactly 7;
            // days one to six are highlighted once signDay reaches them. E.g. signDay 3 highlights
            // days 1-3 and leaves 4-7 gray.
            if (i == 7) {
                if (signDay == i) { // 若第七天签到
                    textView.setBackgroundResource(R.drawable.sign_date_seven_color);
                    textView.setTextColor(0xFFf24a41);
                } else {
                    textView.setBackgroundResource(R.drawable.sign_date_seven);
                    textView.setTextColor(0xFF999999);
                }

            } else {
                if (i <= signDay) {
                    textView.setBackgroundResource(R.drawable.sign_dates_color);
                    textView.setTextColor(0xFFf24a41);
                } else {
                    textView.setBackgroundResource(R.drawable.sign_date_gray);
                    textView.setTextColor(0xFF999999);
                }
            }
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(i + "天");
            mCalenderLl.addView(textView);

            // spread the seven days evenly over the layout width
            if (textViewWidth == 0) {
                int w = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                // Only the first cell is measured, with unspecified specs, and its width stands
                // for all seven.
                textView.measure(w, h);
                textViewWidth = textView.getMeasuredWidth();

                // Each cell takes the margin on both sides, hence fourteen shares of what is left
                // after seven cells and another 20dp; e.g. 1020px, 90px cells and 60px for 20dp
                // give (1020 - 630 - 60) / 14 = 23px.
                margin = (layoutWidth
                        - (textViewWidth * 7)
                        - (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, disp)) / 14;
            }

            // The cast holds because addView on a LinearLayout assigns LinearLayout.LayoutParams,
            // so the params are read only after addView.
            LayoutParams lp = (LayoutParams) textView.getLayoutParams();
            lp.setMargins(margin, 0, margin, 0);
            textView.setLayoutParams(lp);
        }

        if (mCalenderLl != null) {
            int count = mCalenderLl.getChildCount();
            if (count > 0) { // 当有添加日历视图则默认未完成签到
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_more_gift:
                SignManager.getInstance().openSignCenter(mContext);
                break;

            case R.id.btn_sign_to_sign:
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // Any result other than a SignInfo is reported as already signed.
                        if (result instanceof SignInfo) {
                            SignInfo signInfo = (SignInfo) result;
                            // the calendar shows the day just signed
                            initSignDatas(signInfo);
                            if (signInfo.getCc() == 7) { // 若第七天签到成功则显示自定义dialog
                                SignSuccessDlg dlg = new SignSuccessDlg(mContext);
                                dlg.setDatas(signInfo);
                                dlg.show();
                            } else {
                                // getMs is formatted into the sign_success_toast string.
                                String toast = String.format(mContext.getString(R.string.sign_success_toast), signInfo.getMs());
                                ToastHelper.show(mContext, toast);
                            }

                            //签到成功后，提示是否分享
                            EventBus.getDefault().post(new BaseEventNew
                                    .Builder()
                                    .withInt(1)
                                    .build(), "showDailyShareDialog");

                        } else {
                            ToastHelper.show(mContext, R.string.sign_already_signed);
                        }
                        if (hideCallback != null) {
                            hideCallback.onFinished(null);
                        }
                    }
                };
                // Nothing changes here; the result arrives later through the callback above.
                SignManager.getInstance().submitSign(mContext, callback);

                break;
        }
    }
}
