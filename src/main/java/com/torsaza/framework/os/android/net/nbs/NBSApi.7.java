package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.OneShareInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NBSApi {
    private String pmid;
    private NBSLoginInfo loginInfo;

public  boolean getShareSignInfo(Context ctx,INBSApiCallback callback)
{
    HashMap<String, String> connParams = createConnParams(ctx);
    HashMap<String, String> queryParams = this.createQueryParams(true);
    queryParams.put("op", "getShareSignInfo");
    queryParams.put("ak", "tkr_android");
    INBSApiCallback callback_pr = new NBSApiCallbackProxy(callback) {
        @Override
        public void onFinished(Object data) {
        	try{
        		// A non-array payload throws ClassCastException, and the outer catch reports null.
        		// A JSON error on the first element is only logged, and null is still passed on.
        		JSONArray json_ary = (JSONArray) data;
        		OneShareInfo info = null;
        		try {
    				JSONObject obj = json_ary.getJSONObject(0);
    				if (obj != null) {
    					Gson gson = new Gson();
    					info = gson.fromJson(obj.toString(), OneShareInfo.class);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        		super.onFinished(info);
        	}catch(Exception e){
        		super.onFinished(null);
        	}
        }
        @Override
        public void onFailed(NBSError err) {
            super.onFailed(err);
        }
    };
    String raw_url = NBSConstant.URL_WEBSITE_V3 + "share/Default.ashx";
    return new NBSApiExecuter(ctx).excuteURL(raw_url, queryParams, connParams, callback_pr, null);
}

public boolean submitShareSign(Context ctx)
{
	HashMap<String, String> connParams = createConnParams(ctx);
    HashMap<String, String> queryParams = this.createQueryParams(true);
    queryParams.put("op", "summitShareSign");
    queryParams.put("ak", "tkr_android");
    // This uses a plain callback with no caller to notify, so the "rs" value is read and then
    // discarded. The request works as fire-and-forget.
    INBSApiCallback callback_pr = new NBSApiCallback() {
        @Override
        public void onFinished(Object data) {
        	try{
        		JSONArray json_ary = (JSONArray) data;
        		try {
					JSONObject obj = json_ary.getJSONObject(0);
					if(obj != null)
					{
						obj.getInt("rs");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}catch(Exception e){}
        }
        @Override
        public void onFailed(NBSError err) {
        }
    };
    String raw_url = NBSConstant.URL_WEBSITE_V3 + "share/Default.ashx";
    return new NBSApiExecuter(ctx).excuteURL(raw_url, queryParams, connParams, callback_pr, null);
}

public boolean upLoadOnClickCount(Context ctx, String clickPosition,
		String clickValue, int count, INBSApiCallback callback) {

	boolean result = false;

	// A count of zero or less returns false at once, and no request is made.
	if (count <= 0) {
		return result;
	}
	HashMap<String, String> connParams = this.createConnParams(ctx);
	HashMap<String, String> queryParams = this.createQueryParams(true);
	queryParams.put("op", "submittotaldt");
	queryParams.put("ak", "tkr_android");

	if (!StringUtil.isEmpty(clickPosition)) {
		queryParams.put("cp", clickPosition);
	}

	if (!StringUtil.isEmpty(clickValue)) {
		queryParams.put("aid", clickValue);
	}

	queryParams.put("ct", Integer.toString(count));

	// This random value keeps repeated reports with the same parameters from producing identical
	// URLs.
	Random random = new Random();
	String sRndNNumber = Integer.toString(random.nextInt());
	queryParams.put("rnd", sRndNNumber);

	INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
		@Override
		public void onFinished(Object data) {
			// Whatever the server returns, the caller only ever receives null; only completion is
			// reported.
			super.onFinished(null);
		}
	};

	NBSApiExecuter executer = new NBSApiExecuter(ctx);
	result = executer.excuteURL("http://total.bookapp.example/v1/system/",
			queryParams, connParams, _callback, null);
	return result;
}

public boolean downBatchChapter(Context ctx, String book_id,
		String volume_id, int chapter_index, int cx, boolean isCfeeChpater,
		String pst, boolean isNeedVip, String pmid, String paykey, String CFPTID,
		String buyURL, String OrderId, String consum_key, final String onlyTelComfirmURL,final int isfc,
		INBSApiCallback callback, IFeedbackUI feedbackUI) {
	// This overload forwards with isRemebPay set to false, so no isrm=1 is ever sent through it.
	return this.downBatchChapter(ctx, book_id, volume_id, chapter_index, cx,
			isCfeeChpater, pst, isNeedVip, pmid, paykey, CFPTID, buyURL, OrderId,
			consum_key, onlyTelComfirmURL, false,isfc, callback, feedbackUI);
}

public boolean downBatchChapter(final Context ctx, String book_id,
		String volume_id, int chapter_index, int cx, boolean isCfeeChpater,
		String pst,final boolean isNeedVip,final  String pmid, String paykey, String CFPTID,
		String buyURL, String OrderId, String consum_key, final String onlyTelComfirmURL,boolean isRemebPay,final int isfc,
		INBSApiCallback callback, IFeedbackUI feedbackUI) {

	HashMap<String, String> connParams = this.createConnParams(ctx);
	HashMap<String, String> queryParams = this.createQueryParams(true);
	queryParams.put("op", "downloadbatchcachekey");
	queryParams.put("ak", "tkr_android");
	queryParams.put("bid", book_id);
	queryParams.put("svid", volume_id);
	// The server expects a 1-based chapter order, so a chapter_index of 0 is sent as soid=1.
	queryParams.put("soid", Integer.toString(chapter_index + 1));
	queryParams.put("rgc", Integer.toString(cx));
	queryParams.put("isc", Boolean.toString(isCfeeChpater));
	queryParams.put("pmd",pmid);

	// The isrm flag is sent only when pst equals "confirmed", ignoring case; for any other pst the
	// remember-payment choice is not sent at all.
	if(!StringUtil.isEmpty(pst)&&"confirmed".equalsIgnoreCase(pst)){
		if(isRemebPay){
			queryParams.put("isrm","1");
		}else{
			queryParams.put("isrm","0");
		}
	}
	queryParams.put("isfc",Integer.toString(isfc));
	if(isNeedVip){//需要vip的章节，都带上该标记
		queryParams.put("isvip","true");
	}
	if (!StringUtil.isEmpty(pst)) {
		queryParams.put("pst", pst);
	}

	// Both pmid and upmid are gated on the pmid argument being non-empty, not on paykey or CFPTID,
	// so an empty paykey can still be sent under the pmid key.
	if (!StringUtil.isEmpty(pmid)) {
		queryParams.put("pmid", paykey);
	}

	if (!StringUtil.isEmpty(pmid)) {
		queryParams.put("upmid", CFPTID);
	}

	if (!StringUtil.isEmpty(buyURL)) {
		queryParams.put("pwy", buyURL);
	}

	if (!StringUtil.isEmpty(OrderId)) {
		queryParams.put("cv", OrderId);
	}

	if (!StringUtil.isEmpty(consum_key)) {
		queryParams.put("coid", consum_key);
	}
	if (!StringUtil.isEmpty(onlyTelComfirmURL)) {
		queryParams.put("rwy", onlyTelComfirmURL);
	}

	// A random number is added to each request so that otherwise identical URLs differ between
	// calls.
	Random random = new Random();
	String sRndNNumber = Integer.toString(random.nextInt());
	queryParams.put("rnd", sRndNNumber);

	INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
		@Override
		public void onFinished(Object data) {
			try {
				List<OnlineResourceItem> list = null;
				JSONArray jsonArray = (JSONArray) data;
				if (jsonArray != null && jsonArray.length() > 0){
					// Three response shapes are told apart here. A first object carrying "st" is a
					// payment prompt, and it wins over the VIP flag. Otherwise a non-VIP request
					// yields a list of items, and a VIP request yields one batch info object built
					// from the first element.
					if(jsonArray.getJSONObject(0).has("st")){
						NBSChapterBatchPayInfo info = NBSChapterBatchPayInfo.fromJSON(jsonArray.getJSONObject(0));
						super.onFinished(info);
					}else if(!isNeedVip){
						list = NBSChapterBatchListInfo.parseJson(jsonArray);
						super.onFinished(list);
					}else{
						NBSChapterBatchListInfo info = NBSChapterBatchListInfo.formJson(jsonArray.getJSONObject(0));
						super.onFinished(info);
					}
				}else{
					// A null or empty array reaches the caller as onFinished(null), not as a
					// failure, so callers must treat null as "nothing downloaded".
					super.onFinished(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				super.onFinished(null);
			}
		}
		@Override
		public void onFailed(NBSError err) {
			// On failure, only a re-login attempt keyed on the error code is made; the caller's
			// callback gets no onFailed from this proxy.
			if(ValueUtil.isNotEmpty(err)){
				loginAgainByCode(ctx, err.errCode);
			}
		}
	};

	NBSApiExecuter executer = new NBSApiExecuter(ctx);
	boolean result = executer.execute("book", queryParams, connParams,
			_callback, feedbackUI);
	return result;
}

	public boolean obtainFreeVip(final Context ctx,String atid,INBSApiCallback callback,IFeedbackUI freedbackUI){
		if(StringUtil.isEmpty(atid)){
			return false;
		}

		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "submitlotteryactivity");
		queryParams.put("atid",atid);
		queryParams.put("ak", "tkr_android");
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					JSONArray jsonArray = (JSONArray) data;
					// When the array is empty, onFinished is never called, so the caller gets no
					// result at all.
					if (jsonArray.length() > 0){
						JSONObject firstRs = jsonArray.getJSONObject(0);
						// An "ms" key means the server sent a message instead of a grant, and this
						// is reported as null. Otherwise the caller gets the pmid as an Integer,
						// or 0 when the string is empty.
						if(firstRs.has("ms")){
							super.onFinished(null);
						}else{
							int pmid = 0;
							String pmidStr = firstRs.getString("pmid");
							// A non-numeric pmid throws NumberFormatException, and the catch below
							// turns it into a null result.
							if(!StringUtil.isEmpty(pmidStr))
								pmid = Integer.parseInt(pmidStr);
							super.onFinished(pmid);
						}
					}
				} catch (Exception e2) {
					super.onFinished(null);
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)){
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};

		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("promotion", queryParams, connParams, _callback, freedbackUI);
		return result;
	}

	public boolean userSignTag(final Context ctx,String atid,String dpd,String dtm,INBSApiCallback callback,IFeedbackUI freedbackUI){
		if(StringUtil.isEmpty(atid)){
			return false;
		}

		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "submitusersignactivity");
		queryParams.put("ak", "tkr_android");
		queryParams.put("atid",atid);
		queryParams.put("dpd",dpd);
		queryParams.put("dtm",dtm);
		// pmid and isrs are fixed values for every sign request; only atid, dpd and dtm vary with
		// the call.
		queryParams.put("pmid", "1");
		queryParams.put("isrs","true");
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					JSONArray jsonArray = (JSONArray) data;
					// As in obtainFreeVip, an empty array produces no callback at all. An "ms"
					// message is passed through as-is, and its absence is reported as null.
					if (jsonArray.length() > 0){
						JSONObject firstRs = jsonArray.getJSONObject(0);
						if(firstRs.has("ms")){
							super.onFinished(firstRs.get("ms"));
						}else{
							super.onFinished(null);
						}
					}
				} catch (Exception e2) {
					super.onFinished(null);
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)){
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};

		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("promotion", queryParams, connParams, _callback, freedbackUI);
		return result;
	}

	public boolean obtainSignIn(final Context ctx,INBSApiCallback callback,IFeedbackUI freedbackUI){
		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "getusersignactivity");
		queryParams.put("cid", ChannelID.getChannelID(ctx));
		queryParams.put("ak", "tkr_android");
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					super.onFinished(data);
				} catch (Exception e2) {
					super.onFinished(null);
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)){
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};

		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("promotion", queryParams, connParams, _callback, freedbackUI);
		return result;
	}

	/**
	 * 打开推荐的图书
	 */
	public final boolean OpenFenTuiBook(final Context ctx,String bid,INBSApiCallback callback,IFeedbackUI freedbackUI){
		String bookRemDetailUrl = this.getBookDetailJsonUrl(bid);
        NBSApiExecuter executer = new NBSApiExecuter(ctx);
        INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object data) {
            	try {
					JSONArray jsonArray = (JSONArray) data;
					NBSBookInfo info = null;
					// NBSBookInfo is parsed from the whole array, not from its first element; an
					// empty or null array yields null.
					if (jsonArray!=null && jsonArray.length() > 0)
						info = NBSBookInfo.fromJSON(jsonArray);
					super.onFinished(info);
				} catch (Exception e) {
					super.onFinished(null);
				}
            }

            @Override
            public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)){
					loginAgainByCode(ctx, err.errCode);
				}
            }
        };
        // This URL already carries its own query, so no query or connection params are added.
        boolean result = executer.excuteURL(bookRemDetailUrl, null, null, _callback, freedbackUI, null);
        return result;
	}

	public final boolean getBookRemDetail(final Context ctx,String bid,INBSApiCallback callback,IFeedbackUI freedbackUI){
		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "getbookremdetail");
		queryParams.put("ak", "tkr_android");
		queryParams.put("bid", bid);
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object object) {
				String result = null;
				try {
					JSONArray jsonArray = (JSONArray) object;
					if (jsonArray != null && jsonArray.length() > 0) {
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						if (jsonObject.has("decp")) {
							result = jsonObject.getString("decp");
						}
					}
					super.onFinished(result);
				} catch (Exception e2) {
					super.onFinished(null);
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)){
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};

		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("book", queryParams, connParams, _callback, freedbackUI);
		return result;
	}

	//上传本地图书数据
	public final boolean uploadLocalBook(final Context ctx,final String localBooks,INBSApiCallback callback,IFeedbackUI freedbackUI){
		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "submituserlocalbookdata");
	 	queryParams.put("ak", "tkr_android");
	 	NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean isOk = executer.excuteURL("http://total.bookapp.example/v1/system/",
				queryParams, connParams, callback, freedbackUI,  localBooks!=null?"ulbd="+localBooks:localBooks);
		return isOk;
	}

	public final boolean senLogToServer(Context ctx, String stackTrace) {
		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "errlog");
		queryParams.put("ak", "tkr_android");
		StringBuffer sb = new StringBuffer();
		sb.append("==========================================\n");
		sb.append("time=").append(StringUtil.timeForamt(System.currentTimeMillis())).append(";");
		sb.append("version=").append(ApplicationInfo.version).append(";");
		int buidCode = AndroidHardware.getVersionCode(ctx);
		sb.append("buildCode=").append(buidCode).append(";");
		sb.append("brand=").append(Build.BRAND).append(";");
		sb.append("device=").append(Build.DEVICE).append(";");
		// This reads the user name from the shared ApplicationInfo.nbsApi instance, not from this
		// object.
		String userName = ApplicationInfo.nbsApi.getUserName();
		// The username entry is the only one that ends the header line; without a username, the
		// stack trace follows straight after the device field.
		if(!StringUtil.isEmpty(userName))sb.append("username=").append(userName).append(";\n");
		sb.append(stackTrace).append("\n");
		String s = sb.toString();

		// The error-log upload ignores the server's reply.
		INBSApiCallback cb = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
			}
		};
		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		String url = NBSConstant.URL_WEBSITE + "ErrorLog/";
		return executer.excuteURL(url, queryParams, connParams, cb, null, s);
	}

	//推荐分享赠书
	public boolean onShareGift(final Context ctx, String biblical, INBSApiCallback callback,
			IFeedbackUI uiFeedback) {
		if (StringUtil.isEmpty(biblical)) {
			return false;
		}
		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "submitusersharebook");
		queryParams.put("ak", "tkr_android");
		queryParams.put("bid", biblical);
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					JSONArray jsonArray = (JSONArray) data;
					String str = null;
					if (jsonArray != null && jsonArray.length() > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						if (obj.has("ms")) {
							str = obj.getString("ms");
						}
					}
					super.onFinished(str);
				} catch (Exception e2) {
					// Unlike the other callbacks, a parse failure here reports an empty string
					// instead of null. A missing "ms" reports null, so callers can tell the two
					// cases apart.
					super.onFinished("");
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)){
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};

		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("promotion", queryParams,
				connParams, _callback, uiFeedback);
		return result;
	}

	//上传邀请码
	public boolean uploadYQNumber(final Context ctx, String yqnumber, INBSApiCallback callback,
			IFeedbackUI uiFeedback) {
		if(StringUtil.isEmpty(yqnumber)){
			return false;
		}

		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "touserinvite");
		queryParams.put("ak", "tkr_android");
		// The activity id is fixed at "50" for every invite-code upload.
		queryParams.put("atid", "50");
		queryParams.put("un", yqnumber);
		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("user",
				queryParams, connParams, callback, uiFeedback);
		return result;
	}

	public boolean GetHotSearch(final Context ctx, final INBSApiCallback callback, IFeedbackUI uiFeedback) {
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					// The raw data goes straight to the caller's callback, not through the proxy.
					// The proxy's super.onFinished is reached only if the caller's own handler
					// throws.
					callback.onFinished(data);
				} catch (Exception e2) {
					super.onFinished(null);
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if (ValueUtil.isNotEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		String url = getHotSearch(ctx);
		boolean result = executer.excuteURL(url, null, null, _callback, uiFeedback);
		return result;
	}

	public boolean GetLike(final Context ctx, final INBSApiCallback callback, IFeedbackUI uiFeedback,String like) {
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					// As in GetHotSearch, the caller is called directly, and the proxy delivers
					// null only when that call throws.
					callback.onFinished(data);
				} catch (Exception e2) {
					super.onFinished(null);
				}
			}

			@Override
			public void onFailed(NBSError err) {
				if (ValueUtil.isNotEmpty(err)) {
					loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		String url = getLikeUrl(ctx,like);
		boolean result = executer.excuteURL(url, null, null, _callback, uiFeedback);
		return result;
	}

	public String getHomeUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, NBSConstant.OP_MAIN_NEW);
		return url;
	}
	public String getCategoryUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, NBSConstant.OP_CATEGORY_NEW);
		return url;
	}

	public String getBookListUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, NBSConstant.OP_BOOKLIST_NEW);
		return url;
	}

	public String getChoseUrl(Context ctx) {
		String url = getChoseUrlImpl(ctx, NBSConstant.OP_CHOSE);
		return url;
	}

	public String getRankUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, NBSConstant.OP_RANK);
		return url;
	}
	public String getSearchUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, NBSConstant.OP_SEARCH_NEW);
		return url;
	}

	public String getHelpUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, "Helpinfo");
		return url;
	}
}
