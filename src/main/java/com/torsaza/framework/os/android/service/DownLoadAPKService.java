/*
 * Downloads the APK advertised by an AdvertInfo into the app download directory and reports
 * progress, success or failure to a DownloadListener. Callers use getInstance().startDownloadAPK,
 * which stores the advert and listener in static fields and starts the service. The instance
 * Android creates is a different object, so it reads those statics. onStartCommand queues message
 * 1, and handleMessage runs download for it. The HTTP callbacks queue message 2 on success or 3 on
 * failure, and both of these reset state and stop the service. The static isDowning flag keeps a
 * second download from starting while one runs.
 */
package com.torsaza.framework.os.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torsaza.framework.os.android.listener.DownloadListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;

public class DownLoadAPKService extends Service implements Handler.Callback {

	private Handler handler = null;
	/**
	 * Last whole percent reported, so the listener is called only when the percent changes.
	 */
	private int pos = 0;// 下载进度

	public static DownLoadAPKService INSTANCE = null;
	private static DownloadListener downListener;

	private String downUrl;
	private String fileName;
	private static String fileSavePath;

	private static Context mContext;

	private static boolean isDowning = false;// 确保只能同时只能有一个在进行下载APK

	private static AdvertInfo advert;

	private boolean isAlive = false;

	public DownLoadAPKService() {
		System.out.println("test");
	}

	public static DownLoadAPKService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DownLoadAPKService();
		}

		// mContext is set on every call, so runService and stopService have a context on either
		// instance.
		mContext = ApplicationInfo.appContext;

		return INSTANCE;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (ValueUtil.isEmpty(handler)) {
			handler = new Handler(this);
		}

		// Removing a pending message 1 first means repeated starts leave at most one download
		// request queued.
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void runService() {
		Intent intent = new Intent(mContext, getInstance().getClass());
		mContext.startService(intent);
		System.out.println("开始启动下载APK服务...");
	}

	/**
	 * 开始下载APK
	 * 
	 * @param info
	 * @param listener
	 */
	public void startDownloadAPK(AdvertInfo info, DownloadListener listener) {

		// Returns without effect while a download runs, while isAlive is set, or when info is
		// empty; in those cases the listener passed in is not stored.
		if (DownLoadAPKService.isDowning()) {
			return;
		}

		// 如服务已经在运行
		if (isAlive) {
			return;
		}

		if (ValueUtil.isEmpty(info)) {
			return;
		}

		advert = info;
		downListener = listener;
		runService();
	}

	public void stopService() {
		downListener = null;
		if (ValueUtil.isNotEmpty(handler)) {
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(3);
			handler = null;
		}
		isAlive = false;
		isDowning = false;
		Intent intent = new Intent(mContext, DownLoadAPKService.class);
		mContext.stopService(intent);
		System.out.println("停止下载APK服务...");
	}

	private void download() {
		try {
			isDowning = true;

			ChapterDownloadUtil.addAdvertDownLoad(100);
			if (ApplicationInfo.nbookShelfPage != null) {
				ApplicationInfo.nbookShelfPage.refresh();
			}

			fileName = advert.getVcFstTitle();
			String type = advert.getiAdvType();
			if ("1".equals(type)) {
				// 如果是图片广告类,客户端一般取下载地址字段
				downUrl = advert.getVcImgUrl();
			} else {
				// 如果是跳转类型的广告,客户端一般取跳转地址字段
				downUrl = advert.getVcGoUrl();
			}

			String downloadDir = StorageService.getAppDownloadDir();
			String savePath = downloadDir + "/" + fileName + ".apk";
			// Rejects titles that would resolve outside the download directory. For example, a
			// title of "../x" makes the path resolve into the parent directory. The service then
			// stops through message 3 without downloading.
			if (!isInsideDir(downloadDir, savePath)) {
				isDowning = false;
				handler.removeMessages(3);
				handler.sendEmptyMessage(3);
				return;
			}
			fileSavePath = savePath;

			HttpUtils http = new HttpUtils();
			http.download(downUrl, fileSavePath,// 保存到本地的目录
					true,// 文件已存在时断点续传
					new RequestCallBack<File>() {

						@Override
						public void onSuccess(ResponseInfo<File> arg0) {
							if (ValueUtil.isNotEmpty(downListener)) {
								downListener.downloadSuccess(arg0.result);
							}

							isDowning = false;

							/** 下载APK完成 **/
							handler.removeMessages(2);
							handler.sendEmptyMessage(2);
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							if (ValueUtil.isNotEmpty(downListener)) {
								downListener.downloadFailed(
										arg0.getExceptionCode(), arg1);
							}

							isDowning = false;

							handler.removeMessages(3);
							handler.sendEmptyMessage(3);
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							// Whole percent of bytes received; for example, 512 of 2048 gives 25.
							int v = (int) ((float) current / (float) total * 100);
							if (v != DownLoadAPKService.this.pos) {
								DownLoadAPKService.this.pos = v;
								if (ValueUtil.isNotEmpty(downListener)) {
									downListener
											.downloadProgress(DownLoadAPKService.this.pos);
								}
								System.out
										.println("下载APK进度:" + DownLoadAPKService.this.pos
												+ "%");
							}
							super.onLoading(total, current, isUploading);
						}

					});

		} catch (Exception e) {
			// Also catches the IOException that isInsideDir can throw, and ends in the same stop
			// path as an HTTP failure.
			e.printStackTrace();
			isDowning = false;
			handler.removeMessages(3);
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 1:
			// Checked again because message 1 can arrive after another download has already set
			// the flag.
			if (!DownLoadAPKService.isDowning) {
				download();
			}
			break;
		// Success and failure end the same way: the listener is dropped, flags are cleared, queued
		// messages are removed and the service is stopped.
		case 2:
			stopService();
			break;
		case 3:
			stopService();
			break;
		}

		return false;
	}

	private static boolean isInsideDir(String dir, String path)
			throws IOException {
		// A trailing separator is added to the canonical base so that a sibling such as
		// "/data/dl2/a.apk" does not pass a prefix test against "/data/dl". Canonical paths have
		// "..", "." and symbolic links resolved first.
		String base = new File(dir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base);
	}

	public static boolean isDowning() {
		return isDowning;
	}

	public static void setDowning(boolean isDowning) {
		DownLoadAPKService.isDowning = isDowning;
	}

	/**
	 * 获取apk保存路径
	 */
	public static String getApkSavePath() {
		// Path of the last download that passed the directory check; null until one has, and kept
		// after the service stops.
		return fileSavePath;
	}

}
