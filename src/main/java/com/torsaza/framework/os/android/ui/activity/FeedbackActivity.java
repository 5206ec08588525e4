/*
 * Collects feedback text plus a QQ number or mobile number, checks them, and submits them with the
 * stored login token through nbsApi.submitUserFeedback. initContentView inflates the layout and
 * adds a submit text button to the caption panel, then calls initViews, which attaches the submit
 * listener to that button and so must run after it is created. A successful submit clears the
 * three inputs; a failed one only shows an error toast. The underlined link opens
 * FeedbackDetailsActivity, where earlier feedback and replies are listed.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

/**
 * 反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private EditText mFeedbackContentEdt;
	private EditText mQqEdt;
	private EditText mMobileEdt;

	private TextView mSubmitTv;
	private TextView mQueryFeedback;

	/**
	 * Trimmed copies of the three inputs, taken again on each submit tap.
	 */
	private String mFeedbackContent;
	private String mQqNumber;
	private String mMobileNumber;

	protected void initContentView(Bundle savedInstanceState) {
		super.initContentView(savedInstanceState);
		setTitle(R.string.feedback_title); // 反馈
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.activity_feedback, null);
		setContentView(v);
		// The submit button is built in code rather than in the layout, so it can be placed in the
		// caption panel.
		mSubmitTv = new TextView(this);
		mSubmitTv.setTextColor(0xFF5F5F5F);
		mSubmitTv.setTextSize(15);
		mSubmitTv.setText(ValueUtil.getString(R.string.feedback_submit));
		mSubmitTv.setBackgroundResource(R.drawable.rightpanel_text_selector);

		// 为何这样,使其根据像素密度来变化
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Converts 10dp to pixels, e.g. 20px at density 2.0, so the right padding keeps the same
		// physical size on every screen.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, dm);

		mSubmitTv.setPadding(0, 0, px, 0);

		LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tvLp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		setCaptionPanelView(mSubmitTv, tvLp);

		// initViews must come after mSubmitTv is created, since it sets the button's click
		// listener.
		initViews();

	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		mFeedbackContentEdt = (EditText) findViewById(R.id.edt_feeback);
		mQqEdt = (EditText) findViewById(R.id.edt_qq);
		mMobileEdt = (EditText) findViewById(R.id.edt_mobile);

		mQueryFeedback = (TextView) findViewById(R.id.tv_fb_page);
		mQueryFeedback.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 设置下划线
		mQueryFeedback.setOnClickListener(this);

		mSubmitTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFeedbackContent = mFeedbackContentEdt.getText().toString()
						.trim();
				mQqNumber = mQqEdt.getText().toString().trim();
				mMobileNumber = mMobileEdt.getText().toString().trim();
				// The checks run in order: content required, then at least one contact, then
				// mobile format only if a mobile is given, then digits only if a QQ number is
				// given; the first failing check shows its toast and stops the submit.
				if (StringUtil.isEmpty(mFeedbackContent)) {
					ToastHelper.show(FeedbackActivity.this,
							R.string.feedback_content_not_null);
					return;
				}
				if (StringUtil.isEmpty(mQqNumber)
						&& StringUtil.isEmpty(mMobileNumber)) {
					ToastHelper.show(FeedbackActivity.this,
							R.string.feedback_qq_or_mobile_not_null);
					return;
				}

				if (!StringUtil.isEmpty(mMobileNumber)
						&& !AndroidUtil.isPhone(mMobileNumber)) {
					ToastHelper.show(FeedbackActivity.this,
							R.string.feedback_mobile_illegal);
					return;
				}
				if (!StringUtil.isEmpty(mQqNumber)
						&& !AndroidUtil.isNumeric(mQqNumber)) {
					ToastHelper.show(FeedbackActivity.this,
							R.string.feedback_qq_illegal);
					return;
				}
				// A device login or an account login is enough; without either, nothing is sent.
				if (ApplicationInfo.nbsApi.isDeviceLogin()
						|| ApplicationInfo.nbsApi.isAccountLogin()) {
					sendSubmitFeedbackRequest(mFeedbackContent, mQqNumber,
							mMobileNumber);
				} else {
					ToastHelper
							.show(FeedbackActivity.this, R.string.feedback_not_login);
				}
			}
		});

	}

	/**
	 * 发送反馈提交请求
	 * 
	 * @param feedback
	 * @param qqNumber
	 * @param mobileNumber
	 */
	private void sendSubmitFeedbackRequest(String feedback, String qqNumber,
			String mobileNumber) {
		// Login info is loaded at submit time, so the token sent is the one stored at that moment.
		NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
		final WaitDialog wait = new WaitDialog(this, true);
		INBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object data) {
				// Both callbacks hide the wait dialog, which is also passed to submitUserFeedback.
				if (wait != null) {
					wait.hide();
				}
				ToastHelper.show(FeedbackActivity.this,
						R.string.feedback_request_success);
				// Inputs are cleared only on success, so a failed submit keeps the typed text for
				// another try.
				clearInput();
			}

			@Override
			public void onFailed(NBSError error) {
				if (wait != null) {
					wait.hide();
				}
				ToastHelper.show(FeedbackActivity.this, R.string.js_all_error);
			}

		};

		ApplicationInfo.nbsApi.submitUserFeedback(this, feedback, qqNumber,
				mobileNumber, loginInfo.token, callback, wait);

	}

	/**
	 * 清空输入
	 */
	private void clearInput() {
		mFeedbackContentEdt.setText("");
		mQqEdt.setText("");
		mMobileEdt.setText("");
	}

	@Override
	public void onClick(View v) {
		// Only the underlined query link is handled here; the submit button has its own listener.
		if (v.getId() == R.id.tv_fb_page) {

			Intent mIntent = new Intent(this, FeedbackDetailsActivity.class);
			startActivity(mIntent);

		}
	}
}
