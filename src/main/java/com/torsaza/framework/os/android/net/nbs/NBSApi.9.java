package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;
import com.torsaza.framework.os.android.model.data.NewComerTask;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.data.ThreeReaderId;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class NBSApi {
	private boolean loginIsCalling;
	private NBSLoginInfo loginInfo;
	
	/**
	 * 广告
	 * **/
	public void downloadAdvertImage(final Context ctx,AdvertInfo info){
		String path = AndroidHardware.getExternalStoragePath();
		// Without external storage or advert info nothing is downloaded and no callback fires.
		if(path==null || ValueUtil.isEmpty(info)){
			return;
		}
		String url =info.getVcImgUrl();
		String title =info.getVcFstTitle();
		try {
			int index = url.lastIndexOf('.');									//获取文件后缀名
			if(index >= 7){
				String exName = url.substring(index);
				String coverDir = StorageService.getCoverfDir() + "/";
				String fileName = coverDir+title+exName;		//文件存储路径
				File saveFile = new File(fileName);
				File saveDir = saveFile.getCanonicalFile().getParentFile();
				// The canonical parent must equal the cover directory, so a title containing path
				// separators or ".." cannot place the file outside it; a mismatch silently skips
				// the download.
				if(saveDir == null || !saveDir.equals(new File(coverDir).getCanonicalFile())){
					return;
				}
				// An existing file with the same title is reused as is, so the preference below is
				// only written when a new download succeeds.
				if(!saveFile.exists()){
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.download(url, fileName, true, new RequestCallBack<File>() {
						
						@Override
						public void onSuccess(ResponseInfo<File> resInfo) {
							String curURL= resInfo.result.getPath();
							// Stores the local path of the downloaded image under
							// "hasAdvertImage"; a failed download leaves the previous value
							// untouched.
							ReferenceUtils.setString(ctx, "hasAdvertImage", curURL);
						}
						
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据错误码判断是否需要重新登录
	 * 
	 * @param code
	 */
	private void loginAgainByCode(Context ctx, int code) {
		// Only code -1 clears the token; other error codes keep the session. Clearing the token
		// rather than the whole login info keeps user name and password for the next login.
		if (-1 == code && !ValueUtil.isEmpty(loginInfo)) {
			loginInfo.token = null;
			System.out.println("重新登录...");
		}
	}

	/***
	 * 刷新book的vct,es 字段
	 * **/
	protected void updateBookInfo(NBSBookInfo nbsbook){
		// loginInfo is read without a null check, so callers must have loaded login info before
		// calling this.
		if(ValueUtil.isEmpty(nbsbook))return;
		String userName = loginInfo.userName;
		if(ValueUtil.isStrEmpty(userName))return;
		try {
			// A non-numeric book id throws here and is swallowed by the catch, leaving the cloud
			// list unchanged.
			long BookId =Long.parseLong(nbsbook.id);
			List<BookNetMark> cloudBookList = AppManager.instance.getCloudBookList();
			
			if(ValueUtil.isListNotEmpty(cloudBookList)){
				
				for(BookNetMark netBook :cloudBookList ){
					BookUrl url = netBook.Url;
					if( ValueUtil.isNotEmpty(url) && ValueUtil.isNotEmpty(url.netBookId)){
						long nbookid = url.netBookId;
						
						// Every cloud entry with a matching net id is updated, so duplicates in
						// the list all receive the same volume count and es value.
						if(BookId == nbookid){
							netBook.vct =""+nbsbook.volumeCount;
							netBook.es =nbsbook.es;
						}
					}
				}
			}
			// The list is written back even when it was empty or nothing matched.
			AppManager.instance.setCloudBookList(cloudBookList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 获取一次性的书籍链接 
	 * @param context
	 * @return
	 */

	public String getOneShareUrl(Context context){
		// The token is URL-encoded; "ul" marks an account login and "dl" a device login. The same
		// query layout is shared by the score and sign URLs below.
		String url = String.format(NBSConstant.URL_BOOK_STORE +"Share/Index?target=_blank&target=_blank&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", 																																								
				URLEncoder.encode(getToken()),
				isAccountLogin()?"ul":"dl",	
				Integer.toString(getDisplayWidthRange(context)),
				Integer.toString(getMSCDisplayWidth(context)),
				ApplicationInfo.version);
		return url;	
	}
	
	/**
	 * 获取会员信息
	 * @param context
	 */
	public void getMemberConfig(Context ctx,INBSApiCallback inCallback,IFeedbackUI uiFeedback){
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "MemberConfig");
		
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {
			@Override
			public void onFinished(Object retVal) 
			{
				try {
					JSONArray array = (JSONArray)retVal;
					// An empty array reports success with null, so callers must treat null as "no
					// member config" rather than as an error.
					if(array.length() > 0)
					{
						Gson gson = new Gson();
						List<MemberConfigModel> memberConfigModels = new ArrayList<MemberConfigModel>();
						for (int i=0; i<array.length(); i++)
						{
							JSONObject jsonObject = array.getJSONObject(i);// 获取每一个JSONObject对象
							MemberConfigModel model = gson.fromJson(jsonObject.toString(),  MemberConfigModel.class);
							memberConfigModels.add(model);
						}
						super.onFinished(memberConfigModels);
					}
					else
						super.onFinished(null);
				} catch (Exception e) {
					// A non-array result or malformed element is reported as a failure with no
					// error object.
					super.onFailed(null);
				}
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				// Server errors are passed on with a null error, so callers cannot see the
				// original error code.
				super.onFailed(null);
			}
		};
		
		String url = NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		exe.excuteURL(url, queryParams, connParams,proxy,uiFeedback);
	}
	
	public String getScoreMarketUrl(Context context){
		String url = String.format(NBSConstant.URL_BOOK_STORE +"Share/ScoreMarket?target=_blank&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", 			
				URLEncoder.encode(getToken()),
				isAccountLogin()?"ul":"dl",
				Integer.toString(getDisplayWidthRange(context)),
				Integer.toString(getMSCDisplayWidth(context)),
				ApplicationInfo.version);
		return url;	
	}
	public String getScoreAddInfoUrl(Context context){
		String url = String.format(NBSConstant.URL_BOOK_STORE +"Share/ScoreAddInfo?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", 																																								
				URLEncoder.encode(getToken()),
				isAccountLogin()?"ul":"dl",	
				Integer.toString(getDisplayWidthRange(context)),
				Integer.toString(getMSCDisplayWidth(context)),
				ApplicationInfo.version);
		return url;	
	}	
	public String getScoreReduceInfoUrl(Context context){
		String url = String.format( NBSConstant.URL_BOOK_STORE +"Share/ScoreReduceInfo?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", 																																								
				URLEncoder.encode(getToken()),
				isAccountLogin()?"ul":"dl",
				Integer.toString(getDisplayWidthRange(context)),
				Integer.toString(getMSCDisplayWidth(context)),
				ApplicationInfo.version);
		return url;	
	}	
	
	
	/******** 每日签到获取签到页面  */
	public String getSignUrl(Context context){
		// apptype is fixed at "5" for this page.
		String url = String.format(NBSConstant.URL_BOOK_STORE +"User/Task?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s", 																																								
				URLEncoder.encode(getToken()),
				isAccountLogin()?"ul":"dl",	
				Integer.toString(getDisplayWidthRange(context)),
				Integer.toString(getMSCDisplayWidth(context)),
				ApplicationInfo.version,"5");
		return url;	
	}
	/******** 每日签到  */
	public boolean getUserSign(Context ctx,INBSApiCallback inCallback, IFeedbackUI uiFeedback){
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "GetUserSign");    
        queryParams.put("ak", "tkr_android");
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {			
			@Override
			public void onFinished(Object retVal) {
				try {
					JSONArray resArray = (JSONArray) retVal;
					SignInfo signInfo = null ;
					if(resArray != null){
						// Only the first element is used; an empty array throws and is reported as
						// a finished call with null, unlike getUserTask which reports it as a
						// failure.
						JSONObject resInfo = resArray.getJSONObject(0);
						Gson gson = new Gson();
						signInfo = gson.fromJson(resInfo.toString(), SignInfo.class);
					}
					super.onFinished(signInfo);
				} catch (Exception e) {
					// Parse errors complete with null instead of failing, so the caller's success
					// path must handle a null SignInfo.
					super.onFinished(null);
				}				
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(null);
			}
		};
		String url = NBSConstant.URL_WEBSITE_V3 +"promotion/";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.excuteURL(url, queryParams, connParams,proxy,uiFeedback);
	}
	
	public boolean subbmitUserSign(Context ctx,INBSApiCallback inCallback,IFeedbackUI uiFeedback){
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "summitUsersign");    
        queryParams.put("ak", "tkr_android");
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {			
			@Override
			public void onFinished(Object retVal) {
				try {
					JSONArray resArray = (JSONArray) retVal;
					SignInfo signInfo = null ;
					if(resArray != null){
						JSONObject resInfo = resArray.getJSONObject(0);
						Gson gson = new Gson();
						signInfo = gson.fromJson(resInfo.toString(), SignInfo.class);
					}
					super.onFinished(signInfo);
				} catch (Exception e) {
					super.onFinished(null);
				}				
			}
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(null);
			}
		};
		String url = NBSConstant.URL_WEBSITE_V3 +"promotion/";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.excuteURL(url, queryParams, connParams,proxy,uiFeedback);
	}
	
	/******** 新手任务*/
	public boolean getUserTask(Context ctx,INBSApiCallback inCallback,IFeedbackUI uiFeedback){
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getusertask");    
        queryParams.put("ak", "tkr_android");
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {			
			@Override
			public void onFinished(Object retVal) {
				try {
					JSONArray resArray = (JSONArray) retVal;
					NewComerTask task = null ;
					if(resArray != null){
						JSONObject resInfo = resArray.getJSONObject(0);
						Gson gson = new Gson();
						task = gson.fromJson(resInfo.toString(), NewComerTask.class);
					}
					super.onFinished(task);
				} catch (Exception e) {
					// Parse errors here are reported as failures, unlike the sign calls which
					// finish with null.
					super.onFailed(null);
				}				
			}
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(null);
			}
		};
		String url = NBSConstant.URL_WEBSITE_V3 +"promotion/";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.excuteURL(url, queryParams, connParams,proxy,uiFeedback);
	}
	
	public boolean subbmitUserTask(final int taskid,Context ctx,INBSApiCallback inCallback,IFeedbackUI uiFeedback){
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "summitusertask");    
        queryParams.put("ak", "tkr_android");
        queryParams.put("taskid", String.valueOf(taskid));
        // taskst is always sent as 4 for a submitted task.
        queryParams.put("taskst", String.valueOf(4));
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {			
			@Override
			public void onFinished(Object retVal) {
				try {
					JSONArray resArray = (JSONArray) retVal;
					if(resArray != null && resArray.length() > 0){
						JSONObject  jo = resArray.getJSONObject(0);
						int rs = jo.getInt("rs");
						// Only rs == 1 completes the callback; any other rs value or an empty
						// array produces neither onFinished nor onFailed, so the caller gets no
						// response.
						if(rs == 1){
							super.onFinished(null);
						}
					}
				} catch (Exception e) {
					super.onFailed(null);
				}				
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(null);
			}
		};
		String url = NBSConstant.URL_WEBSITE_V3 +"promotion/";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.excuteURL(url, queryParams, connParams,proxy,uiFeedback);
	}
	
	public void getSMSCode(Context ctx,String type,final String mobile,String mobkey,NBSApiCallback incallback){
		HashMap<String, String> connParams = createConnParams(ctx);
		// false is passed because the user is not yet logged in when requesting an SMS code.
		HashMap<String, String> queryParams = createQueryParams(false);
		queryParams.put("ak", "tkr_android");
		queryParams.put("op", "sendsms");
		queryParams.put("type", type);
		queryParams.put("mobkey", mobkey);
		queryParams.put("mob", mobile);
		
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(incallback){
			@Override
			public void onFinished(Object retVal) 
			{
				try
				{
					JSONArray ary = (JSONArray)retVal;
					if(ary.length() > 0)
					{
						int rst = ary.getJSONObject(0).getInt("rs");
						// The raw rs value is forwarded; an empty array produces no callback at
						// all, and parse errors are swallowed without a callback.
						super.onFinished(rst);
					}
				} catch (Exception e)
				{}
				// loginIsCalling is reset on every outcome so a later login attempt is not
				// blocked.
				loginIsCalling = false;
			}
			@Override
			public void onFailed(NBSError error)
			{
				// The inner callback's onFailed is not invoked, so callers only ever see a
				// successful result.
				loginIsCalling = false;
			}
		};
		exe.execute("system", queryParams, connParams, proxy, null);
	}
	
	public void bindMobile(Context ctx,String mobile,String password,String code,NBSApiCallback callback){
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("ak", "tkr_android");
		queryParams.put("op", "bindmob");
		queryParams.put("mob", mobile);
		queryParams.put("pw", password);
		queryParams.put("code",code );
		
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback){
			@Override
			public void onFinished(Object retVal) 
			{
				super.onFinished(retVal);
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(error);;
			}
		};
		exe.execute("system", queryParams, connParams, proxy, null);
	}

	public void exeRegisterNew(Context ctx,String userName,String password,String smscode,int where,NBSApiCallback inCallback){
		// Read before the request so the cache directory is captured on the calling thread.
		final String dir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(false);
		queryParams.put("ak", "tkr_android");
		queryParams.put("op", "regmob");
		queryParams.put("code", smscode);
		queryParams.put("mob", userName);
		queryParams.put("pw", password);
		queryParams.put("dt", "");
		queryParams.put("cid", ChannelID.getChannelID(ctx));
		
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback){
			@Override
			public void onFinished(Object retVal) 
			{
				try {
					// When where is 1 the returned token is not stored and the user stays logged
					// out locally; otherwise the new account becomes the active login.
					if(where != 1){
						JSONArray ary = (JSONArray)retVal;
						if(ary.length() > 0)
						{
							JSONObject r = ary.getJSONObject(0);
							loginInfo.userName = userName;
			                loginInfo.password = password;
							loginInfo.token = r.getString("tk");
			                loginInfo.isDeviceLoginMode = false;
			                // The user's cloud bookshelf directory is created before the login
			                // info is saved, so the saved user always has a directory to use.
			                onCreatUserCloudBookShelfDir(dir, loginInfo.userName);
			                saveLoginInfo();
						}
					}
				} catch (Exception e) {
				} 
				loginIsCalling = false;
				super.onFinished(retVal);
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				loginIsCalling = false;
				super.onFailed(error);;
			}
		};
		exe.execute("system", queryParams, connParams, proxy, null);
	}
	
	public void getWoReaderChannelId(Context context,INBSApiCallback incallback){
		NBSApiExecuter executer = new NBSApiExecuter(context);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(incallback){
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(error);;
			}
			
			@Override
			public void onFinished(Object retVal) {
				try {
					JSONArray ary = (JSONArray)retVal;
					if(ary.length() > 0)
					{
						JSONObject r = ary.getJSONObject(0);
						ThreeReaderId  threeReaderId = new ThreeReaderId();
						// Either id may be absent; the missing one keeps ThreeReaderId's default
						// value.
						if(r.has("heid"))threeReaderId.heid=r.getString("heid");
						if(r.has("woid"))threeReaderId.woid=r.getString("woid");
						super.onFinished(threeReaderId);
					}
				} catch (Exception e) {
			           // On parse errors or an empty array no callback fires.
			           e.printStackTrace();
				}
			}
		};
		executer.execute(NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx?op=readconfig&type=androidwoid", createConnParams(context),proxy);
	}
	
	public void getAlipayInnerOrder(Context ctx,PayInfo mpayInfo,NBSApiCallback inCallback){
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("ak", "tkr_android");
		queryParams.put("op", "aopalipay");
		queryParams.put("appid", "YOUR_ALIPAY_APP_ID");
		queryParams.put("title", "充值"+mpayInfo.money+"元");
		queryParams.put("pwy", mpayInfo.channal);
		// The amount in money is truncated to whole units for "my", while the title keeps its full
		// value.
		queryParams.put("my", ""+(int)mpayInfo.money);
		queryParams.put("amt", ""+mpayInfo.bookMoney);
		// pmid is sent only when present, so the server sees no empty pmid parameter.
		if(!TextUtils.isEmpty(mpayInfo.pmid)){
			queryParams.put("pmid", mpayInfo.pmid);
		}
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback){
			@Override
			public void onFinished(Object retVal) 
			{
				super.onFinished(retVal);
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(error);;
			}
		};
		exe.execute("trade", queryParams, connParams, proxy, null);
	}
	
	public void getHelpInfo(Context ctx, String type,NBSApiCallback inCallback) {
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op","gethelpinfocontent");
		queryParams.put("nk", type);
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback){
			@Override
			public void onFinished(Object retVal) 
			{
				super.onFinished(retVal);
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(error);;
			}
		};
		exe.execute("Helpinfo", queryParams, connParams, proxy, null);	
	}
}
