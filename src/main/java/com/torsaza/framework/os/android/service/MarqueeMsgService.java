/*
 * Singleton that feeds cloud ad messages to NBSAdInfoData for the marquee. startService registers
 * a NotificationReceiver listener for new messages and loads cached ones on a background thread;
 * both paths pass the list on through message 1. The handler is created in startService on the
 * calling thread, so that thread needs a Looper, and handleMessage runs there.
 */
package com.torsaza.framework.os.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torsaza.framework.os.android.model.data.NBSAdInfoData;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * 获取云信息广告数据并开启跑马灯
 */
public class MarqueeMsgService implements Handler.Callback {
	public static MarqueeMsgService INSTANCE = null;
	private Context mContext;
	/**
	 * Replaced by both the receiver callback and the loading thread; handleMessage reads it when
	 * message 1 arrives.
	 */
	protected NBSAdInfoSet mCloudMsgInfo;
	private Handler handler;
	protected static final int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON = 1;
	protected static final int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF = 2;

	public static synchronized MarqueeMsgService getInstance() {

		if (INSTANCE == null) {
			INSTANCE = new MarqueeMsgService();
		}

		return INSTANCE;
	}

	/**
	 * 启动获取云信息广告线程
	 */
	public void startService(Context ctx) {
		this.mContext = ctx;
		handler = new Handler(this);

		/** 启动监听接收云信息广告 **/
		NotificationReceiver.setReceiveListener(new NotificationReceiver.ReceiveCloudMsgListener() {

			@Override
			public void OnReceivedNewMsg(
					NBSAdInfoSet newCloudMsgInfo) {

				mCloudMsgInfo = newCloudMsgInfo;

				if (handler != null) {
					handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
				}
			}
		});

		Thread thread = new Thread() {

			@Override
			public void run() {

				if (StorageService.instance() != null) {
					/** 初始化从缓存中获取已接收到的广告信息 **/
					mCloudMsgInfo = StorageService.instance().getAllCloudMsg(
							"");

					if (mCloudMsgInfo != null && mCloudMsgInfo.size() != 0) {

						// With more than 100 cached messages, the stored copy is deleted and only
						// the last 12 are kept in memory; for example, 150 cached messages lose
						// the first 138.
						if (mCloudMsgInfo.size() > 100) {
							StorageService.instance().deleteAllCloudMsg("");
							while (mCloudMsgInfo.size() > 12) {
								mCloudMsgInfo.remove(0);
							}
						}

						handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
					} /** 如缓存中没有数据 **/
					else {
						// With nothing cached, the server is asked after 200 ms, and the request
						// runs on the handler's thread.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								// 从服务端主动获取广告信息
								NotificationReceiver.NotificationUtil
										.checkCloudMsg(mContext, false, false);
							}

						}, 200);
					}
				}

			}
		};

		thread.start();
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {

		case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON:
			/** 跑马灯 **/
			NBSAdInfoData.setAdInfoList(mCloudMsgInfo);
			break;

		case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF:
			NBSAdInfoData.setAdInfoList(null);
			break;
		}

		return false;
	}

}
