package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookComment;
import com.torsaza.framework.os.android.model.nbs.NBSBookCommentSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NBSApi {
	private NBSLoginInfo loginInfo;

	public void searchBook(final Context ctx, String key, int index, final INBSApiCallback callback) {
		// Calls made while logged out, or with an empty key or a page index below 1, return
		// silently and never reach the callback.
		if (!this.loginInfo.isLogin() || (key == null) || (key.length() < 1) || (index < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("ak", "tkr_android");
		reqparam.put("op", "searchbooklist");
		reqparam.put("pi", Integer.toString(index));
		// Pages are 1-based and hold 6 books, so index 2 asks for results 7 to 12.
		reqparam.put("ps", "6");
		reqparam.put("sck", key);
		reqparam.put("opvn", "2");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					NBSBookInfoSet infoSet = new NBSBookInfoSet(1);

					JSONArray array = (JSONArray) result;
					for (int i = 0; i < array.length(); i++) {
						JSONObject jo = array.getJSONObject(i);
						// Null or empty entries are skipped; any other entry missing a required
						// key throws, and the whole page is reported as failed with error code 0.
						if ((jo != null) && (jo.length() > 0)) {
							NBSBookInfo info = new NBSBookInfo(jo.getString("bn"),
									jo.getString("au"), jo.getString("bt"), 0, null,
									null, 0, jo.getString("fm"), jo.getString("bdu"));
							info.id = jo.getString("bid");
							infoSet.add(info);
						}
					}

					super.onFinished(infoSet);
				} catch (Exception e) {
					e.printStackTrace();
					super.onFailed(NBSError.fromErrCode(0));
				}
			}

			@Override
			public void onFailed(NBSError err) {
				// onFailed is overridden without calling super, so the wrapped callback never
				// hears of a server failure; only the login handling for that error code runs. The
				// onFailed calls made from onFinished go through super and still reach it.
				if (!ValueUtil.isEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		apiExecuter.execute("book", reqparam, connparams, proxy);
	}

	public void getHotWordList(final Context ctx, int index, final INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (index < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("ak", "tkr_android");
		reqparam.put("op", "getremkeyword");
		reqparam.put("pi", Integer.toString(index));
		reqparam.put("ps", "10");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray array = (JSONArray) result;
					// An empty keyword array is treated as a failure (code 0), not as an empty
					// result.
					if (array.length() > 0) {
						CharSequence[] keys = new CharSequence[array.length()];
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = array.getJSONObject(i);
							keys[i] = jo.getString("kw");
						}
						super.onFinished(keys);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				super.onFailed(NBSError.fromErrCode(0));
			}

			@Override
			public void onFailed(NBSError err) {
				if (!ValueUtil.isEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		apiExecuter.execute("book", reqparam, connparams, proxy);
	}

	public void getUserHotWordList(final Context ctx, int index, final INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (index < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("ak", "tkr_android");
		reqparam.put("op", "getsearchkeyword");
		reqparam.put("pi", Integer.toString(index));
		reqparam.put("ps", "10");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray array = (JSONArray) result;
					if (array.length() > 0) {
						CharSequence[] keys = new CharSequence[array.length()];
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = array.getJSONObject(i);
							keys[i] = jo.getString("kw");
						}
						super.onFinished(keys);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				super.onFailed(NBSError.fromErrCode(0));
			}

			@Override
			public void onFailed(NBSError err) {
				if (!ValueUtil.isEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		apiExecuter.execute("book", reqparam, connparams, proxy);
	}

	public void clearUserHotWord(Context ctx, INBSApiCallback callback) {
		if (!this.loginInfo.isLogin()) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("ak", "tkr_android");
		reqparam.put("op", "clearsearchkeyword");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		apiExecuter.execute("book", reqparam, connparams, callback);
	}

	public void getBookList(final Context ctx, String cat, int index, final INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (cat == null) || (cat.length() < 1) || (index < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("ak", "tkr_android");
		reqparam.put("op", "getbooklist");
		reqparam.put("pi", Integer.toString(index));
		reqparam.put("ps", "6");
		reqparam.put("cv", cat);

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					NBSBookInfoSet infoSet = new NBSBookInfoSet(1);

					JSONArray array = (JSONArray) result;
					for (int i = 0; i < array.length(); i++) {
						JSONObject jo = array.getJSONObject(i);
						if ((jo != null) && (jo.length() > 0)) {
							NBSBookInfo info = new NBSBookInfo(jo.getString("bn"),
									jo.getString("au"), jo.getString("bt"), 0, null,
									null, (getInteger(jo, "isc", Integer.valueOf(1)) == 1) ? 1 : 0,
									jo.getString("fm"), jo.getString("bdu"));
							info.id = jo.getString("bid");
							infoSet.add(info);
						}
					}

					super.onFinished(infoSet);
				} catch (Exception e) {
					e.printStackTrace();
					super.onFailed(NBSError.fromErrCode(0));
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if (!ValueUtil.isEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		apiExecuter.execute("book", reqparam, connparams, proxy);
	}

	public boolean downloadBookVol(Context ctx, NBSBookInfo info, NBSBookVolume vol) {
		if (!this.loginInfo.isLogin() || (info == null) || (info.id == null) || (vol == null) || (vol.id == null)) {
			return false;
		}
		// Returns false on every path, including after a task is queued, so the result cannot tell
		// the caller whether a download started.
		try {
			HashMap<String, String> reqparam = this.createQueryParams(true);
			reqparam.put("op", "downloadbook");
			reqparam.put("vid", vol.id);
			reqparam.put("ak", "tkr_android");

			String downloadUrl = URLHelper.createUrl(NBSConstant.URL_WEBSITE + "book/", reqparam);

			// The executer built here is discarded at once; only its constructor runs, with the
			// application context and the flag set to true.
			new NBSApiExecuter(ApplicationInfo.appContext, true);
			String path = makeSaveFilePath(ctx, vol.name, vol.extName);
			DownloadTask task = new DownloadTask(downloadUrl, path, vol.name);
			DownloadService downMgr = DownloadService.instance();
			vol.owner = info;
			task.tag = vol;
			task.connParams = this.createConnParams(ctx);
			// addTask returning false is reported to the user as an already existing task, so a
			// second request for the same volume shows a toast instead of queuing a duplicate.
			if (downMgr.addTask(task)) {
				downMgr.scheduleTask();
				Toast2.makeText(ctx, ctx.getString(R.string.search_page_add_download_task), 1000).show();
			} else {
				Toast2.makeText(ctx, ctx.getString(R.string.search_page_download_task_exist), 1000).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean downloadBookImage(Context ctx, String url, String name) {
		if ((url == null) || (name == null) || (AndroidHardware.getExternalStoragePath() == null)) {
			return false;
		}
		try {
			int index = url.lastIndexOf('.');
			if (index < 7) { // 'http://' len maybe 7
				return false;
			}
			String s = url.substring(index);
			String path = StorageService.getCoverfDir() + "/" + name + s;
			File file = new File(path);
			// A cover that already exists on disk is not downloaded again and no toast is shown;
			// the method still returns false.
			if (!file.exists()) {
				DownloadTask task = new DownloadTask(url, path, name);
				DownloadService downMgr = DownloadService.instance();
				task.connParams = this.createConnParams(ctx);
				if (downMgr.addTask(task)) {
					downMgr.scheduleTask();
					Toast2.makeText(ctx, ctx.getString(R.string.search_page_add_download_task), 1000).show();
				} else {
					Toast2.makeText(ctx, ctx.getString(R.string.search_page_download_task_exist), 1000).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean getVipVolInfo(final Context ctx, final NBSBookInfo info, final NBSBookVolume vol, final INBSApiCallback callback) {
		// Volumes with downloadType 0 are rejected here and in payment, so only volumes with a
		// non-zero download type go through this request.
		if (!this.loginInfo.isLogin() || (info == null) || (info.id == null) || (vol == null) || (vol.id == null)
				|| (vol.downloadType == 0)) {
			return false;
		}
		try {
			HashMap<String, String> reqparam = this.createQueryParams(true);
			HashMap<String, String> connparams = this.createConnParams(ctx);
			reqparam.put("op", "downloadbook");
			reqparam.put("vid", vol.id);
			reqparam.put("ak", "tkr_android");

			NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
			NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
				@Override
				public void onFinished(Object result) {
					try {
						JSONArray array = (JSONArray) result;
						if (array.length() > 0) {
							JSONObject jo = array.getJSONObject(0);
							NBSBookPaymentInfo paymentInfo = NBSBookPaymentInfo.fromJSON(jo);
							if (paymentInfo != null) {
								paymentInfo.book = info;
								paymentInfo.volume = vol;
								super.onFinished(paymentInfo);
								return;
							}
						}
					} catch (Exception e) {
					}
					super.onFailed(NBSError.fromErrCode(0));
				}

				@Override
				public void onFailed(NBSError err) {
					if (!ValueUtil.isEmpty(err)) {
						loginAgainByCode(ctx, err.errCode);
					}
				}

				@Override
				public void onBinaryStream(Object result) {
					NBSBookPaymentInfo paymentInfo = new NBSBookPaymentInfo();
					paymentInfo.book = info;
					paymentInfo.volume = vol;
					super.onBinaryStream(paymentInfo);
				}
			};
			apiExecuter.execute("book", reqparam, connparams, proxy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean payment(final Context ctx, final NBSBookPaymentInfo info, String mode, final INBSApiCallback callback) {
		// info.book is dereferenced without a null check, so a payment info with no book throws
		// NullPointerException instead of returning false.
		if (!this.loginInfo.isLogin() || (info == null) || (info.book.id == null) || (info.volume == null)
				|| (info.volume.id == null) || (info.volume.downloadType == 0)) {
			return false;
		}
		try {
			HashMap<String, String> reqparam = this.createQueryParams(true);
			HashMap<String, String> connparams = this.createConnParams(ctx);
			reqparam.put("op", "downloadbook");
			reqparam.put("vid", info.volume.id);
			reqparam.put("pmd", mode);
			// Uses the same "downloadbook" operation as getVipVolInfo, with the payment mode and
			// "confirmed" state added.
			reqparam.put("pst", "confirmed");
			reqparam.put("ak", "tkr_android");

			NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
			NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
				@Override
				public void onFinished(Object result) {
					try {
						JSONArray array = (JSONArray) result;
						if (array.length() > 0) {
							// Any non-empty array counts as success, and the callback receives the
							// same payment info object that was passed in; the array contents are
							// not read.
							super.onFinished(info);
							return;
						}
					} catch (Exception e) {
					}
					super.onFailed(NBSError.fromErrCode(0));
				}

				@Override
				public void onFailed(NBSError err) {
					if (!ValueUtil.isEmpty(err)) {
						loginAgainByCode(ctx, err.errCode);
					}
				}
			};
			apiExecuter.execute("book", reqparam, connparams, proxy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private String makeSaveFilePath(Context ctx, String bookName, String extname) {
		// Called only for its side effect of creating the StorageService instance before the
		// static directory getter below is read.
		StorageService.instance(); // force StorageService create
		String dir = StorageService.getBookShelfDir();
		File file = new File(dir);
		// mkdir creates only the last path segment, so this needs the parent of the bookshelf
		// directory to exist; its result is not checked.
		if (!file.exists()) {
			file.mkdir();
		}

		// An empty or null extension falls back to ".txt"; otherwise the extension is lowercased,
		// so "TXT" becomes ".txt".
		String ext = ((extname == null) || (extname.length() == 0)) ? ".txt" : ("." + extname.toLowerCase());
		return dir + "/" + formatFileNameStr(bookName) + ext;
	}

	// line feed, tab, space bar, ', ., \, /, :, *, ?, ", <, >, |
	private final String formatFileNameStr(String name) {
		name = name.replaceAll("('|\\.|\\\\|/|:|\\*|\\?|\"|<|>|\\||\\s)", "");
		if (name.length() > 255) {
			name = name.substring(0, 255);
		}
		return name;
	}

	public void getBookCommentList(final Context ctx, NBSBookInfo info, int page, final INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (info == null) || (info.id == null) || (page < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("op", "getbookcomment");
		reqparam.put("pi", Integer.toString(page));
		reqparam.put("ps", "6");
		reqparam.put("bid", info.id);
		reqparam.put("ak", "tkr_android");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				NBSBookCommentSet set = new NBSBookCommentSet();
				JSONArray array = (JSONArray) result;
				// Each entry is parsed in its own try, so one malformed comment is dropped while
				// the rest of the page is still delivered, possibly as an empty set.
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jo = array.getJSONObject(i);
						if ((jo != null) && (jo.length() > 0)) {
							NBSBookComment c = new NBSBookComment(jo.getString("uid"),
									jo.getString("un"), jo.getString("dtm"),
									jo.getString("cmc"), getFloat(jo, "sc", Float.valueOf(0.0f)));
							set.add(c);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				super.onFinished(set);
			}

			@Override
			public void onFailed(NBSError err) {
				if (!ValueUtil.isEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		apiExecuter.execute("comment", reqparam, connparams, proxy);
	}

	public void sumbitBookComment(Context ctx, NBSBookInfo info, float level, String comment, INBSApiCallback callback) {
		// info is not checked for null here, so a null book throws at the "bid" line.
		if (!this.loginInfo.isLogin() || (comment == null)) {
			return;
		}
		// The rating is clamped to 0.0 to 5.0, so 7.5 is sent as "5.0" and -1 as "0.0".
		if (level < 0.0f) {
			level = 0.0f;
		}
		if (level > 5.0f) {
			level = 5.0f;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("op", "submitcomment");
		reqparam.put("sc", Float.toString(level));
		reqparam.put("cmc", comment);
		reqparam.put("bid", info.id);
		reqparam.put("ak", "tkr_android");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		apiExecuter.execute("comment", reqparam, connparams, callback);
	}

	public void getBookCollectionList(final Context ctx, int page, final INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (page < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("op", "getclientcollection");
		reqparam.put("pi", Integer.toString(page));
		reqparam.put("ps", "6");
		reqparam.put("ak", "tkr_android");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					NBSBookInfoSet infoSet = new NBSBookInfoSet(1);

					JSONArray array = (JSONArray) result;
					for (int i = 0; i < array.length(); i++) {
						JSONObject jo = array.getJSONObject(i);
						if ((jo != null) && (jo.length() > 0)) {
							NBSBookInfo info = new NBSBookInfo(jo.getString("bn"),
									jo.getString("au"), jo.getString("bt"), 0, null,
									null, (getInteger(jo, "isc", Integer.valueOf(1)) == 1) ? 1 : 0,
									jo.getString("fm"), jo.getString("bdu"));
							info.id = jo.getString("bid");
							infoSet.add(info);
						}
					}

					super.onFinished(infoSet);
				} catch (Exception e) {
					e.printStackTrace();
					super.onFailed(NBSError.fromErrCode(0));
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if (!ValueUtil.isEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		apiExecuter.execute("collection", reqparam, connparams, proxy);
	}

	public void collectBook(Context ctx, NBSBookInfo info, INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (info == null) || (info.id == null)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("op", "submitcollection");
		reqparam.put("bid", info.id);
		reqparam.put("ak", "tkr_android");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		apiExecuter.execute("collection", reqparam, connparams, callback);
	}

	public void delCollection(Context ctx, NBSBookInfo info, INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (info == null) || (info.id == null)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("op", "delclientcollection");
		reqparam.put("bid", info.id);
		reqparam.put("ak", "tkr_android");

		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		apiExecuter.execute("collection", reqparam, connparams, callback);
	}

	public void clearCollection(Context ctx, INBSApiCallback callback) {
		if (!this.loginInfo.isLogin()) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
		reqparam.put("op", "clearclientcollection");
		reqparam.put("ak", "tkr_android");
		apiExecuter.execute("collection", reqparam, connparams, callback);
	}

	public String getCurDateString() {
		// HH gives the 24-hour clock, for example "2024-01-05 17:03:09" in that pattern's form.
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // HH
																		// 24
		return formatter.format(new Date());
	}

	/**
	 * Falls back to the default when the key is missing or the value is empty; a non-numeric value
	 * throws NumberFormatException, which is not caught here.
	 */
	private float getFloat(JSONObject obj, String key, Float defValue) {
		float ret = defValue.floatValue();
		try {
			String strValue = obj.getString(key);
			ret = ((strValue == null) || (strValue.length() == 0)) ? ret : Float.parseFloat(strValue);
		} catch (JSONException e) {
		}
		return ret;
	}

	/**
	 * Same rules as getFloat: only a missing key or an empty value yields the default, and a
	 * non-numeric string throws to the caller.
	 */
	private int getInteger(JSONObject obj, String key, Integer defValue) {
		int ret = defValue.intValue();
		try {
			String strValue = obj.getString(key);
			ret = ((strValue == null) || (strValue.length() == 0)) ? ret : Integer.parseInt(strValue);
		} catch (JSONException e) {
		}
		return ret;
	}

	/**
	 * Every request carries the view and version fields plus "ak". Callers put "ak" again with the
	 * same value, which only overwrites it.
	 */
	private HashMap<String, String> createQueryParams(boolean includeAccessToken) {
		HashMap<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("vw", "nml");
		queryParams.put("vsn", ApplicationInfo.version);
		queryParams.put("ak", "tkr_android");
		if (includeAccessToken) {
			// With no token, "tk" is left out entirely rather than sent empty.
			if (this.loginInfo.token != null) {
				queryParams.put("tk", this.loginInfo.token);
			}
		}
		return queryParams;
	}
}
