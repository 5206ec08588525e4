/*
 * Base for the advert slot handlers: each holds its slot type, fetches that slot's records from
 * the network API and appends them to AdverInfoManager's shared list. sendGetAdvertRequest chooses
 * the query and, when the response arrives, merges the records through setAdvertData and then
 * notifies the caller. Subclasses supply only the click behaviour.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 书城页&&书架广告
 * 
 */
public abstract class Advert {

	int advertType;

	public Advert(int advertType) {
		this.advertType = advertType;
	}

	public int getAdvertType() {
		return advertType;
	}

	public void setAdvertType(int advertType) {
		this.advertType = advertType;
	}

	Context mContext;
	String getAdType;

	public void sendGetAdvertRequest(Context ctx, final AdvertInfo adv,
			final NBSApiCallback callback) {
		mContext = ctx;
		if (advertType == AdverInfoManager.ADVERT_TYPE_SHELF) {
			// The shelf recommendation slot fetches three detail types in one request; every other
			// slot asks for its own type number.
			getAdType = "11,12,13";
		} else {
			getAdType = String.valueOf(advertType);
		}
		ApplicationInfo.nbsApi.getAdvertInfo(ctx, getAdType,
				new NBSApiCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void onFinished(Object result) {
						super.onFinished(result);
						// Only the listed types store results and notify the caller; for the GDT
						// and Baidu types the response is dropped and the callback is never
						// invoked.
						switch (advertType) {
						case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN:
						case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_LOCALOLD:
						case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_POP:
						case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_LOCALNEW:
						case AdverInfoManager.ADVERT_TYPE_SHELF:
							List<AdvertInfo> advert = (ArrayList<AdvertInfo>) result;
							// 将广告信息添加到AdverInfoManager的存储结构中
							if (ValueUtil.isListNotEmpty(advert)) {
								setAdvertData((ArrayList<AdvertInfo>) result);
							}
							if (callback != null) {
								// Only the shelf and full-screen slots get the list back, and only
								// when it is non-empty; the others learn completion through a null
								// result.
								if ((advertType == AdverInfoManager.ADVERT_TYPE_SHELF
										|| advertType == AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN)
										&& ValueUtil.isListNotEmpty(advert)) {
									callback.onFinished(advert);
								} else {
									callback.onFinished(null);
								}
							}
							break;
						}
					}

					@Override
					public void onFailed(NBSError err) {
						super.onFailed(err);
						// Failures are passed on as a null result, so a caller cannot tell a
						// failure from an empty response.
						if (callback != null) {
							callback.onFinished(null);
						}
					}
				});
	}

	synchronized void setAdvertData(AdvertInfo adv, List<? extends Object> data) {
	}

	// 把广告数据合并到AdverInfoManager中
	synchronized void setAdvertData(List<? extends Object> data) {
		List<AdvertInfo> originalDatas = AdverInfoManager.getInstance()
				.getmAdvertInfoData();
		if (ValueUtil.isListNotEmpty(originalDatas)) {
			// Appends to the manager's existing list. When that list is empty, the response list
			// itself becomes the stored list, so later appends and removals go into that same
			// object.
			originalDatas.addAll((List<AdvertInfo>) data);
		} else {
			originalDatas = (List<AdvertInfo>) data;
		}
		AdverInfoManager.getInstance().setmAdvertInfoData(originalDatas);
	}

	/** 获取广告内容 */
	protected List<? extends Object> getAdvertData() {
		// Returns the manager's live list, not a copy, so callers see later merges and removals.
		List<? extends Object> data = AdverInfoManager.getInstance()
				.getmAdvertInfoData();
		return data;
	}

	/** 点击响应 */
	abstract void doClick(Context ctx, View view, Object obj);

}
