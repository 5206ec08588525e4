/*
 * Keeps one shared, app-wide list of advert records and the per-slot Advert handlers that fill it,
 * and answers lookups, clicks and deletions against that list. preLoadAdvert creates the handler
 * for a slot and starts its request, and the handler appends the returned records to the list
 * through setmAdvertInfoData. Readers then pick records by iAdvType or by iDetailType and iOrder,
 * and the bookshelf first-row advert is cached until setAdvertType clears it. Clicks either open a
 * URL (system browser, book store or WAP page) or download and install an APK, with progress
 * posted to the handler that doAdvertClick last stored.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.listener.DownloadListener;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.service.DownLoadAPKService;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告管理
 */
public class AdverInfoManager {

	/**
	 * One handler per display slot, each replaced by the next preLoadAdvert call for its type;
	 * doAdvertClick dereferences them directly, so a slot must be preloaded before it is clicked.
	 */
	private Advert mBaiduAdvert;
	private Advert mScreenAdvert;
	private Advert mGDTAdvert;
	private Advert mPopAdvert;
	private Advert mShelfAdvert;
	private Advert mNewShelfAdvert;

	/**
	 * Set by preLoadAdvert and used for GDT clicks and for installing a successfully downloaded
	 * APK.
	 */
	private Context mContext;
	/**
	 * Cache filled on first call to getBookShelfAdvert; setAdvertType resets it to null so the
	 * next call scans the list again.
	 */
	private AdvertInfo mBookshelfAdvert;// 书架首行广告

	// 广告集合：接口获取时保存，书架页、书城页使用时再取
	private List<AdvertInfo> mAdvertInfoData = new ArrayList<AdvertInfo>();

	/**
	 * Passed to the AdvertInfo constructor when preLoadAdvert builds its request template.
	 */
	public static final int ADVERT_BOOKSHELF = 1;
	public static final int ADVERT_KINGREADERAPP = 2;

	// 广告的呈现方式
	public static final int ADVERT_TYPE_BOOKSHELF_SCREEN = 1;// 全屏
	public static final int ADVERT_TYPE_BOOKSHELF_LOCALOLD = 2;// 四格（旧版）
	public static final int ADVERT_TYPE_BOOKSHELF_POP = 3;// 弹窗
	public static final int ADVERT_TYPE_BOOKSHELF_LOCALNEW = 4;// 四格（新版）
	public static final int ADVERT_TYPE_BOOKSHELF_GDT = 5;// GDT的广告
	public static final int ADVERT_TYPE_BOOKSHELF_BAIDU = 6;
	public static final int ADVERT_TYPE_SHELF = 7;// 书架推荐列表

	/**
	 * Set on every doAdvertClick and read by the download callbacks: what=1 carries progress in
	 * arg1, what=2 signals failure.
	 */
	private AllBookShelfRefactor.ProgressUpdateHandler mProgressHandler;// AllBookShelfRefactor添加
	/**
	 * Becomes true only when an advert URL is opened successfully from a TorsaZaApp context, and
	 * false when it is opened from any other context.
	 */
	public boolean isFromTorsaZaApp = false;

	public List<AdvertInfo> getmAdvertInfoData() {
		return mAdvertInfoData;
	}

	public void setmAdvertInfoData(List<AdvertInfo> mAdvertInfoData) {
		this.mAdvertInfoData = mAdvertInfoData;
	}

