/*
 * Shows the user's past feedback and the replies to it. After inflating the list layout, it loads
 * the stored login info and, when that has a non-empty token, requests the records through
 * nbsApi.getUserFeedbackDetails. The callback switches between the list and the no-data layout: a
 * non-empty result fills the list, while an empty result or a failure shows the no-data layout. A
 * null result only shows a toast. An exception while loading login info is swallowed, and the
 * layout stays as inflated.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.FeedbackAdapter;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.List;

/**
 * 反馈查询
 */
public class FeedbackDetailsActivity extends BaseActivity {
	
	private LinearLayout mNodataLayout;
	private ListView mListview;
	private List<FeedbackBean> mFeedbackBeanList;
	private FeedbackAdapter mAdapter;

	protected void initContentView(Bundle savedInstanceState) {
		super.initContentView(savedInstanceState);
		setTitle(R.string.feedback_query_page_title); // 反馈回复记录
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.activity_feedback_query_page, null);
		setContentView(v);
		// Views are bound before the request, because the callback changes their visibility.
		initViews();
		
		try {
			NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
			if (ValueUtil.isNotEmpty(loginInfo)) {
				sendGetFeedbackRequest(loginInfo.token);
			}
		} catch (Exception e) {
		}

	}

	private void initViews() {
		mListview = (ListView)findViewById(R.id.lv_feedback);
		mNodataLayout = (LinearLayout)findViewById(R.id.llyt_no_data);
	}

	
	/**
	 * 发送 获取反馈记录 请求
	 */
	private void sendGetFeedbackRequest(String token){
		// An empty token sends no request, and no wait dialog is shown.
		if(!ValueUtil.isStrEmpty(token)){
			final WaitDialog wait = new WaitDialog(this, true);
			INBSApiCallback callback = new NBSApiCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onFinished(Object data) {
					if(wait != null){
						wait.hide();
					}
					// A null result only shows the error toast and leaves both views' visibility
					// unchanged.
					if(data == null){
						ToastHelper.show(FeedbackDetailsActivity.this, R.string.js_all_error);
					}else {
						mFeedbackBeanList = (List<FeedbackBean>)data;
						if(ValueUtil.isListNotEmpty(mFeedbackBeanList)){
							mNodataLayout.setVisibility(View.GONE);
							mListview.setVisibility(View.VISIBLE);
							if(mAdapter == null){
								// The adapter is created on the first non-empty result;
								// setSelection with the list size scrolls to the last record.
								mAdapter = new FeedbackAdapter(FeedbackDetailsActivity.this, mFeedbackBeanList);
								mListview.setAdapter(mAdapter);
								mListview.setSelection(mFeedbackBeanList.size());
							}else {
								mAdapter.notifyDataSetChanged();
							}
						}else {
							mNodataLayout.setVisibility(View.VISIBLE);
							mListview.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onFailed(NBSError error) {
					if(wait != null){
						wait.hide();
					}
					ToastHelper.show(FeedbackDetailsActivity.this, R.string.js_all_error);
					// A failed request shows the error toast and the no-data layout, even if
					// records were shown before.
					mNodataLayout.setVisibility(View.VISIBLE);
					mListview.setVisibility(View.GONE);
				}
				
			};
			ApplicationInfo.nbsApi.getUserFeedbackDetails(this, token, callback, wait);
		}
	}
}