	/**
	 * Outer loop follows list order, so the first record matching any requested type wins, not the
	 * first type listed. With a list [type 4, type 5], a call with (5, 4, 6) returns the type 4
	 * record. Returns null when the list is empty or nothing matches.
	 */
	public AdvertInfo getAdvertInfoByType(int... type) {
		AdvertInfo advert = null;
		boolean isContinue = false;
		if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
			for (AdvertInfo info : mAdvertInfoData) {
				for (int i : type) {
					if (String.valueOf(i).equalsIgnoreCase(info.getiAdvType())) {
						advert = info;
						isContinue = true;
						break;
					}
				}
				if (isContinue) {
					break;
				}
			}
		}
		return advert;
	}
	/**
	 * 根据广告类型和广告序号来获取广告
	 * 
	 * @param type
	 *            int iDetailType广告类型
	 * @param order
	 *            int iOrder第几条数据
	 */
	public AdvertInfo getAdvertInfoByAdType(int type, int order) {
		// Both values are compared as strings, so a record matches only if iDetailType and iOrder
		// hold exactly the decimal text of the arguments; the first match in list order is
		// returned.
		AdvertInfo advert = null;
		boolean isContinue = false;
		if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
			for (AdvertInfo info : mAdvertInfoData) {
				if (String.valueOf(type).equalsIgnoreCase(info.iDetailType)
						&& String.valueOf(order).equalsIgnoreCase(info.iOrder)) {
					advert = info;
					break;
				}
				if (isContinue) {
					break;
				}
			}
		}
		return advert;
	}

	/**
	 * 获取书架第一行广告
	 */
	public AdvertInfo getBookShelfAdvert() {
		// The lookup accepts GDT, new four-grid and Baidu records, and takes whichever comes first
		// in the list.
		if (mBookshelfAdvert == null) {
			mBookshelfAdvert = getAdvertInfoByType(ADVERT_TYPE_BOOKSHELF_GDT,
					ADVERT_TYPE_BOOKSHELF_LOCALNEW, ADVERT_TYPE_BOOKSHELF_BAIDU);
		}
		return mBookshelfAdvert;
	}

	private static AdverInfoManager mINSTANCE = null;

	public static AdverInfoManager getInstance() {

		// Double-checked creation: the unsynchronized check skips locking once the instance
		// exists, and the inner check prevents two threads from each creating one.
		if (mINSTANCE == null) {
			synchronized (AdverInfoManager.class) {
				if (mINSTANCE == null) {
					mINSTANCE = new AdverInfoManager();
				}
			}
		}
		return mINSTANCE;
	}

	/**
	 * 获取广告的viewtype
	 * 
	 * @return 有书架广告时为1，否则为-1
	 */
	public int getItemViewType() {
		int viewType = -1;
		if (ValueUtil.isNotEmpty(getBookShelfAdvert())) {
			viewType = 1;
		}
		return viewType;
	}

	public int getAdvertType() {
		// Returns 0 until the new four-grid slot has been preloaded; doAdvertLongClick uses this
		// value to choose which records to delete.
		return mShelfAdvert == null ? 0 : mShelfAdvert.getAdvertType();
	}

	public void setAdvertType(int advertType) {
		if (mShelfAdvert != null) {
			mShelfAdvert.setAdvertType(advertType);
		}
		// Clearing the cache here forces getBookShelfAdvert to rescan, which lets removals made
		// just before this call take effect.
		mBookshelfAdvert = null;
	}

	/** 用书架首行广告生成列表项，没有广告时返回null */
	public ListItem addAdvert() {
		AdvertInfo bookShelfAdvert = getBookShelfAdvert();
		if (bookShelfAdvert != null) {
			// Only the advert is filled in, so the list item carries nothing but the advert
			// record.
			ListItem listItem = new ListItem(null, null, null, null, false, 0, 0,
					bookShelfAdvert);
			return listItem;
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public AdvertInfo getAdInfo(Object cachedAd, boolean isBaidu, AdvertInfo adv) {
		AdvertInfo info = null;
		try {
			if (null != cachedAd) {
				Class c = cachedAd.getClass();
				Method getImageUrl = isBaidu ? c.getMethod("getImageUrl") : c
						.getMethod("getImgUrl");
				Method getIconUrl = c.getMethod("getIconUrl");
				Method getTitle = c.getMethod("getTitle");
				Method getDesc = c.getMethod("getDesc");

				if (isBaidu) {
					adv.vcIconUrl = (String) getIconUrl.invoke(cachedAd);
				}
				adv.vcImgUrl = (String) getImageUrl.invoke(cachedAd);
				adv.vcFstTitle = (String) getTitle.invoke(cachedAd);
				adv.vcSecTitle = (String) getDesc.invoke(cachedAd);
				info = adv;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public void openWAP(final Context ctx, final AdvertInfo advInfo) {
		if (ValueUtil.isEmpty(advInfo)) {
			return;
		}
		String cmdUrl = advInfo.getVcGoUrl();
		if (ValueUtil.isStrEmpty(cmdUrl)) {
			return;
		}

		// 代表使用默认的浏览器打开
		String isGo = advInfo.getIsGo();
		// The cast requires an Activity context; in this branch a failed cast or launch is caught
		// and only printed.
		if ("2".equals(isGo)) {
			try {
				Uri uri = Uri.parse(cmdUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setData(uri);
				((Activity) ctx).startActivity(intent);
				isFromTorsaZaApp = ctx instanceof TorsaZaApp;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {// 在应用内打开阅读器或者wap
			String dropFlag = advInfo.getiDownType();
			// 0 默认值下载，1跳转到链接地址
			if ("1".equalsIgnoreCase(dropFlag)) {
				// Site links are rewritten through the recommendation API and opened in the in-app
				// book store; any other host goes to the WAP page.
				if (cmdUrl.contains("torsaza.com")) {
					cmdUrl = ApplicationInfo.nbsApi.getScreenRecommendUrl(ctx,
							cmdUrl);
					OnlineBookStoreActivity.open((Activity) ctx, cmdUrl,
							null, null, R.string.recent_page_book_store);
				} else {
					// 跳转到wap页面
					WAPActivity.openWAP(ctx, cmdUrl, "", "");
				}
				isFromTorsaZaApp = ctx instanceof TorsaZaApp;
			} else {
				// 下载apk
				if (DownLoadAPKService.isDowning()) {
					ToastHelper.show(ctx, "正在下载.");
				} else {
					DialogUtils.showDownPromptDialog(ctx, advInfo, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DialogUtils.dismiss();
							downloadApk(ctx, advInfo);
						}
					});
				}
			}
		}
	}

	private void downloadApk(final Context ctx, final AdvertInfo advInfo) {
		DownLoadAPKService.getInstance().startDownloadAPK(advInfo,
				new DownloadListener() {

					@Override
					public void downloadSuccess(File file) {
						AndroidUtil.installAPK(mContext, file.getAbsolutePath());
						ChapterDownloadUtil.removeApkDownload("apk");
					}

					@Override
					public void downloadProgress(int pro) {
						// Progress values below 1 are dropped, so the handler never receives a
						// zero-progress message.
						if (pro >= 1) {
							if (mProgressHandler != null) {
								Message msg = new Message();
								msg.what = 1;
								msg.arg1 = pro;
								mProgressHandler.sendMessage(msg);
							}
						}
					}

					@Override
					public void downloadFailed(int errCode, String error) {
						if (mProgressHandler != null) {
							Message msg = new Message();
							msg.what = 2;
							mProgressHandler.sendMessage(msg);
						}
						// DownLoadAPKService names the file by the first title, not the advert name.
						String advName = advInfo.getVcFstTitle();
						String fileSavePath = StorageService.getAppDownloadDir()
								+ "/" + advName + ".apk";
						// Error code 416 is treated as an already complete file at the expected
						// path, so it is installed instead of deleted.
						if (errCode == 416) {
							// 文件已经下载完整，直接安装
							AndroidUtil.installAPK(ctx, fileSavePath);
						} else {
							if (errCode == 0) {
								ToastHelper.show(ctx, "网络异常");
							} else {
								ToastHelper.show(ctx, "下载异常");
							}
							// On other failures the partial file is removed so a later attempt
							// starts clean.
							File file = new File(fileSavePath);
							if (file.exists())
								FileSystem.deleteFile(fileSavePath);
						}
						// Runs on success and on failure alike, releasing the "apk" download
						// entry.
						ChapterDownloadUtil.removeApkDownload("apk");
					}
				});
	}

	/**
	 * 广告的点击
	 */
	public void doAdvertClick(final Context ctx, View v, int advType,
			AllBookShelfRefactor.ProgressUpdateHandler handler) {
		// Stored before dispatch so that a download started by this click reports to the current
		// handler.
		mProgressHandler = handler;
		switch (advType) {
		case ADVERT_TYPE_BOOKSHELF_SCREEN:
			mScreenAdvert.doClick(ctx, v, getAdvertInfoByType(advType));
			break;
		case ADVERT_TYPE_BOOKSHELF_POP:
			mPopAdvert.doClick(ctx, v, getAdvertInfoByType(advType));
			break;
		case ADVERT_TYPE_BOOKSHELF_LOCALNEW:
			// The new four-grid slot clicks the cached first-row advert rather than a fresh
			// lookup; Baidu, shelf and old four-grid types fall through with no action.
			mShelfAdvert.doClick(ctx, v, mBookshelfAdvert);
			break;
		case ADVERT_TYPE_BOOKSHELF_GDT:
			mGDTAdvert.doClick(mContext, v, getAdvertInfoByType(advType));
			break;
		}
	}

	/** 曝光上报 */
	public void doExpose(Context ctx, View v, AdvertInfo bookshelfAdvert) {
		// GDT exposure is reported only after preLoadAdvert has created the GDT handler; before
		// that the call does nothing.
		if (mGDTAdvert != null) {
			((GdtAdvert) mGDTAdvert)
					.doExpose(ctx, v, bookshelfAdvert);
		}
	}

	public void doGDTClick(Context ctx, View view, AdvertInfo bookshelfAdvert) {
		if (mGDTAdvert != null) {
			((GdtAdvert) mGDTAdvert).doClick(mContext, view,
					bookshelfAdvert);
		}
	}

	/** 删除广告，创建对话框 */
	public void doAdvertLongClick(Context ctx, final NBSApiCallback callback) {
		DialogUtils.showAdvertDeleteDialog(ctx, new UIListener() {
			@Override
			public void notifyUI(Object... objects) {

				// Removes every record of the slot type that is currently showing.
				// setAdvertType(0) then drops the first-row cache, and because 0 matches no case,
				// later deletes before a new preload remove nothing.
				switch (getAdvertType()) {
				case ADVERT_TYPE_BOOKSHELF_BAIDU:
					removeAdvertData(ADVERT_TYPE_BOOKSHELF_BAIDU);
					break;
				case ADVERT_TYPE_BOOKSHELF_GDT:
					removeAdvertData(ADVERT_TYPE_BOOKSHELF_GDT);
					break;
				case ADVERT_TYPE_BOOKSHELF_LOCALNEW:
					removeAdvertData(ADVERT_TYPE_BOOKSHELF_LOCALNEW);
					break;
				}

				setAdvertType(0);

				if (callback != null) {
					callback.onFinished(null);
				}
			}
		});
	}

	/**
	 * 删除广告数据
	 */
	public void removeAdvertData(int type) {
		if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
			// Iterating from the end keeps the indexes of unvisited items valid after each remove.
			// In [A5, B5, C4], removing type 5 deletes index 1, then index 0, and leaves C4.
			for (int i = mAdvertInfoData.size() - 1; i >= 0; i--) {
				AdvertInfo info = mAdvertInfoData.get(i);
				if (ValueUtil.isNotEmpty(info)
						&& !StringUtil.isEmpty(info.getiAdvType())
						&& info.getiAdvType().equalsIgnoreCase(
								String.valueOf(type))) {
					mAdvertInfoData.remove(i);
				}
			}
		}
	}

	/**
	 * 删除广告数据
	 */
	public void removeAdvertData(int... type) {
		if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
			for (int advType : type) {
				// The int argument resolves to the single-int overload, so this is one removal per
				// type, not recursion.
				removeAdvertData(advType);
			}
		}
	}

	/**
	 * 根据广告类型删除广告
	 * 
	 * @param adType
	 *            iDetailType
	 */
	public void removeAdvertDataWithAdType(int adType) {
		if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
			// Same backward removal as removeAdvertData, but matched on iDetailType instead of
			// iAdvType.
			for (int i = mAdvertInfoData.size() - 1; i >= 0; i--) {
				AdvertInfo info = mAdvertInfoData.get(i);
				if (ValueUtil.isNotEmpty(info)
						&& !StringUtil.isEmpty(info.iDetailType)
						&& info.iDetailType.equalsIgnoreCase(String
								.valueOf(adType))) {
					mAdvertInfoData.remove(i);
				}
			}
		}
	}

	/**
	 * 根据广告类型删除广告
	 * 
	 * @param adType
	 *            iDetailType
	 */
	public void removeAdvertDataWithAdType(int... adType) {
		if (!ValueUtil.isListEmpty(mAdvertInfoData)) {
			for (int advType : adType) {
				removeAdvertDataWithAdType(advType);
			}
		}
	}

	/**
	 * 预加载广告
	 * 
	 */
	public void preLoadAdvert(final Context ctx, final int advertType,
			final NBSApiCallback callback) {
		mContext = ctx;
		// Template request record for this slot; its iAdvType is the requested type number.
		AdvertInfo adv = new AdvertInfo(ADVERT_BOOKSHELF);
		adv.iAdvType = String.valueOf(advertType);
		switch (advertType) {
		case ADVERT_TYPE_BOOKSHELF_SCREEN:
			mScreenAdvert = new ScreenAdvert(ADVERT_TYPE_BOOKSHELF_SCREEN);
			mScreenAdvert.sendGetAdvertRequest(ctx, adv, callback);
			break;
		case ADVERT_TYPE_BOOKSHELF_POP:
			mPopAdvert = new PopAdvert(ADVERT_TYPE_BOOKSHELF_POP);
			mPopAdvert.sendGetAdvertRequest(ctx, adv, callback);
			break;
		case ADVERT_TYPE_BOOKSHELF_LOCALNEW:
			mShelfAdvert = new LocalNewAdvert(ADVERT_TYPE_BOOKSHELF_LOCALNEW);
			mShelfAdvert.sendGetAdvertRequest(ctx, adv, callback);
			break;
		case ADVERT_TYPE_BOOKSHELF_GDT:
			// The GDT slot's advert is clicked through mGDTAdvert, so it is assigned here
			// (the ad SDK, a stand-in here, serves no advert into the slot).
			mGDTAdvert = new GdtAdvert(ADVERT_TYPE_BOOKSHELF_GDT);
			break;
		case ADVERT_TYPE_SHELF:
			mNewShelfAdvert = new ShelfAdvert(ADVERT_TYPE_SHELF);
			mNewShelfAdvert.sendGetAdvertRequest(ctx, adv, callback);
			break;
		}
	}
	
    /**获取书港湾广告类型（iDetailType）
     * adv为空时返回0，解析失败时返回-1
     * */
	public int getAdvertDetailType(AdvertInfo adv){
		int adType = -1;
		try {
			// A non-numeric or null iDetailType throws inside parseInt and leaves the result at
			// -1.
			adType = null == adv ? 0 : Integer.parseInt(adv.iDetailType);
		} catch (Exception e) {
		}
		return adType;
	}

}
