/*
 * Client for a book-store server: it handles device and account login, the book catalog, comments
 * and collections, purchases and recharges, cloud bookshelf sync, and the URLs of the store's web
 * pages. A request method starts a query map with createQueryParams and a header map with
 * createConnParams, adds its own keys, and gives both, with a category such as "system", "user",
 * "book" or "trade" or with a full URL, to a new NBSApiExecuter. Usually the caller's callback is
 * wrapped in an NBSApiCallbackProxy subclass that turns the returned JSONArray into a model object
 * or a plain value before passing it on. The shared state is loginInfo: login callbacks write the
 * token, user name, password and mode into it and persist it with saveLoginInfo, and later
 * requests read its token. loginAgainByCode clears that token on error code -1, loginIsCalling
 * marks a login request in flight so autoLogin will not start a second one, and categories and
 * rank cache two list results.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.PhoneUtility;
import com.torsaza.framework.os.android.util.StringUtil;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import android.text.TextUtils;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;
import com.torsaza.framework.os.android.model.data.NewComerTask;
import com.torsaza.framework.os.android.model.data.OneShareInfo;
import com.torsaza.framework.os.android.model.data.OneShareUtil;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.data.ThreeReaderId;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookComment;
import com.torsaza.framework.os.android.model.nbs.NBSBookCommentSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSPaymentConfigSet;
import com.torsaza.framework.os.android.model.nbs.NBSRecharge;
import com.torsaza.framework.os.android.model.nbs.NBSRechargeSet;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfo;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfoSet;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.io.File;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import org.json.JSONException;

/**
 * The deprecation suppression covers, among other calls, the one-argument URLEncoder.encode used
 * by the URL builders and the Integer constructor used in checkIsLatestBookInfo.
 */
@SuppressWarnings("deprecation")
public final class NBSApi {
	/**
	 * Cache of the book type list filled by getBookCategories. While it holds at least one entry,
	 * the cached set is handed back with no network request; it is reset to null when a response
	 * parses to nothing or throws, so the next call asks the server again.
	 */
	private NBSCategoryInfoSet categories;
	/**
	 * Cache of the ranking list filled by getBookRank, with the same reuse and reset-to-null rules
	 * as categories.
	 */
	private NBSCategoryInfoSet rank;

	/**
	 * User info last fetched by getUserInfo. updateUserInfo, changeUserName and changePassword
	 * patch it after a successful request, and each of them checks it for null first because it
	 * stays null until getUserInfo has succeeded once.
	 */
	private NBSUserInfo userInfo;
	/**
	 * Session state: token, user name, password, user id, device or account mode and book store
	 * version. Many methods dereference it without a null check, so it must not be set to null;
	 * getToken is the one reader that tolerates null.
	 */
	private NBSLoginInfo loginInfo;
	/**
	 * True from the moment a login or registration request is sent until its callback finishes or
	 * fails. autoLogin reads it and refuses to start another login while it is true; getSMSCode
	 * and exeRegisterNew also reset it to false in their callbacks.
	 */
	private boolean loginIsCalling;
	
	/**
	 * Set by the getSMSTorsazaTid overload that takes pcsid and sent by the six-argument overload
	 * only when the id is 19. It keeps its value between calls.
	 */
	private String pcsid;
    	/**
    	 * Set by the getSMSTorsazaTid overload that takes pmid. It is not cleared afterwards, so
    	 * every later call of the six-argument overload sends the last stored value while it is
    	 * non-null.
    	 */
    	private String pmid;
	
	/**
	 * Starts with an empty NBSLoginInfo, which the login methods fill in once the server answers.
	 */
	public NBSApi() {
		this(new NBSLoginInfo());
	}
	
	/**
	 * Keeps the given login info by reference, so later writes made by the login callbacks are
	 * seen by whoever passed it in.
	 */
	public NBSApi(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}
	
	/**
	 * Replaces the session object; the cached userInfo, categories and rank are not touched.
	 */
	public void setLoginInfo(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}
	
	/**
	 * Returns "" when there is no login info at all and otherwise the stored token, which can
	 * itself be null after loginAgainByCode or a logout. Many URL builders pass this value
	 * straight to URLEncoder.encode.
	 */
	public String getToken() {
		return this.loginInfo == null ? "" : this.loginInfo.token;
	}
	
	/**
	 * The user id is filled from "uid" by getUserInfo and copied from saved info by autoLogin;
	 * there is no null check on loginInfo here.
	 */
	public String getUserID(){
		return this.loginInfo.userID;
	}
	/**
	 * Returns the stored user name, or null when none is stored.
	 */
	public String getUserName(){
		 return this.loginInfo.userName != null ? this.loginInfo.userName : null;
	}
	
	/**
	 * Lets callers see whether a login request started by this object is still waiting for its
	 * answer.
	 */
	public boolean loginIsCalling() {
		return loginIsCalling;
	}
	
	/**
	 * Delegates to the session object; most request methods below use this check and return
	 * without calling the callback when it fails.
	 */
	public boolean isLogin() {
		return this.loginInfo.isLogin();
	}
	
	/**
	 * Device login means the session came from deviceReg or deviceLogin; userReg only runs in this
	 * mode.
	 */
	public boolean isDeviceLogin() {
		return this.loginInfo.isDeviceLogin();
	}
	
	/**
	 * Account login means a user name and password were accepted; user management, payments and
	 * recharge history require it.
	 */
	public boolean isAccountLogin() {
		return this.loginInfo.isAccountLogin();
	}
	
	/**
	 * Value of "bsrv" from the last login response that carried it, or whatever the session object
	 * held before.
	 */
	public String getBookStoreVersion() {
		String storeVersion = this.loginInfo.bookStoreVersion;
		return storeVersion;
	}
	
	/**
	 * Decides whether the cached user info must be fetched again by comparing its modified time
	 * with the one from the last login ("ufut"). Worked cases: null info gives true; empty time on
	 * the info gives true; empty login time gives false; differing times give true; equal times
	 * give false. As a side effect the info's name is overwritten with the session's user name.
	 */
	public boolean isUserInfoNeedToUpdate(NBSUserInfo userInfo){
		if (userInfo == null) {
			return true;
		}
		// Without a StorageService instance no comparison is made and the method falls through to
		// false.
		if (StorageService.instance() != null) {
			userInfo.name = this.loginInfo.userName;
			if (StringUtil.isEmpty(userInfo.userInfoModifiedTime)) {
				return true;
			} else if (StringUtil.isEmpty(this.loginInfo.getUserInfoMotdifiedTime())) {
				return false;
			} else if (!userInfo.userInfoModifiedTime.equals(this.loginInfo.getUserInfoMotdifiedTime())) {
				return true;
			}
		}
		return false;
	}
	public NBSLoginInfo getLoginUserInfo(){
		return loginInfo;
	}
	/**
	 * Only URLs that begin with the main web site prefix count; a null URL gives false.
	 */
	public boolean isNBSDownloadTask(String url) {
		return url != null && url.startsWith(NBSConstant.URL_WEBSITE);
	}
	
	/**
	 * Points the global StorageService.USER_BOOKSHELF_DIR at rootDir/userName and creates that
	 * directory when missing. An empty user name leaves the global path as it was. The login
	 * callbacks call this after every successful login that yields a user name.
	 */
	public void onCreatUserCloudBookShelfDir(String rootDir,String userName)
	{
		if(!StringUtil.isEmpty(userName))
		{
			StorageService.USER_BOOKSHELF_DIR = rootDir + "/"+ userName;
			if (!FileSystem.dirIsExist(StorageService.USER_BOOKSHELF_DIR)) {
				FileSystem.createDir(StorageService.USER_BOOKSHELF_DIR);
			}
		}
	}
	
	/**
	 * Builds the download URL for one volume. It returns null when nobody is logged in, when the
	 * book, its id or the given URL is missing, or when the volume's downloadType is 1 and the
	 * session is only a device login.
	 */
	public String getDownloadUrl(String _url, NBSBookVolume book) {
		if (!this.loginInfo.isLogin()) {
			return null;
		}
		if (book == null || book.id == null || _url == null) {
			return null;
		}
		
		if (book.downloadType == 1 && !isAccountLogin()) {
			return null;
		}

		// The token is part of the URL, so the link only works for the current session.
		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "downloadbook");
		params.put("vid", book.id);
		// Replaces the "ak" value createQueryParams already put with the same text.
		params.put("ak", "tkr_android");
		
		// Copies the completed-payment marker from the given URL; for example "…?pst=completed"
		// yields a URL that also carries pst=completed, while any other URL gets no pst key.
		if (_url.contains("pst=completed")) {
			params.put("pst", "completed");
		}
		
		// URLHelper.createUrl joins the "book/" endpoint and the parameter map into one URL.
		return URLHelper.createUrl(NBSConstant.URL_WEBSITE + "book/", params);
	}

	
	
  /**
   * Registers this device when nobody is logged in; if a session exists it returns at once and the
   * callback is not called. The imei argument is not sent by itself but used as a suffix "_" +
   * imei after the device IMEI, phone number and MAC address; with a device IMEI "X" and argument
   * "42" the server sees "X_42". autoLogin passes its userId here.
   */
  public void deviceReg(Context context, String imei, INBSApiCallback callback) {
		if (this.loginInfo.isLogin()) {
			return;
		}
		String tag = "_" + imei;
		// Set before anything is sent; both the finished and the failed callback clear it again.
		loginIsCalling = true;
		String dir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		// No token is added because there is no session yet; the server answers with a new one.
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		params.put("os", "Android");
		params.put("osv", Build.VERSION.RELEASE);
		params.put("dp", "mob");
		params.put("br", android.os.Build.BRAND);
		params.put("mod", android.os.Build.DEVICE);
		params.put("res", PhoneUtility.getDisplayRes(context));
		params.put("dt", "");
		
		params.put("cid", ChannelID.getChannelID(context));
		params.put("apptype", "5");
		String imei_device = PhoneUtility.getIMEI(context);
		String mob = PhoneUtility.getPhoneNumber(context);
		// IMEI and phone number are only sent when available; the MAC address is sent
		// unconditionally.
		if (imei_device != null) {
			params.put("imei", imei_device + tag);
		}
		if (mob != null && mob.length() > 0) {
			params.put("mob", mob + tag);
		}
		params.put("mac", PhoneUtility.getMacAddress(context) + tag);

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			// Reads the first object of the answer: "tk" and "lw" are required, while "bsrv", "un"
			// and "ufut" are optional.
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						// Device sessions start without account credentials; the user name is
						// filled back in only if the server sends "un".
						NBSApi.this.loginInfo.password = NBSApi.this.loginInfo.userName = null;
						JSONObject obj = objs.getJSONObject(0);
						NBSApi.this.loginInfo.token = obj.getString("tk");

						// getString throws when "lw" is missing; the empty catch below then leaves
						// the new token in memory but skips the mode update and the save.
						String lw = obj.getString("lw");
						
						if (obj.has("bsrv")) {
							NBSApi.this.loginInfo.bookStoreVersion = obj.getString("bsrv");
						}
						
						// An empty "lw" means device mode; otherwise the session is in device mode
						// only when "lw" equals "dl" ignoring case, so "DL" gives true and "ul"
						// gives false.
						if (StringUtil.isEmpty(lw)) {
							NBSApi.this.loginInfo.isDeviceLoginMode = true;
						} else {
							NBSApi.this.loginInfo.isDeviceLoginMode = lw.equalsIgnoreCase("dl");
						}
						if (obj.has("un")) {
							NBSApi.this.loginInfo.userName = obj.getString("un");
							onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
						}
						// The "ufut" value below is applied after this save, so it is in memory
						// but not part of what was just persisted.
						saveLoginInfo();
						if(obj.has("ufut"))
						{
							NBSApi.this.loginInfo.setUserInfoMotdifiedTime(obj.getString("ufut"));
						}
					}
				} catch (Exception e) {
				}
				// Cleared before the caller is told, so a callback that calls autoLogin at once is
				// not turned away as a login in progress.
				loginIsCalling = false;
				// The caller receives the raw JSONArray, not a parsed model.
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError error) {
				loginIsCalling = false;
				super.onFailed(error);
			}
		};
		// Registration and device login both go to the "system" category.
		exe.execute("system", params, connParams, cb);
	}

	/**
	 * Logs in again with a saved device token; like deviceReg it does nothing, not even the
	 * callback, when a session already exists.
	 */
	public void deviceLogin(Context context, String token, INBSApiCallback callback) {
		if (this.loginInfo.isLogin()) {
			return;
		}

		loginIsCalling = true;
		String dir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("op", "login");
		params.put("lw", "dl");
		params.put("tk", token);
		params.put("ak", "tkr_android");
		params.put("dt", "");
		
		params.put("cid", ChannelID.getChannelID(context));

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			@Override
			public void onFinished(Object result) {
				try {
					// The stored credentials are cleared before the answer is checked, so even an
					// empty answer leaves the session without user name and password.
					NBSApi.this.loginInfo.password = NBSApi.this.loginInfo.userName = null;
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						JSONObject obj = objs.getJSONObject(0);
						NBSApi.this.loginInfo.token = obj.getString("tk");
						String lw = obj.getString("lw");
						// Same mode rule as in deviceReg: empty "lw" or "dl" ignoring case means
						// device mode.
						if (StringUtil.isEmpty(lw)) {
							NBSApi.this.loginInfo.isDeviceLoginMode = true;
						} else {
							NBSApi.this.loginInfo.isDeviceLoginMode = lw.equalsIgnoreCase("dl");
						}
						if (obj.has("un")) {
							NBSApi.this.loginInfo.userName = obj.getString("un");
							onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
						}
						if (obj.has("bsrv")) {
							NBSApi.this.loginInfo.bookStoreVersion = obj.getString("bsrv");
						}
						if(obj.has("ufut"))
						{
							NBSApi.this.loginInfo.setUserInfoMotdifiedTime(obj.getString("ufut"));
						}
						// Saved after "ufut" is applied, so the modified time is persisted with
						// the rest.
						saveLoginInfo();
					}
				} catch (Exception e) {
				}

				loginIsCalling = false;
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError error) {
				loginIsCalling = false;
				super.onFailed(error);
			}
		};
		exe.execute("system", params, connParams, cb);
	}

	/**
	 * Installs the given token before registering; a null token makes the whole call do nothing.
	 */
	public void userReg(Context context, String token, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (token != null) {
			this.loginInfo.token = token;
			this.userReg(context, userInfo, callback, feedbackUI);
		}
	}

	/**
	 * Turning a device session into an account is only allowed from device login.
	 */
	public void userReg(Context context, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!this.loginInfo.isDeviceLogin()) {
			return;
		}

		exUserReg(context, userInfo, callback, feedbackUI);
	}
	
	/**
	 * Registering again from an account session goes through the same request as userReg.
	 */
	public void changeUserReg(Context context, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!isAccountLogin()) {
			return;
		}

		exUserReg(context, userInfo, callback, feedbackUI);
	}

	/**
	 * Sends the new user name, password and optional e-mail together with the current token. A
	 * missing name or password returns before loginIsCalling is set, and the callback is not
	 * called.
	 */
	private void exUserReg(Context context, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (userInfo == null || userInfo.name == null || userInfo.password == null) {
			return;
		}
		
		// The cache root is read before the request so the callback uses the same directory even
		// if StorageService changes later.
		final String dir = StorageService.getOnlineCacheDir();
		loginIsCalling = true;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "register");
		params.put("tk", this.loginInfo.token);
		params.put("un", userInfo.name);
		params.put("pw", userInfo.password);
		if (!StringUtil.isEmpty(userInfo.email)) {
			params.put("eml", userInfo.email);
		}
		params.put("dt", "");
		
		params.put("cid", ChannelID.getChannelID(context));

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			@Override
			public void onFinished(Object result) {
				try {
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						JSONObject obj = objs.getJSONObject(0);
						// The credentials come from the submitted user info, not from the answer;
						// only the token is taken from the server.
						NBSApi.this.loginInfo.userName = userInfo.name;
						NBSApi.this.loginInfo.password = userInfo.password;
						NBSApi.this.loginInfo.token = obj.getString("tk");
						// After registration the session counts as an account login.
						NBSApi.this.loginInfo.isDeviceLoginMode = false;
						
						onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
						saveLoginInfo();
					}
				} catch (Exception e) {
				}

				loginIsCalling = false;
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError error) {
				loginIsCalling = false;
				super.onFailed(error);
			}
		};
		// This request goes to the "user" category and shows progress through feedbackUI.
		exe.execute("user", params, connParams, cb, feedbackUI);
	}
	
	/**
	 * Logs in with a saved account token ("lw" is "ul"). Unlike deviceLogin there is no check for
	 * an existing session, and a null token makes the call do nothing. The stored password is
	 * kept, and the user name changes only if the server sends "un".
	 */
	public void userLogin(Context context, String token, INBSApiCallback callback) {
		if (token != null) {
			loginIsCalling = true;
			final String dir = StorageService.getOnlineCacheDir();
			HashMap<String, String> connParams = createConnParams(context);
			HashMap<String, String> params = createQueryParams(false);
			params.put("ak", "tkr_android");
			params.put("op", "login");
			params.put("lw", "ul");
			params.put("tk", token);
			params.put("cid", ChannelID.getChannelID(context));

			NBSApiExecuter exe = new NBSApiExecuter(context);
			NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

				@Override
				public void onFinished(Object result) {
					try {
						JSONArray objs = (JSONArray) result;
						if (objs.length() > 0) {
							JSONObject obj = objs.getJSONObject(0);
							// The server may hand back a new token, which replaces the one that
							// was sent.
							NBSApi.this.loginInfo.token = obj.getString("tk");
							NBSApi.this.loginInfo.isDeviceLoginMode = false;
							if(obj.has("un"))
							{
								NBSApi.this.loginInfo.userName = obj.getString("un");
								onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
							}
							if (obj.has("bsrv")) {
								NBSApi.this.loginInfo.bookStoreVersion = obj.getString("bsrv");
							}
							if(obj.has("ufut"))
							{
								NBSApi.this.loginInfo.setUserInfoMotdifiedTime(obj.getString("ufut"));
							}
							// Persisted after version and modified time are applied.
							saveLoginInfo();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					loginIsCalling = false;
					super.onFinished(result);
				}

				@Override
				public void onFailed(NBSError error) {
					loginIsCalling = false;
					super.onFailed(error);
				}
			};
			exe.execute("system", params, connParams, cb);
		}
	}

	/**
	 * Plain account login with user name and password; no session check is made.
	 */
	public void userLogin(Context context, String username, String password, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		exUserLogin(context, username, password, callback, feedbackUI);
	}
	
	/**
	 * Switching accounts requires an account session and both credentials; otherwise nothing
	 * happens.
	 */
	public void changeUserLogin(Context context, String username, String password, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!isAccountLogin() || username == null || password == null) {
			return;
		}
		exUserLogin(context, username, password, callback, feedbackUI);
	}
	
	/**
	 * Sends the credentials together with the current token, which may be null. On success the
	 * given credentials, not any name from the server, are stored with the new token.
	 */
	private void exUserLogin(Context context, String username, String password, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		loginIsCalling = true;
		final String dir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		params.put("lw", "ul");
		params.put("un", username);
		params.put("pw", password);
		params.put("tk", this.loginInfo.token);
		params.put("dt", "");
		
		params.put("cid", ChannelID.getChannelID(context));

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			@Override
			public void onFinished(Object result) {
				try {
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						JSONObject obj = objs.getJSONObject(0);
						NBSApi.this.loginInfo.userName = username;
						NBSApi.this.loginInfo.password = password;
						NBSApi.this.loginInfo.token = obj.getString("tk");
						// Account login clears device mode.
						NBSApi.this.loginInfo.isDeviceLoginMode = false;
						onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
						saveLoginInfo();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				loginIsCalling = false;
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError error) {
				loginIsCalling = false;
				super.onFailed(error);
			}
		};
		exe.execute("system", params, connParams, cb, feedbackUI);
	}

	/**
	 * Account login for a device with no session: it sends the credentials with device details and
	 * no token. Unlike deviceReg the IMEI, phone and MAC carry no suffix. autoLogin uses it when a
	 * saved token is rejected.
	 */
	public void userLoginWithoutToken(Context context, String username, String password, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (this.loginInfo.isLogin()) {
			return;
		}
		final String dir = StorageService.getOnlineCacheDir();
		loginIsCalling = true;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		String imei_device = PhoneUtility.getIMEI(context);
		
		params.put("ak", "tkr_android");
		params.put("op", "login");
		if (imei_device != null) {
			params.put("imei", imei_device);
		}
		params.put("os", "Android");
		params.put("osv", Build.VERSION.RELEASE);
		params.put("dp", "mob");
		params.put("br", android.os.Build.BRAND);
		params.put("mod", android.os.Build.DEVICE);
		params.put("res", PhoneUtility.getDisplayRes(context));
		
		params.put("mac", PhoneUtility.getMacAddress(context));
		params.put("un", username);
		params.put("pw", password);
		params.put("lw", "ul");

		String mob = PhoneUtility.getPhoneNumber(context);
		if (mob != null && mob.length() > 0) {
			params.put("mob", mob);
		}
		params.put("cid", ChannelID.getChannelID(context));

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			@Override
			public void onFinished(Object result) {
				try {
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						JSONObject obj = objs.getJSONObject(0);
						NBSApi.this.loginInfo.userName = username;
						NBSApi.this.loginInfo.password = password;
						NBSApi.this.loginInfo.token = obj.getString("tk");
						NBSApi.this.loginInfo.isDeviceLoginMode = false;

						// Version and modified time are optional and applied only when present.
						if (obj.has("bsrv")) {
							NBSApi.this.loginInfo.bookStoreVersion = obj.getString("bsrv");
						}
						if(obj.has("ufut"))
						{
							NBSApi.this.loginInfo.setUserInfoMotdifiedTime(obj.getString("ufut"));
						}
						onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
						// Saved after every optional field is applied.
						saveLoginInfo();
					}
				} catch (Exception e) {
				}

				loginIsCalling = false;
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError error) {
				loginIsCalling = false;
				super.onFailed(error);
			}
		};
		exe.execute("system", params, connParams, cb);
	}

	/**
	 * Ends an account session. Without an account login the callback gets onFailed with the error
	 * built from code 0 at once and no request is sent.
	 */
	public void userLogout(Context context, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!this.loginInfo.isAccountLogin()) {
			if (callback != null) {
				callback.onFailed(NBSError.fromErrCode(0));
			}
			return;
		}

		HashMap<String, String> connParams = createConnParams(context);
		// The token goes with the request so the server knows which session to end.
		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "userloginout");
		params.put("ak", "tkr_android");

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			@Override
			public void onFinished(Object result) {
				try {
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						JSONObject obj = objs.getJSONObject(0);
						// The server answers with a new token; the client keeps it and switches to
						// device mode instead of dropping the session.
						if (obj.length() > 0) {
							NBSApi.this.loginInfo.token = obj.getString("tk");
							NBSApi.this.loginInfo.isDeviceLoginMode = true;
							saveLoginInfo();
						}
					}
					// The caller receives the session object, not the raw answer; if parsing
					// throws, the raw answer is passed on instead.
					super.onFinished(NBSApi.this.loginInfo);
				} catch (Exception e) {
					e.printStackTrace();
					super.onFinished(result);
				}
			}
		};
		exe.execute("user", params, connParams, cb, feedbackUI);
	}

	/**
	 * Ends any session, device or account. Without a session the callback gets the code 0 error at
	 * once.
	 */
	public void logout(Context context, INBSApiCallback callback) {
		if (!this.loginInfo.isLogin()) {
			if (callback != null) {
				callback.onFailed(NBSError.fromErrCode(0));
			}
			return;
		}

		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "loginout");
		params.put("ak", "tkr_android");

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				// The answer is not inspected; any finished response clears the session through
				// loginInfo.logout(). Nothing is saved here.
				NBSApi.this.loginInfo.logout();
				super.onFinished(result);
			}
		};
		exe.execute("system", params, connParams, cb);
	}

	// ---- members formerly in NBSApi.2.java ----
	/*
	 * Client for the NBS server calls. Every request runs through NBSApiExecuter, and the result comes
	 * back through an NBSApiCallbackProxy that wraps the caller's callback. Most calls do nothing at
	 * all, not even invoke the callback, when the login check fails or an argument is empty.
	 */
    //user manager start

    public void getDefUserName(final Context ctx, final INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Asks the server for a default user name. The callback receives the "un" string, or the
        // code 0 error when the answer is empty or the key is missing.
        if (!loginInfo.isLogin())
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("op", "getdefaultusername");
        queryParams.put("ak", "tkr_android");

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray ary = (JSONArray) result;
                    if (ary.length() > 0) {
                        JSONObject r = ary.getJSONObject(0);
                        if (r.length() > 0) {
                            String name;
                            name = r.getString("un");
                            super.onFinished(name);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onFailed(NBSError.fromErrCode(0));
            }

            // Server failures are not passed to the caller; only loginAgainByCode runs, which
            // clears the token on code -1.
            @Override
            public void onFailed(NBSError err) {
                if (!ValueUtil.isEmpty(err)) {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };

        exe.execute("user", queryParams, connParams, proxy, uiFeedback);
    }

    /**
     * Fetches the account's profile; it does nothing without an account login.
     */
    public void getUserInfo(final Context ctx, final INBSApiCallback callback, IFeedbackUI uifeedback) {
        if (!loginInfo.isAccountLogin())
            return;

        final String dir = StorageService.getOnlineCacheDir();
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "getuserinfo");

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    // An empty NBSUserInfo is prepared first, so an answer without "un" still
                    // reaches the caller as a blank object.
                    NBSUserInfo user = new NBSUserInfo();
                    JSONArray ary = (JSONArray) result;
                    if (ary.length() > 0) {
                        JSONObject r = ary.getJSONObject(0);
                        if (r != null) {
                            if (r.has("un")) {
                                user.name = r.getString("un");
                                // These keys are read with getString or getInt and are therefore
                                // required; a missing one throws, the catch below reports the code
                                // 0 error, and none of the session updates further down happen.
                                user.avatar = r.getString("ic");
                                user.vip = r.getString("ulv");
                                user.isSign = r.getInt("issn");
                                user.userInfoModifiedTime = r.getString("ufut");
                                user.nickName = r.getString("on");
                                user.email = r.getString("eml");
                                user.sex = r.getString("sex");
                                // The keys from here on are optional and keep the NBSUserInfo
                                // defaults when absent.
                                if (r.has("mob"))
                                    user.mobile = r.getString("mob");
                                if (r.has("bindmob"))
                                    user.bindmod = r.getInt("bindmob");
                                if (r.has("uva"))
                                    user.unValue = r.getString("uva");
                                if (r.has("ulvr"))
                                    user.vipday = r.getInt("ulvr");
                                if (r.has("ctm")) {
                                    user.userRegesterTime = r.getString("ctm");
                                    // The registration time is copied to the session as well as to
                                    // the returned info.
                                    loginInfo.userRegestTime = user.userRegesterTime;
                                }
                                if (r.has("mob")) {
                                    // The phone number is also persisted through StorageService,
                                    // apart from the session object.
                                    StorageService.writeUserPhone(ctx, r.getString("mob"));
                                }
                                if (r.has("ulve")) {
                                    user.memberUnuselessTime = r.getString("ulve");
                                }
                                if (r.has("uid"))
                                    loginInfo.userID = r.getString("uid");
                                // The raw JSON of the profile is kept on the info object.
                                user.jsonData = r.toString();
                                loginInfo.userName = user.name;
                                // Storing the modified time lets isUserInfoNeedToUpdate compare
                                // later profiles against this one.
                                loginInfo.setUserInfoMotdifiedTime(user.userInfoModifiedTime);
                                onCreatUserCloudBookShelfDir(dir, loginInfo.userName);
                                saveLoginInfo();
                                // Keeps the fetched info as the cached userInfo, which the
                                // update calls below refresh; nothing else assigns it.
                                userInfo = user;
                            }
                        }
                    }
                    super.onFinished(user);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            @Override
            public void onFailed(NBSError err) {
                // Failures are not forwarded to the caller; only the token check in
                // loginAgainByCode runs.
                if (!ValueUtil.isEmpty(err)) {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };

        exe.execute("user", queryParams, connParams, proxy, uifeedback);
    }

    /**
     * Sends profile changes; fields that are null or empty are left out of the request. A null
     * newInfo or a missing account login returns without a callback.
     */
    public void updateUserInfo(final Context ctx, final NBSUserInfo newInfo, final INBSApiCallback callback) {
        if (!loginInfo.isAccountLogin() || newInfo == null)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "updateuserinfo");
        if (newInfo.email != null && newInfo.email.length() > 0) {
            queryParams.put("eml", newInfo.email);
        }

        if (!StringUtil.isEmpty(newInfo.nickName)) {
            queryParams.put("on", newInfo.nickName);
        }

        if (!StringUtil.isEmpty(newInfo.avatar)) {
            queryParams.put("ic", newInfo.avatar);
        }

        if (!StringUtil.isEmpty(newInfo.sex)) {
            queryParams.put("sex", newInfo.sex);
        }
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    // The caller is told before the cache is patched, so code inside that callback
                    // reading the cached userInfo still sees the old values.
                    super.onFinished(result);
                    // The cached userInfo takes all three fields, including empty or null ones
                    // that were not sent. Sex is never copied.
                    // Guarded like the name and password updates, as the cache may be unset.
                    if (userInfo != null) {
                        userInfo.email = newInfo.email;
                        userInfo.nickName = newInfo.nickName;
                        userInfo.avatar = newInfo.avatar;
                    }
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

        exe.execute("user", queryParams, connParams, proxy);

    }

    /**
     * Renames the account: the current name, the new name and the stored password are sent. An
     * empty new name or no account login returns silently.
     */
    public void changeUserName(final Context ctx, final String newName, final INBSApiCallback callback) {
        if (!loginInfo.isAccountLogin() || newName == null || newName.length() <= 0)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "changeusername");
        queryParams.put("un", loginInfo.userName);
        queryParams.put("nun", newName);
        queryParams.put("pw", loginInfo.password);

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    // The caller receives the new name, then the cache and the session are
                    // updated. saveLoginInfo is not called, so the new name is in memory until a
                    // later save.
                    super.onFinished(newName);
                    if (userInfo != null)
                        userInfo.name = newName;
                    loginInfo.userName = newName;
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

        exe.execute("user", queryParams, connParams, proxy);
    }

    /**
     * Changes the password when StringUtil.greaterThan(newPassword, 5) holds. The query is built
     * without the automatic token and the token is then put in explicitly.
     */
    public void changePassword(final Context ctx, final String curPassword, final String newPassword, final INBSApiCallback callback, IFeedbackUI uiFeedback) {
        if (!loginInfo.isAccountLogin() || !StringUtil.greaterThan(newPassword, 5))
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(false);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "changepassword");
        queryParams.put("tk", loginInfo.token);
        queryParams.put("un", loginInfo.userName);
        queryParams.put("opw", curPassword);
        queryParams.put("npw", newPassword);

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // The caller receives the string "1" instead of the server's answer.
                super.onFinished("1");
                if (userInfo != null)
                    userInfo.password = newPassword;
                loginInfo.password = newPassword;
                // Persisting the new password lets autoLogin's credential fallback use it later.
                saveLoginInfo();
            }

            @Override
            public void onFailed(NBSError err) {
                // Errors reach the caller only when non-empty; there is no token check here.
                if (!ValueUtil.isEmpty(err)) {
                    super.onFailed(err);
                }
            }
        };

        exe.execute("user", queryParams, connParams, proxy, uiFeedback);
    }

    /**
     * Reads cash and coupon balances; the "ak" key comes from createQueryParams.
     */
    public void getUserAccountInfo(final Context ctx, final INBSApiCallback callback, IFeedbackUI uifeedback) {
        if (!loginInfo.isAccountLogin())
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("op", "getuseraccountinfo");

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    NBSUserInfo user = new NBSUserInfo();
                    JSONArray ary = (JSONArray) result;
                    if (ary.length() > 0) {
                        JSONObject r = ary.getJSONObject(0);
                        if (r != null) {
                            // Both balances are optional and stay at the NBSUserInfo defaults when
                            // missing.
                            if (r.has("ramt"))
                                user.cashBalance = r.getInt("ramt");
                            if (r.has("rpot"))
                                user.couponBalance = r.getInt("rpot");
                        }
                    }
                    super.onFinished(user);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            // Failures are dropped entirely: neither the caller nor loginAgainByCode hears of
            // them.
            @Override
            public void onFailed(NBSError error) {

            }
        };

        exe.execute("user", queryParams, connParams, proxy, uifeedback);
    }

    //user manager end


    //book manager start

    public void getBookCategories(final Context ctx, final INBSApiCallback callback) {
        // Returns the book type list, first page with 20 entries. A non-empty cached list is
        // handed back at once without a request.
        if (!loginInfo.isLogin())
            return;

        if (categories == null || categories.isEmpty()) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);

            queryParams.put("ak", "tkr_android");
            queryParams.put("op", "getbooktypelist");
            queryParams.put("pi", "1");
            queryParams.put("ps", "20");

            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        NBSCategoryInfo cat;
                        int cnt;
                        // A fresh set is started for every answer, so an earlier list is replaced,
                        // not merged.
                        categories = new NBSCategoryInfoSet();
                        JSONArray ary = (JSONArray) result;
                        for (int i = 0; i < ary.length(); ++i) {
                            JSONObject r = ary.getJSONObject(i);
                            // Empty objects in the answer are skipped rather than turned into
                            // entries.
                            if (r.length() <= 0)
                                continue;
                            // "bc" defaults to 0 when missing or empty; a non-numeric value throws
                            // NumberFormatException, which the catch below turns into a null cache
                            // and the code 0 error.
                            cnt = getInteger(r, "bc", 0);

                            cat = new NBSCategoryInfo(r.getString("cn"), r.getString("fbn"), r.getString("cv"), r.getString("ic"), cnt);
                            categories.add(cat);
                        }
                        // An empty list is not cached, so the next call tries the server again.
                        if (categories.isEmpty()) {
                            categories = null;
                            super.onFailed(NBSError.fromErrCode(0));
                        } else {
                            super.onFinished(categories);
                        }
                    } catch (Exception e) {
                        categories = null;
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

            exe.execute("category", queryParams, connParams, proxy);
        } else {
            // The cached path calls the caller's callback directly, without the proxy; a null
            // callback is allowed here.
            if (callback != null)
                callback.onFinished(categories);
        }
    }

    /**
     * Returns the ranking list with the same caching rules as getBookCategories.
     */
    public void getBookRank(final Context ctx, final INBSApiCallback callback) {
        if (!loginInfo.isLogin())
            return;

        if (rank == null || rank.isEmpty()) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);

            queryParams.put("ak", "tkr_android");
            queryParams.put("op", "getbtoplist");
            queryParams.put("pi", "1");
            queryParams.put("ps", "20");

            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        NBSCategoryInfo cat;
                        int cnt;
                        rank = new NBSCategoryInfoSet();
                        JSONArray ary = (JSONArray) result;
                        for (int i = 0; i < ary.length(); ++i) {
                            JSONObject r = ary.getJSONObject(i);
                            if (r.length() <= 0)
                                continue;
                            cnt = getInteger(r, "bc", 0);

                            // The second field is built from the count; for "bc" equal to "12" it
                            // becomes "12本书籍".
                            cat = new NBSCategoryInfo(r.getString("cn"), cnt + "本书籍", r.getString("cv"), r.getString("ic"), cnt);
                            rank.add(cat);
                        }
                        // As with categories, an empty result clears the cache and reports the
                        // code 0 error.
                        if (rank.isEmpty()) {
                            rank = null;
                            super.onFailed(NBSError.fromErrCode(0));
                        } else {
                            super.onFinished(rank);
                        }
                    } catch (Exception e) {
                        rank = null;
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

            exe.execute("category", queryParams, connParams, proxy);
        } else {
            if (callback != null)
                callback.onFinished(rank);
        }
    }

    /**
     * Loads one page, six entries, of special subjects; a page number below 1 returns silently.
     */
    public void getBookSpecSub(final Context ctx, int pageNo, final INBSApiCallback callback) {
        if (!loginInfo.isLogin())
            return;

        if (pageNo < 1)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "getbcrmlist");
        queryParams.put("pi", Integer.toString(pageNo));
        queryParams.put("ps", "6");

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // A set is passed on even when empty, since failures per item do not stop the
                // loop.
                NBSRecommendInfoSet recs = new NBSRecommendInfoSet();
                NBSRecommendInfo info;
                JSONArray ary = (JSONArray) result;
                for (int i = 0; i < ary.length(); ++i) {
                    // Each entry is parsed in its own try, so a record missing a key is skipped
                    // and the rest of the page survives.
                    try {
                        JSONObject r = ary.getJSONObject(i);
                        if (r.length() <= 0)
                            continue;
                        // "oid" and "sg" are parsed as floats and cut to int; "3.7" gives 3, a
                        // missing "oid" gives 1 and a missing "sg" gives 0.
                        info = new NBSRecommendInfo(
                                r.getString("cv"),
                                r.getString("cn"),
                                r.getString("sm"),
                                r.getString("ptm"),
                                r.getString("src"),
                                r.getString("ic"),
                                (int) getFloat(r, "oid", (float) 1),
                                (int) getFloat(r, "sg", (float) 0)
                        );
                        recs.add(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onFinished(recs);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        exe.execute("category", queryParams, connParams, proxy);
    }

    /**
     * Loads one special subject by its code; an empty code returns silently.
     */
    public void getBookSpecSub(final Context ctx, final String specSub, final INBSApiCallback callback) {
        if (!loginInfo.isLogin())
            return;

        if (specSub == null || specSub.length() < 1)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "getcategoryrecord");
        queryParams.put("cv", specSub);

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                NBSRecommendInfo info;
                JSONArray ary = (JSONArray) result;
                if (ary.length() > 0) {
                    try {
                        JSONObject r = ary.getJSONObject(0);
                        if (r.length() > 0) {
                            // The requested code is used as the entry's code instead of reading
                            // "cv" from the answer.
                            info = new NBSRecommendInfo(specSub, r.getString("cn"), r.getString("sm"), r.getString("ptm"), r.getString("src"), r.getString("ic"), (int) getFloat(r, "oid", (float) 1), (int) getFloat(r, "sg", (float) 0));
                            super.onFinished(info);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the answer is empty, the object is empty or a key is missing; the
                // caller gets the code 0 error.
                super.onFailed(NBSError.fromErrCode(0));
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        exe.execute("category", queryParams, connParams, proxy);
    }

    //book manager end

    public void getAdBanner(final Context ctx, final String bannerId, final INBSApiCallback callback) {
        // Loads the ads of a banner; no login check is made, only the banner id must be non-empty.
        if (bannerId == null || bannerId.length() == 0)
            return;
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "getcustomcontent");
        queryParams.put("psid", bannerId);

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                NBSAdInfo info;
                NBSAdInfoSet ads = new NBSAdInfoSet();
                JSONArray ary = (JSONArray) result;
                for (int i = 0; i < ary.length(); ++i) {
                    try {
                        JSONObject r = ary.getJSONObject(i);
                        if (r.length() <= 0)
                            continue;
                        // Nine keys are required, with "id" read as a long; an ad missing one is
                        // dropped and the others are kept.
                        info = new NBSAdInfo(
                                r.getString("ctx"),
                                r.getString("pt"),
                                r.getString("ccu"),
                                r.getString("ce"),
                                r.getString("cn"),
                                r.getLong("id"),
                                r.getString("sdtm"),
                                r.getString("edtm"),
                                r.getString("uptm")
                        );
                        ads.add(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onFinished(ads);
            }

            @Override
            public void onFailed(NBSError err) {
                if (!ValueUtil.isEmpty(err)) {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };

        exe.execute("category", queryParams, connParams, proxy);

    }

	// ---- members formerly in NBSApi.3.java ----
	public void searchBook(final Context ctx, String key, int index, final INBSApiCallback callback) {
		// Searches books by keyword, six per page. It does nothing without a session, with an
		// empty keyword or with a page below 1.
		if (!this.loginInfo.isLogin() || (key == null) || (key.length() < 1) || (index < 1)) {
			return;
		}
		HashMap<String, String> connparams = this.createConnParams(ctx);
		HashMap<String, String> reqparam = this.createQueryParams(true);
		reqparam.put("ak", "tkr_android");
		reqparam.put("op", "searchbooklist");
		reqparam.put("pi", Integer.toString(index));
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
						// Unlike the special subject list, a missing key in one book makes the
						// whole page fail with the code 0 error.
						JSONObject jo = array.getJSONObject(i);
						if ((jo != null) && (jo.length() > 0)) {
							NBSBookInfo info = new NBSBookInfo(jo.getString("bn"),
									jo.getString("au"), jo.getString("bt"), 0, null,
									null, 0, jo.getString("fm"), jo.getString("bdu"));
							// The book id comes from "bid" and is set after construction.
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

	/**
	 * Loads recommended search keywords, ten per page.
	 */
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
					if (array.length() > 0) {
						// The keywords keep the server's order; one object without "kw" throws and
						// the caller gets the code 0 error instead of a partial list.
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

				// An empty answer also ends here with the code 0 error.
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

	/**
	 * Same as getHotWordList but for the user's own search keywords.
	 */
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

	/**
	 * Clears the user's search history; the caller's callback is passed unwrapped and receives the
	 * raw answer.
	 */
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

	/**
	 * Lists the books of a category, six per page, with the same parsing as searchBook.
	 */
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
							// The purchase flag is 1 when "isc" is 1 or missing and 0 otherwise;
							// "0" gives 0 and an absent key gives 1.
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

	/**
	 * Queues a download of one volume in DownloadService and shows a toast telling whether the
	 * task was added or was already there. The URL is built like getDownloadUrl but without the
	 * pst marker or the downloadType check. The method returns false on every path, success
	 * included.
	 */
	public boolean downloadBookVol(Context ctx, NBSBookInfo info, NBSBookVolume vol) {
		if (!this.loginInfo.isLogin() || (info == null) || (info.id == null) || (vol == null) || (vol.id == null)) {
			return false;
		}
		try {
			HashMap<String, String> reqparam = this.createQueryParams(true);
			reqparam.put("op", "downloadbook");
			reqparam.put("vid", vol.id);
			reqparam.put("ak", "tkr_android");

			String downloadUrl = URLHelper.createUrl(NBSConstant.URL_WEBSITE + "book/", reqparam);

			new NBSApiExecuter(ApplicationInfo.appContext, true);
			// The file goes into the bookshelf directory under a name cleaned by
			// formatFileNameStr.
			String path = makeSaveFilePath(ctx, vol.name, vol.extName);
			DownloadTask task = new DownloadTask(downloadUrl, path, vol.name);
			DownloadService downMgr = DownloadService.instance();
			// The volume remembers its book and rides along as the task's tag, so whatever handles
			// the finished task can find both.
			vol.owner = info;
			task.tag = vol;
			// The same headers as API requests are attached to the download.
			task.connParams = this.createConnParams(ctx);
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

	/**
	 * Asks for the payment details of a paid volume; free volumes (downloadType 0) and missing ids
	 * return false at once. The return value is false on every path; results arrive through the
	 * callback.
	 */
	public boolean getVipVolInfo(final Context ctx, final NBSBookInfo info, final NBSBookVolume vol, final INBSApiCallback callback) {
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
							// A JSON answer becomes an NBSBookPaymentInfo tied to the book and
							// volume; a null from fromJSON, an empty answer or an exception gives
							// the code 0 error.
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

	/**
	 * Confirms the purchase of a volume with the chosen payment mode. info.book must not be null,
	 * because its id is read in the check. It returns false on every path.
	 */
	public boolean payment(final Context ctx, final NBSBookPaymentInfo info, String mode, final INBSApiCallback callback) {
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
			reqparam.put("pst", "confirmed");
			reqparam.put("ak", "tkr_android");

			NBSApiExecuter apiExecuter = new NBSApiExecuter(ctx);
			NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
				@Override
				public void onFinished(Object result) {
					try {
						JSONArray array = (JSONArray) result;
						if (array.length() > 0) {
							// Any non-empty answer counts as success, and the caller gets back the
							// same payment info it passed in.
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

	/**
	 * Builds the path for a downloaded volume. The bookshelf directory is created with mkdir, one
	 * level only, when missing. The extension defaults to ".txt" and is lower-cased, so "My Book:
	 * 1" with "EPUB" gives "MyBook1.epub".
	 */
	private String makeSaveFilePath(Context ctx, String bookName, String extname) {
		StorageService.instance(); // force StorageService create
		String dir = StorageService.getBookShelfDir();
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdir();
		}

		String ext = ((extname == null) || (extname.length() == 0)) ? ".txt" : ("." + extname.toLowerCase());
		return dir + "/" + formatFileNameStr(bookName) + ext;
	}

	// line feed, tab, space bar, ', ., \, /, :, *, ?, ", <, >, |
	private final String formatFileNameStr(String name) {
		// Removes the listed characters, so "a.b/c?d" becomes "abcd", then cuts the name to 255
		// characters; the extension is added after the cut. The name must not be null.
		name = name.replaceAll("('|\\.|\\\\|/|:|\\*|\\?|\"|<|>|\\||\\s)", "");
		if (name.length() > 255) {
			name = name.substring(0, 255);
		}
		return name;
	}

	/**
	 * Loads six comments per page for a book; each comment is parsed on its own, so a bad record
	 * is skipped.
	 */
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
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jo = array.getJSONObject(i);
						if ((jo != null) && (jo.length() > 0)) {
							// The score "sc" defaults to 0 when missing or empty.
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

	/**
	 * Submits a comment with a score held in 0 to 5: 7.5 is sent as "5.0" and -1 as "0.0". info
	 * must not be null; the raw callback is used.
	 */
	public void sumbitBookComment(Context ctx, NBSBookInfo info, float level, String comment, INBSApiCallback callback) {
		if (!this.loginInfo.isLogin() || (comment == null)) {
			return;
		}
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

	/**
	 * Loads the user's collected books, six per page, parsed like getBookList.
	 */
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

	/**
	 * Adds a book to the collection; the raw callback receives the answer.
	 */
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

	/**
	 * Removes one book from the collection.
	 */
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

	/**
	 * Removes every book from the collection with one request.
	 */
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

	/**
	 * Formats the device's current local time in 24-hour form, always 19 characters.
	 */
	public String getCurDateString() {
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // HH
																		// 24
		return formatter.format(new Date());
	}

	/**
	 * Reads the value as a string: a missing key or an empty string gives the default, "2.5" gives
	 * 2.5. A non-numeric value throws NumberFormatException, which is not caught here and reaches
	 * the caller's try.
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
	 * Same rules as getFloat for integers; a value such as "3.0" throws NumberFormatException to
	 * the caller.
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
	 * Every request starts from these keys; callers override them with put. The token is added
	 * only when asked for and present, so after loginAgainByCode clears it requests go out without
	 * "tk".
	 */
	private HashMap<String, String> createQueryParams(boolean includeAccessToken) {
		HashMap<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("vw", "nml");
		queryParams.put("vsn", ApplicationInfo.version);
		queryParams.put("ak", "tkr_android");
		if (includeAccessToken) {
			if (this.loginInfo.token != null) {
				queryParams.put("tk", this.loginInfo.token);
			}
		}
		return queryParams;
	}

	// ---- members formerly in NBSApi.4.java ----
    private HashMap<String, String> createConnParams(Context ctx) {
        // Headers for every request. Cache-Control asks for answers at most 60 seconds old, and on
        // Wi-Fi the connection is closed after each request.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("User-Agent", "com.torsaza.framework");
        params.put("Cache-Control", "max-age=60");
        if (AndroidHardware.networkIsWifi(ctx)) {
            params.put("Connection", "Close");
        }
        return params;
    }

    /**
     * 保存当前登录信息
     *
     * @return 是否保存成功
     */
    private boolean saveLoginInfo() {
        // Persists the session under AppManager's sdkUserId. It returns false when there is no
        // session or no StorageService; the login callbacks ignore the result.
        boolean saveNBSLoginInfo;
        if (loginInfo != null && StorageService.instance() != null) {
            String sdkUserId = AppManager.getInstance().sdkUserId;
            saveNBSLoginInfo = StorageService.instance().saveNBSLoginInfo(loginInfo, sdkUserId);
        } else {
            saveNBSLoginInfo = false;
        }
        return saveNBSLoginInfo;
    }

    /**
     * 根据已保存的登录信息自动登录,没有可用信息时注册设备
     *
     * @param ctx
     * @param userId
     * @param callback
     * @return 是否发起了请求
     */
    public boolean autoLogin(Context ctx, String userId, INBSApiCallback callback) {
        // Picks how to log in from saved state and reports whether a request was started. It
        // returns false while a login is in flight, when already logged in or when StorageService
        // is missing. Otherwise it reuses a saved token or credentials, or falls back to
        // registering the device.
        boolean started;
        if (loginIsCalling()) {
            started = false;
        } else if (!loginInfo.isLogin()) {
            if (StorageService.instance() == null) {
                started = false;
            } else {
                NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();
                // Stays empty when no saved info or no sdkUserId exists.
                String[] splitIds = new String[0];
                if (info != null && info.sdkUserId != null) {
                    splitIds = info.sdkUserId.split("_");
                }
                // 保存的信息须属于同一用户
                // A login saved without a host user id (every device login) passes too, so its
                // saved token is used again.
                if (info != null && (info.isLogin() || !info.isDeviceLoginMode)
                        && (splitIds.length <= 1 || splitIds[1].equalsIgnoreCase(userId))) {
                    // Only the credentials and user id are copied; the token is set again by
                    // whichever login call runs below.
                    loginInfo.userName = info.userName;
                    loginInfo.password = info.password;
                    loginInfo.userID = info.userID;
                    if (!StringUtil.isEmpty(info.userName)) {
                        String dir = StorageService.getOnlineCacheDir();
                        onCreatUserCloudBookShelfDir(dir, loginInfo.userName);
                    }
                    // An account session tries the saved token first, then the saved credentials,
                    // then device registration.
                    if (!info.isDeviceLoginMode) {
                        INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
                            @Override
                            public void onFailed(NBSError err) {
                                if (err.errCode == -1) {
                                    Log.e("onFailed", "\u4ee4\u724c\u5931\u6548,\u6e05\u9664\u4ee4\u724c");
                                    // Retrying is only possible with a saved name and password;
                                    // the saved token is cleared before the credential login.
                                    if (!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password)) {
                                        info.token = null;
                                        // The info is saved under userId, while saveLoginInfo uses
                                        // AppManager's sdkUserId.
                                        StorageService.instance().saveNBSLoginInfo(info, userId);
                                        // The caller's original callback is passed, not this
                                        // proxy, so a second -1 is not retried again.
                                        userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
                                    } else {
                                        info.logout();
                                        // Without credentials the saved session is thrown away and
                                        // a new device registration starts.
                                        StorageService.instance().deleteNBSLoginInfo();
                                        deviceReg(ctx, userId, callback);
                                    }
                                } else {
                                    super.onFailed(err);
                                }
                            }
                        };
                        if (info.isLogin()) {
                            userLogin(ctx, info.token, proxy);
                        } else if (!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password)) {
                            // No token but stored credentials: log in with them directly, with no
                            // retry proxy.
                            userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
                        } else {
                            deviceReg(ctx, userId, callback);
                        }
                        started = true;
                    } else {
                        INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
                            @Override
                            public void onFailed(NBSError err) {
                                // A rejected device token only deletes the saved info; there is no
                                // new registration and the caller is not told.
                                if (err.errCode == -1) {
                                    StorageService.instance().deleteNBSLoginInfo();
                                } else {
                                    super.onFailed(err);
                                }
                            }
                        };
                        // The session check inside deviceLogin passes, since this branch is only
                        // reached while not logged in.
                        deviceLogin(ctx, info.token, proxy);
                        started = true;
                    }
                } else {
                    // Nothing usable was saved, or it belongs to another user, so the device is
                    // registered from scratch.
                    deviceReg(ctx, userId, callback);
                    started = true;
                }
            }
        } else {
            started = false;
        }
        return started;
    }

    /**
     * 获取充值方式
     *
     * @param ctx
     * @param callback
     */
    public void getPaymentConfig(Context ctx, INBSApiCallback callback) {
        // Loads the recharge options for an account session; parsing is left to
        // NBSPaymentConfigSet.fromJSON and failures go to the base proxy.
        if (loginInfo.isAccountLogin()) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getpayconfig");
            queryParams.put("ak", "tkr_android");
            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    NBSPaymentConfigSet pc = NBSPaymentConfigSet.fromJSON((JSONArray) result);
                    super.onFinished(pc);
                }

            };
            exe.execute("trade", queryParams, connParams, proxy);
        }
    }

    /**
     * 提交充值订单请求
     *
     * @param ctx
     * @param recharge
     * @param callback
     */
    public void submitRecharge(Context ctx, NBSRecharge recharge, INBSApiCallback callback) {
        // Submits a recharge order only with a positive amount, a positive price and a payment
        // channel. Amount 100 and price 1.0 are sent as "100" and "1.0".
        if (loginInfo.isAccountLogin() && recharge != null && recharge.amount > 0 && !(recharge.yuan <= 0) && !StringUtil.isEmpty(recharge.corp)) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "submittrade");
            queryParams.put("amt", Integer.toString(recharge.amount));
            queryParams.put("my", Double.toString(recharge.yuan));
            queryParams.put("pwy", recharge.corp);
            queryParams.put("ak", "tkr_android");
            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        // The id is reset first so a previous order id is not reported for a
                        // failed parse.
                        recharge.rechargeId = null;
                        JSONArray ary = (JSONArray) result;
                        if (ary.length() > 0) {
                            JSONObject r = ary.getJSONObject(0);
                            recharge.rechargeId = r.getString("tid");
                        }
                    } catch (Exception ex) {
                    }
                    // The caller receives the same recharge object, with rechargeId from "tid" or
                    // null.
                    super.onFinished(recharge);
                }

            };
            exe.execute("trade", queryParams, connParams, proxy);
        }
    }

    /**
     * 获取充值历史记录,可根据页数进行分页查询
     *
     * @param ctx
     * @param pageNo
     * @param pageSize
     * @param callback
     */
    public void getRechargeHistory(Context ctx, int pageNo, int pageSize, INBSApiCallback callback) {
        // Loads a page of recharge history; page number and size are sent unchecked.
        if (loginInfo.isAccountLogin()) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getuseramountaddtrade");
            queryParams.put("pi", Integer.toString(pageNo));
            queryParams.put("ps", Integer.toString(pageSize));
            queryParams.put("ak", "tkr_android");
            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        NBSRechargeSet rs = new NBSRechargeSet();
                        JSONArray ary = (JSONArray) result;
                        for (int i = 0; i < ary.length(); i++) {
                            JSONObject r = ary.getJSONObject(i);
                            if (r.length() > 0) {
                                NBSRecharge item = new NBSRecharge();
                                // Six keys are required per record; one missing key makes the
                                // whole page fail with the code 0 error.
                                item.amount = r.getInt("amt");
                                item.yuan = r.getDouble("my");
                                item.corp = r.getString("src");
                                item.rechargeId = r.getString("tid");
                                item.submitDate = r.getString("dtm");
                                item.status = r.getString("st");
                                rs.add(item);
                            }
                        }
                        super.onFinished(rs);
                    } catch (Exception ex) {
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

            };
            exe.execute("trade", queryParams, connParams, proxy);
        }
    }

    /**
     * 获取书价
     *
     * @param ctx
     * @param vid
     * @param pmid
     * @param callback
     * @param uiFeedback
     */
    public void infBookPrice(Context ctx, String vid, String pmid, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Asks for the price of a volume; there is no login check and the raw callback gets the
        // answer.
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbook");
        queryParams.put("vid", vid);
        queryParams.put("ak", "tkr_android");
        if (pmid != null) {
            queryParams.put("pmid", pmid);
        }
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        exe.execute("book", queryParams, connParams, callback, uiFeedback);
    }

    /**
     * 确定购买书籍
     *
     * @param ctx
     * @param vid
     * @param pmid
     * @param pmd
     * @param callback
     * @param uiFeedback
     */
    public void confirmedBuyBook(Context ctx, String vid, String pmid, String pmd, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Confirms a purchase ("pst" confirmed); pmid is optional. The caller receives the parsed
        // payment info.
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbook");
        queryParams.put("vid", vid);
        if (pmid != null) {
            queryParams.put("pmid", pmid);
        }
        queryParams.put("pmd", pmd);
        queryParams.put("ak", "tkr_android");
        queryParams.put("pst", "confirmed");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray ary = (JSONArray) result;
                    if (ary.length() > 0) {
                        NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(ary.getJSONObject(0));
                        if (info != null) {
                            super.onFinished(info);
                            return;
                        }
                    }
                } catch (Exception ex) {
                }
                // Empty answers, null parse results and exceptions all end in the code 0 error.
                super.onFailed(NBSError.fromErrCode(0));
            }

            @Override
            public void onFailed(NBSError err) {
                // Server failures are not forwarded; only loginAgainByCode runs.
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        exe.execute("book", queryParams, connParams, proxy, uiFeedback);
    }

    /**
     * 取消购买书籍
     *
     * @param ctx
     * @param vid
     * @param pmid
     * @param callback
     * @param uiFeedback
     */
    public void cancelBuyBook(Context ctx, String vid, String pmid, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Cancels a pending purchase ("pst" canceled); the raw callback gets the answer.
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbook");
        queryParams.put("vid", vid);
        if (pmid != null) {
            queryParams.put("pmid", pmid);
        }
        queryParams.put("pst", "canceled");
        queryParams.put("ak", "tkr_android");
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        exe.execute("book", queryParams, connParams, callback, uiFeedback);
    }

    /**
     * 提交优惠活动支付
     *
     * @param ctx
     * @param atid
     * @param pmid
     * @param pst
     * @param pmd
     * @param pwy
     * @param callback
     * @param uiFeedback
     */
    public void doPromotion(Context ctx, String atid, String pmid, String pst, String pmd, String pwy, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Submits a promotion payment; pwy, pst and pmd are sent only when given.
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitpromotionuserpay");
        queryParams.put("atid", atid);
        queryParams.put("pmid", pmid);
        if (!StringUtil.isEmpty(pwy)) {
            queryParams.put("pwy", pwy);
        }
        if (pst != null) {
            queryParams.put("pst", pst);
        }
        if (pmd != null) {
            queryParams.put("pmd", pmd);
        }
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray ary = (JSONArray) result;
                    if (ary.length() > 0) {
                        JSONObject r = ary.getJSONObject(0);
                        // An answer with "ms" gives the message string; otherwise it is parsed as
                        // payment info.
                        if (r != null && r.has("ms")) {
                            super.onFinished(r.getString("ms"));
                        } else if (r != null) {
                            NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(r);
                            // A null payment info, an empty answer or an exception produce no
                            // callback at all.
                            if (info != null) {
                                super.onFinished(info);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (!ValueUtil.isEmpty(err)) {
                    // Here the error is forwarded first and then the token check runs.
                    super.onFailed(err);
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        exe.execute("promotion", queryParams, connParams, proxy, uiFeedback);
    }

    /**
     * 获取书籍详细信息
     *
     * @param ctx
     * @param bookID
     * @param callback
     * @param uiFeedback
     */
    public void getBookDetails(Context ctx, String bookID, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Loads a book's details from the V3 endpoint through excuteURL; it needs a session and a
        // book id.
        if (loginInfo.isLogin() && bookID != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookdetail");
            queryParams.put("bid", bookID);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    NBSBookInfo book = NBSBookInfo.fromJSON((JSONArray) result);
                    if (book != null) {
                        // Before the caller is told, the matching cloud bookshelf entries get the
                        // new volume count and "es" value.
                        updateBookInfo(book);
                        super.onFinished(book);
                    } else {
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }
            };
			NBSApiExecuter exe = new NBSApiExecuter(ctx);
            String url = NBSConstant.URL_WEBSITE_V3 + "book/";
            exe.excuteURL(url, queryParams, connParams, proxy, uiFeedback);
        }
    }

    /**
     * 取得所有书籍卷集
     *
     * @param ctx
     * @param bookID
     * @param bookOid
     * @param pi
     * @param ps
     * @param orw
     * @param bvt
     * @param iscp
     * @param callback
     * @param uiFeedback
     */
    public void getBookVolumeList(Context ctx, String bookID, String bookOid, String pi, String ps, String orw, String bvt, String iscp, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Loads a book's volumes; the paging and filter arguments are sent only when non-null.
        if (loginInfo.isLogin() && bookID != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumelist");
            queryParams.put("bid", bookID);
            if (bookOid != null) queryParams.put("oid", bookOid);
            if (pi != null) queryParams.put("pi", pi);
            if (ps != null) queryParams.put("ps", ps);
            if (orw != null) queryParams.put("orw", orw);
            if (bvt != null) queryParams.put("bvt", bvt);
            if (iscp != null) queryParams.put("iscp", iscp);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray ary = (JSONArray) result;
                        // An empty answer produces no callback at all.
                        if (ary.length() > 0) {
                            NBSBookVolumeSet vols = new NBSBookVolumeSet();
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject r = ary.getJSONObject(i);
                                if (r.length() > 0) {
                                    NBSBookVolume volume = new NBSBookVolume();
                                    volume.name = r.getString("vn");
                                    volume.extName = r.getString("ext");
                                    volume.word = getInteger(r, "ws", 0);
                                    volume.size = getInteger(r, "bs", 0);
                                    // "isc" is also read with getInt below, so a volume without it
                                    // throws and the caller receives null instead of a list.
                                    volume.downloadType = (getInteger(r, "isc", 1) == 1) ? 1 : 0;
                                    volume.id = r.getString("vid");
                                    // The server counts from 1 and the client from 0; "oid" 1 with
                                    // "isc" 0 gives index 0, purchaseType 1 and downloadType 0.
                                    volume.index = r.getInt("oid") - 1;
                                    volume.purchaseType = r.getInt("isc") + 1;
                                    volume.bookVolumeType = r.getString("bvt");
                                    if (r.has("isuc"))
                                        volume.iscp = r.getInt("isuc");
                                    vols.add(volume);
                                }
                            }
                            super.onFinished(vols);
                        }
                    } catch (Exception ex) {
                        // Parse errors give the caller null rather than an error.
                        super.onFinished(null);
                    }
                }

                @Override
                public void onFailed(NBSError err) {
                    // Failures go to the caller first, then the token check runs.
                    super.onFailed(err);
                    if (!ValueUtil.isEmpty(err)) {
                        loginAgainByCode(ctx, err.errCode);
                    }
                }

            };
            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            exe.execute("book", queryParams, connParams, proxy, uiFeedback);
        }
    }


    /**
     * 获取书籍卷记录
     *
     * @param ctx
     * @param vid
     * @param callback
     * @param uiFeedback
     */
    public void getBookVolumeRecord(Context ctx, String vid, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Loads one volume record with the same parsing as getBookVolumeList; failures are not
        // forwarded.
        if (loginInfo.isLogin() && vid != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumerecord");
            queryParams.put("vid", vid);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray ary = (JSONArray) result;
                        if (ary.length() > 0) {
                            NBSBookVolumeSet vols = new NBSBookVolumeSet();
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject r = ary.getJSONObject(i);
                                if (r.length() > 0) {
                                    NBSBookVolume volume = new NBSBookVolume();
                                    volume.name = r.getString("vn");
                                    volume.extName = r.getString("ext");
                                    volume.word = getInteger(r, "ws", 0);
                                    volume.size = getInteger(r, "bs", 0);
                                    volume.downloadType = (getInteger(r, "isc", 1) == 1) ? 1 : 0;
                                    volume.id = r.getString("vid");
                                    volume.index = r.getInt("oid") - 1;
                                    volume.purchaseType = r.getInt("isc") + 1;
                                    volume.bookVolumeType = r.getString("bvt");
                                    if (r.has("isuc"))
                                        volume.iscp = r.getInt("isuc");
                                    vols.add(volume);
                                }
                            }
                            super.onFinished(vols);
                        }
                    } catch (Exception ex) {
                        super.onFinished(null);
                    }
                }

                @Override
                public void onFailed(NBSError err) {
                    if (!ValueUtil.isEmpty(err)) {
                        loginAgainByCode(ctx, err.errCode);
                    }
                }

            };
            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            exe.execute("book", queryParams, connParams, proxy, uiFeedback);
        }
    }

    /**
     * 检测书籍信息是否为最新
     *
     * @param ctx
     * @param cktm
     * @param bookID
     * @param bookOid
     * @param callback
     * @param uiFeedback
     */
    public void checkIsLatestBookInfo(Context ctx, String cktm, String bookID, String bookOid, INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // Checks whether a book changed since the time in cktm; the caller gets a map with "islb"
        // and, when present, "uptm", "vct" and a parsed "vol".
        if (loginInfo.isLogin() && cktm != null && bookID != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "checkislatestbookinfo");
            queryParams.put("bid", bookID);
            queryParams.put("cktm", cktm);
            if (bookOid != null) {
                queryParams.put("oid", bookOid);
            }
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray ary = (JSONArray) result;
                        if (ary.length() > 0) {
                            JSONObject r = ary.getJSONObject(0);
                            NBSBookVolume volume = null;
                            // A volume is built only when the answer names one; its parse reads
                            // fewer keys than the volume list.
                            if (r.has("vid")) {
                                new NBSBookVolume();
                                volume = new NBSBookVolume();
                                volume.name = r.getString("vn");
                                volume.extName = r.getString("ext");
                                volume.word = getInteger(r, "ws", 0);
                                volume.size = getInteger(r, "bs", 0);
                                volume.downloadType = (getInteger(r, "isc", 1) == 1) ? 1 : 0;
                                volume.id = r.getString("vid");
                                volume.index = r.getInt("oid") - 1;
                                volume.purchaseType = r.getInt("isc") + 1;
                            }
                            // "islb" is required; without it the caller receives null.
                            int islb = r.getInt("islb");
                            String uptm = null;
                            // -1 marks a missing "vct", so a server value of -1 is left out of the
                            // map as well.
                            int vct = -1;
                            if (r.has("uptm")) {
                                uptm = r.getString("uptm");
                            }
                            if (r.has("vct")) {
                                vct = r.getInt("vct");
                            }
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("islb", new Integer(islb));
                            if (uptm != null) {
                                map.put("uptm", uptm);
                            }
                            if (vct != -1) {
                                map.put("vct", new Integer(vct));
                            }
                            if (volume != null) {
                                map.put("vol", volume);
                            }
                            super.onFinished(map);
                        }
                    } catch (Exception ex) {
                        super.onFinished(null);
                    }
                }
            };
            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            exe.execute("book", queryParams, connParams, proxy, uiFeedback);
        }
    }

	// ---- members formerly in NBSApi.5.java ----
    //查询交易结果
    public boolean checkTradeStatus(Context ctx, String orderTid, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // Asks for the status of a trade; the caller gets the "st" string, or null when it is
        // missing or parsing fails.
        queryParams.put("op", "checktradestatus");//操作类型
        queryParams.put("tid", orderTid);//交易订单号
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    // An empty answer produces no callback.
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        if(r.has("st"))
                        {
                            String suc = r.getString("st");
                            super.onFinished(suc);
                        }
                        else
                        {
                            super.onFinished(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        // The return value is the executer's result for sending the request.
        return exe.execute("trade", queryParams, connParams, proxy, freedbackUI);
    }

    // 提交用户签到
    public boolean submitUserSign(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // Submits the daily sign-in; the caller gets the "ms" message or null.
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitusersign");//操作类型
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        if(r.has("ms"))
                        {
                            String ms = r.getString("ms");
                            super.onFinished(ms);
                        }
                        else
                        {
                            super.onFinished(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    //根据tk值获取相应的反馈意见
    public boolean getUserFeedbackDetails(Context ctx, String token, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // The given token replaces the session token put by createQueryParams.
        queryParams.put("op", "getusersuggest");//操作类型
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        // Parsing is left to FeedbackBean.fromJson; an empty answer produces no
                        // callback.
                        List<FeedbackBean> list = FeedbackBean.fromJson(ary);
                        super.onFinished(list);
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }

            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    // 提交意见反馈
    public boolean submitUserFeedback(Context ctx, String content, String qq, String mobile, String token, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);
        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // Content, phone and qq are sent as given, null values included, and the given token
        // replaces the session token.
        queryParams.put("op", "summitusersuggest");//操作类型
        queryParams.put("usgt", content); // 意见内容
        queryParams.put("mob", mobile);
        queryParams.put("qq", qq);
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    // The raw answer is passed on unchanged.
                    super.onFinished(result);
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * 云书架 获取在线书架内所有书籍信息
     * pi与ps都大于0时才作为分页参数提交
     *
     * @param pi:页码
     * @param ps:每页数量
     */
    public boolean SyscCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, int pi, int ps)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // Loads the user's cloud bookshelf; a fresh random integer is added so repeated requests
        // differ in their query string.
        queryParams.put("op", "getuseronlinebookshelfs");//操作类型
        queryParams.put("ak", "tkr_android");
        Random r = new Random();
        String rs = Integer.toString(r.nextInt());
        queryParams.put("random", rs);
        // Both numbers must be positive for paging; pi 2 with ps 0 sends neither.
        if(pi > 0 && ps > 0)
        {
            queryParams.put("pi", Integer.toString(pi));//页码
            queryParams.put("ps", Integer.toString(ps));//每页数量
        }
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {

            @Override
            public void onFinished(Object result)
            {
                List<BookNetMark> list = new ArrayList<BookNetMark>();
                try
                {
                    JSONArray ary = (JSONArray) result;
                    int length = ary.length();
                    for(int i = 0; i < length; i++)
                    {
                        // Every key below is optional; a missing key leaves the BookNetMark
                        // default.
                        JSONObject r = ary.getJSONObject(i);

                        BookNetMark mark = new BookNetMark();

                        if(r.has("bsid"))
                        {
                            mark.recodId = r.getLong("bsid");// 服务器ID
                        }
                        if(r.has("bkid"))
                        {
                            mark.book_identity = r.getLong("bkid");// 书籍在书城中的唯一标识
                        }
                        if(r.has("obt"))
                        {
                            mark.online_book_type = r.getString("obt");// 在线书籍类型
                        }
                        if(r.has("fm"))
                        {
                            mark.front_image_url = r.getString("fm");// 书籍封面url
                        }
                        if(r.has("lrbk"))
                        {
                            int oid = r.getInt("lrbk");//书签位置
                            // Bookmark positions are stored zero-based as strings: "lrbk" 5
                            // becomes "4".
                            mark.last_read_bookmark = Integer.toString(oid - 1);
                        }
                        if(r.has("bn"))
                        {
                            mark.book_name = r.getString("bn");//书名
                        }
                        if(r.has("lrt"))
                        {
                            mark.last_read_time = r.getString("lrt");// 最后阅读时间
                        }
                        if(r.has("lrpt"))
                        {
                            String lrpt = r.getString("lrpt");// 最后阅读百分比
                            // A non-numeric percentage throws here and the catch below reports
                            // failure for the whole shelf.
                            mark.last_read_percent = Float.parseFloat(lrpt);
                        }
                        if(r.has("lrp"))
                        {
                            mark.last_read_position = r.getLong("lrp");//最后阅读位置
                        }
                        if(r.has("lrc"))
                        {
                            mark.last_read_content = r.getString("lrc");//最后阅读内容
                        }
                        if(r.has("gpn"))
                        {
                            mark.group_name = r.getString("gpn");//分组名称
                        }
                        if(r.has("islk"))
                        {
                            mark.is_lock = r.getInt("islk");//书籍是否锁定 (是:1否:0)
                        }
                        if(r.has("vlut"))
                        {
                            mark.volume_update_time = r.getString("vlut");//	书籍中卷信息最近更新的时间
                        }
                        if(r.has("islb"))
                        {
                            mark.Url.isUpdated = (r.getInt("islb") != 0);// 1.已增量更新
                        }
                        if(r.has("now"))
                        {
                            mark.timeStamp = r.getString("now");//服务器当前时间
                        }
                        if(r.has("cprs"))
                        {
                            mark.cprs = getInteger(r, "cprs", 0);
                        }
                        if(r.has("moid"))
                        {
                            mark.moid = getInteger(r, "moid", 0);
                        }
                        if(r.has("woid"))
                        {
                            mark.woid = r.getString("woid");
                        }
                        if(r.has("heid"))
                        {
                            mark.heid = r.getString("heid");
                        }
                        if(r.has("cheid"))
                        {
                            mark.cheid = r.getString("cheid");
                        }
                        if(r.has("cwoid"))
                        {
                            mark.cwoid = r.getString("cwoid");
                        }
                        if(r.has("cwochid"))
                        {
                            mark.cwochid = r.getString("cwochid");
                        }
                        if(r.has("iswr"))
                        {
                            // "iswr" is read as an int and stored as its decimal text.
                            mark.iswr = "" + r.getInt("iswr");
                        }
                        if(r.has("wrvd"))
                        {
                            mark.wrvd = r.getString("wrvd");
                        }
                        if(r.has("vct"))
                        {
                            mark.vct = r.getString("vct");
                        }
                        if(r.has("uat"))
                        {
                            mark.uat = r.getString("uat");
                        }
                        if(r.has("vn"))
                        {
                            mark.vn = r.getString("vn");
                        }
                        if(r.has("vid"))
                        {
                            mark.vid = r.getString("vid");
                        }
                        if(r.has("es"))
                        {
                            mark.es = r.getString("es");
                        }
                        if(r.has("lvn"))
                        {
                            mark.lvn = r.getString("lvn");
                        }
                        if(r.has("oid"))
                        {

                            int oid = r.getInt("oid");
                            // "oid" is shifted down by one like "lrbk": 1 becomes "0".
                            mark.oid = Integer.toString(oid - 1);
                        }
                        if(r.has("isc"))
                        {
                            int oid = r.getInt("isc");
                            // "isc" is shifted up by one: 0 becomes "1".
                            mark.isc = Integer.toString(oid + 1);
                        }
                        if(r.has("es"))
                        {
                            mark.es = r.getString("es");
                        }
                        if(r.has("lvn"))
                        {
                            mark.lvn = r.getString("lvn");
                        }
                        if(r.has("dput"))
                        {
                            String dupt = r.getString("dput");
                            // The "dput" text is converted by StringUtil.calculateTime before
                            // storing.
                            mark.dput = StringUtil.calculateTime(dupt);
                        }
                        // The book URL is built after all fields are set, so it sees the values
                        // read above.
                        mark.creatBookUrl();
                        list.add(mark);
                    }
                }
                catch (Exception e)
                {
                    super.onFailed(null);
                    // A parse error is reported once, not followed by onFinished.
                    return;
                }
                super.onFinished(list);
            }

            @Override
            public void onFailed(NBSError err)
            {
                // The caller gets a null error, not the server's, and the token check runs
                // afterwards.
                super.onFailed(null);
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    private <T> void setValue(T dst, T val)
    {
    }

    /**
     * 查询其他用户在线书架内所有书籍信息
     * 提供mod=user、op=loaduseronlinebookshelf、用户名[un]; 用户名为空时不查询
     */
    public boolean SyscOtherUserCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, String otherUserName)
    {
        // Loads another user's cloud bookshelf by name; an empty name returns false without a
        // request.
        if(StringUtil.isEmpty(otherUserName)) return false;
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "loaduseronlinebookshelf");//操作类型
        queryParams.put("ak", "tkr_android");
        Random r = new Random();
        String rs = Integer.toString(r.nextInt());
        queryParams.put("random", rs);
        queryParams.put("un", otherUserName);

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {

            @Override
            public void onFinished(Object result)
            {
                List<BookNetMark> list = new ArrayList<BookNetMark>();
                try
                {
                    JSONArray ary = (JSONArray) result;
                    int length = ary.length();
                    for(int i = 0; i < length; i++)
                    {
                        JSONObject r = ary.getJSONObject(i);

                        BookNetMark mark = new BookNetMark();

                        if(r.has("bsid"))
                        {
                            mark.recodId = r.getLong("bsid");// 服务器ID
                        }
                        if(r.has("bkid"))
                        {
                            mark.book_identity = r.getLong("bkid");// 书籍在书城中的唯一标识
                        }
                        if(r.has("obt"))
                        {
                            mark.online_book_type = r.getString("obt");// 在线书籍类型
                        }
                        if(r.has("fm"))
                        {
                            mark.front_image_url = r.getString("fm");// 书籍封面url
                        }
                        if(r.has("lrbk"))
                        {
                            int oid = r.getInt("lrbk");//书签位置
                            mark.last_read_bookmark = Integer.toString(oid - 1);
                        }
                        if(r.has("bn"))
                        {
                            mark.book_name = r.getString("bn");//书名
                        }
                        if(r.has("lrt"))
                        {
                            mark.last_read_time = r.getString("lrt");// 最后阅读时间
                        }
                        if(r.has("lrpt"))
                        {
                            String lrpt = r.getString("lrpt");// 最后阅读百分比
                            mark.last_read_percent = Float.parseFloat(lrpt);
                        }
                        if(r.has("lrp"))
                        {
                            mark.last_read_position = r.getLong("lrp");//最后阅读位置
                        }
                        if(r.has("lrc"))
                        {
                            mark.last_read_content = r.getString("lrc");//最后阅读内容
                        }
                        if(r.has("gpn"))
                        {
                            mark.group_name = r.getString("gpn");//分组名称
                        }
                        if(r.has("islk"))
                        {
                            mark.is_lock = r.getInt("islk");//书籍是否锁定 (是:1否:0)
                        }
                        if(r.has("vlut"))
                        {
                            mark.volume_update_time = r.getString("vlut");//	书籍中卷信息最近更新的时间
                        }
                        if(r.has("islb"))
                        {
                            mark.Url.isUpdated = (r.getInt("islb") != 0);// 1.已增量更新
                        }
                        if(r.has("now"))
                            mark.timeStamp = r.getString("now");//服务器当前时间
                        if(r.has("iswr"))
                        {
                            // Here "iswr" is read as a string rather than an int.
                            mark.iswr = r.getString("iswr");
                        }
                        if(r.has("wrvd"))
                        {
                            mark.wrvd = r.getString("wrvd");
                        }
                        if(r.has("vct"))
                        {
                            mark.vct = r.getString("vct");
                        }
                        if(r.has("uat"))
                        {
                            mark.uat = r.getString("uat");
                        }
                        if(r.has("vn"))
                        {
                            mark.vn = r.getString("vn");
                        }
                        if(r.has("vid"))
                        {
                            mark.vid = r.getString("vid");
                        }
                        if(r.has("oid"))
                        {

                            int oid = r.getInt("oid");
                            mark.oid = Integer.toString(oid - 1);
                        }
                        if(r.has("isc"))
                        {
                            int oid = r.getInt("isc");
                            mark.isc = Integer.toString(oid + 1);
                        }

                        mark.creatBookUrl();
                        list.add(mark);
                    }
                }
                catch (Exception e)
                {
                }
                // Parse errors are swallowed, so the caller gets the marks parsed before the
                // failing record; if the third record is bad, the list holds two.
                super.onFinished(list);
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    //获得推荐的图书
    public boolean recommendBook(Context ctx, int pi, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // Lists recommended books from a fixed category, six per page; the page is not checked and
        // the raw callback is used.
        HashMap<String, String> connParams = this.createConnParams(ctx);
        HashMap<String, String> queryParams = this.createQueryParams(true);
        queryParams.put("op", "getbooklist");
        queryParams.put("ak", "tkr_android");
        queryParams.put("pi", Integer.toString(pi));
        queryParams.put("ps", "6");
        queryParams.put("cv", "xrtjj");
        NBSApiExecuter exe = new NBSApiExecuter(ctx);

        return exe.execute("book", queryParams, connParams, callback, freedbackUI);
    }

    //获取图书信息批量下载剩余次数.
    public boolean obtainBookBatchDownloadNum(Context ctx, String bookid, INBSApiCallback callback, IFeedbackUI freedbackUI)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // Asks how many batch downloads are left for a book; the caller gets a ChargeRemember.
        queryParams.put("op", "getbookrembatchdowncount");//操作类型
        queryParams.put("ak", "tkr_android");
        queryParams.put("bid", bookid);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                ChargeRemember remember = new ChargeRemember();
                try
                {
                    JSONArray ary = (JSONArray) result;
                    // An empty answer produces no callback.
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        // Count and remember flag are set only when both keys exist; otherwise the
                        // defaults are passed on.
                        if(r.has("rgc") && r.has("isrm"))
                        {
                            remember.num = r.getInt("rgc");
                            remember.remember = r.getInt("isrm");
                            super.onFinished(remember);
                        }
                        else
                        {
                            super.onFinished(remember);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(remember);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {

                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("book", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * op=adduseronlinebookshelf mod=user 添加在线书籍信息
     */
    public boolean addCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, BookNetMark mark, String collection, String cv, String coid, String rwy)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // Adds a book to the cloud bookshelf; the source, container, catalog and route keys are
        // sent only when non-empty.
        queryParams.put("op", "adduseronlinebookshelf");//操作类型
        queryParams.put("ak", "tkr_android");
        if(!StringUtil.isEmpty(collection))
        {
            // 来源
            queryParams.put("cp", collection);
        }
        if(!StringUtil.isEmpty(cv))
        {
            // 书籍容器标识
            queryParams.put("cv", cv);
        }
        if(!StringUtil.isEmpty(coid))
        {
            // 目录ID
            queryParams.put("coid", coid);
        }
        if(!StringUtil.isEmpty(rwy))
        {
            // 路由来源
            queryParams.put("rwy", rwy);
        }
        // 书籍唯一标识
        queryParams.put("bkid", "" + mark.book_identity);
        queryParams.put("bn", mark.book_name);
        // 书籍类型
        queryParams.put("obt", "line");
        queryParams.put("lrt", mark.Url.lastReadDate);

        int oid = 1;
        try {
            // The zero-based bookmark becomes one-based: "4" is sent as "5", and a null or
            // non-numeric value sends "1".
            oid = Integer.parseInt(mark.last_read_bookmark) + 1;
        } catch (Exception ignored) {}
        queryParams.put("lrbk", Integer.toString(oid));//书签位置
        queryParams.put("lrpt", "" + mark.Url.lastReadBmc.percent);// 最后阅读百分比
        queryParams.put("lrp", mark.Url.lastReadBmc.txtPos + "");// 最后阅读位置信息
        queryParams.put("lvut", mark.volume_update_time);// 云书架中书籍中卷信息最近更新的时间
        // mark.Url and its last bookmark content must not be null, since toString is called on it.
        queryParams.put("lrc", mark.Url.lastReadBmc.content.toString());// 最后阅读内容
        if(!StringUtil.isEmpty(mark.front_image_url))
            queryParams.put("fm", mark.front_image_url);// 书籍封面url
        if(!StringUtil.isEmpty(mark.group_name))
            queryParams.put("gpn", mark.group_name);// 分组名称
        // The lock flag is sent only when positive.
        if(mark.is_lock > 0)
            queryParams.put("islk", mark.is_lock + "");// 书籍是否锁定 (是:1否:0)
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                try
                {
                    JSONArray ary = (JSONArray) result;
                    if(ary.length() > 0)
                    {
                        JSONObject r = ary.getJSONObject(0);
                        if(r.has("bsid"))
                        {
                            String recordId = r.getString("bsid");// 服务器记录ID
                            // The caller gets the new server record id as a string, or null.
                            super.onFinished(recordId);
                        }
                        else
                        {
                            super.onFinished(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

    /**
     * op=updateuseronlinebookshelf mod=user 更新在线书籍信息
     */
    public boolean updateCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI, BookNetMark mark)
    {
        // 网络连接参数
        HashMap<String, String> connParams = createConnParams(ctx);

        // 提供API查询格式化参数
        HashMap<String, String> queryParams = createQueryParams(true);
        // Updates the reading progress of a cloud bookshelf record; "bsid" is sent only for a
        // positive record id.
        queryParams.put("op", "updateuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");

        if(mark.recodId > 0)
            queryParams.put("bsid", "" + mark.recodId);// 记录ID
        queryParams.put("lrt", mark.Url.lastReadDate);// 云书架中书籍本地更新的时间
        int oid = 1;
        try {
            // Same conversion as addCloudBookShelf: "4" becomes "5", unparsable gives "1".
            oid = Integer.parseInt(mark.last_read_bookmark) + 1;
        } catch (Exception ignored) {}
        queryParams.put("lrbk", Integer.toString(oid));//书签位置
        queryParams.put("lrpt", "" + mark.Url.lastReadBmc.percent);// 最后阅读百分比
        queryParams.put("lrp", mark.Url.lastReadBmc.txtPos + "");// 最后阅读位置信息
        queryParams.put("lvut", mark.volume_update_time);// 云书架中书籍中卷信息最近更新的时间
        queryParams.put("lrc", mark.Url.lastReadBmc.content.toString());// 最后阅读内容
        if(!StringUtil.isEmpty(mark.group_name))
            queryParams.put("gpn", mark.group_name);// 分组名称
        if(mark.is_lock > 0)
            queryParams.put("islk", mark.is_lock + "");// 书籍是否锁定 (是:1否:0)
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback)
        {
            @Override
            public void onFinished(Object result)
            {
                // The caller gets null on success, whatever the server answered.
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError err)
            {
                if(!ValueUtil.isEmpty(err))
                {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };
        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
    }

	// ---- members formerly in NBSApi.6.java ----
	/*
	 * 网络书店API, 客户端 JSON数据返回部分,未进行JSON标准格式判断,使用了较不安全的方法
	 * 
	 */
	/**
	 * 删除云书架上的记录
	 * @param recordIdArray 云书架记录ID列表
	 */
	public boolean deleteCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI,
			String recordIdArray) {
		// Deletes cloud bookshelf records; the ids are sent as one string exactly as the caller
		// formatted it.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "deleteuseronlinebookshelf");
		queryParams.put("ak", "tkr_android");
		queryParams.put("bsids", recordIdArray);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				super.onFinished(null);
			}

			@Override
			public void onFailed(NBSError err) {
				if (!ValueUtil.isEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("user", queryParams, connParams, proxy, freedbackUI);
	}

	/**
	 * 上传需要同步的阅读记录到云书架
	 */
	public boolean upLoadCloudBook(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI,
			List<BookNetMark> list) {
		// Uploads reading progress for marks flagged isNeedUpload in one POST. The list must not
		// be null. It returns false when the list is empty, none is flagged or building the body
		// fails.
		int size = list.size();
		boolean ret;
		if (size == 0) {
			ret = false;
		} else {
			String postContent = null;
			try {
				JSONArray ary = new JSONArray();
				for (int i = 0; i < size; i++) {
					BookNetMark mark = list.get(i);
					if (mark.Url.isNeedUpload) {
						JSONObject r = new JSONObject();
						KJFileUrl file = KJFileUrl.parse(mark.Url.url);
						// An empty inner path counts as chapter 0.
						if (StringUtil.isEmpty(file.innerFilePath)) {
							file.innerFilePath = "0";
						}
						// A record id is sent only when positive, which lets the server tell new
						// entries from existing ones.
						if (mark.Url.netRecodId > 0L) {
							r.put("bsid", mark.Url.netRecodId);
						}
						r.put("lrt", mark.Url.lastReadDate);
						// 服务器端章节序号从1开始
						int oid = 1;
						try {
							// The inner path "2" is sent as "3"; a non-numeric path sends "1".
							oid = Integer.parseInt(file.innerFilePath) + 1;
						} catch (Exception e1) {
						}
						r.put("lrbk", Integer.toString(oid));
						r.put("lrpt", mark.Url.lastReadBmc.percent);
						r.put("lrp", mark.Url.lastReadBmc.txtPos);
						r.put("lvut", mark.volume_update_time);
						ary.put(r);
					}
				}
				if (ary.length() > 0) {
					// The body is the form field "uuos" holding the JSON array.
					postContent = "uuos=" + ary.toString();
				}
			} catch (Exception e1) {
			}
			if (StringUtil.isEmpty(postContent)) {
				ret = false;
			} else {
				HashMap<String, String> connParams = createConnParams(ctx);
				HashMap<String, String> queryParams = createQueryParams(true);
				queryParams.put("op", "updatebatchuseronlinebookshelf");
				queryParams.put("ak", "tkr_android");
				NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
					@Override
					public void onFinished(Object result) {
						super.onFinished(null);
					}

					@Override
					public void onFailed(NBSError err) {
						if (!ValueUtil.isEmpty(err)) {
							NBSApi.this.loginAgainByCode(ctx, err.errCode);
						}
					}
				};
				NBSApiExecuter exe = new NBSApiExecuter(ctx);
				String mUrls = NBSConstant.URL_WEBSITE + "user/";
				// The request goes to the "user/" endpoint with the body as post content.
				ret = exe.excuteURL(mUrls, queryParams, connParams, proxy, freedbackUI, postContent);
			}
		}
		return ret;
	}

	/**
	 * Short form without container, catalog and route keys.
	 */
	public final boolean checkBookCharge(Context ctx, String vid, String oid, String bid, String pmid,
			INBSApiCallback callback, IFeedbackUI uiFeedback) {
		return checkBookCharge(ctx, vid, oid, bid, pmid, null, null, null, callback, uiFeedback);
	}

	/**
	 * 检查图书下载是否需要付费
	 */
	public final boolean checkBookCharge(Context ctx, String vid, String oid, String bid, String pmid, String cv,
			String coid, String rwy, INBSApiCallback callback, IFeedbackUI uiFeedback) {
		// Asks whether downloading a volume needs payment. vid and oid are also sent as "svid" and
		// "soid", and "rgc", "isc" and "pmd" are fixed.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "downloadbookvalid");
		queryParams.put("vid", vid);
		queryParams.put("ak", "tkr_android");
		if (pmid != null) {
			queryParams.put("pmid", pmid);
		}
		if (!StringUtil.isEmpty(oid)) {
			queryParams.put("oid", oid);
		}
		if (!StringUtil.isEmpty(bid)) {
			queryParams.put("bid", bid);
		}
		queryParams.put("svid", vid);
		queryParams.put("soid", oid);
		queryParams.put("rgc", "200");
		queryParams.put("isc", "true");
		queryParams.put("pmd", "amt");
		if (!StringUtil.isEmpty(cv)) {
			queryParams.put("cv", cv);
		}
		if (!StringUtil.isEmpty(coid)) {
			queryParams.put("coid", coid);
		}
		if (!StringUtil.isEmpty(rwy)) {
			queryParams.put("rwy", rwy);
		}
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray ary = (JSONArray) result;
					if (ary.length() > 0) {
						JSONObject r = ary.getJSONObject(0);
						// "st" is tested before "ms", so an answer with both becomes a batch pay
						// info.
						if (r.has("st")) {
							NBSChapterBatchPayInfo info = NBSChapterBatchPayInfo.fromJSON(r);
							super.onFinished(info);
							return;
						}
						if (r.has("ms")) {
							// A plain message means no payment is needed, and the caller gets
							// "ok".
							super.onFinished("ok");
							return;
						}
					}
				} catch (Exception e) {
					// On a parse or cast failure the wrapped callback gets null here, once.
					super.onFinished(null);
					// Return here so the callback is not called a second time.
					return;
				}
				super.onFinished(null);
			}

			@Override
			public void onFailed(NBSError err) {
				if (ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("book", queryParams, connParams, proxy, uiFeedback);
	}

	/**
	 * 检查下载缓存是否需要密钥
	 */
	public boolean checkNeedKey(Context ctx, String vid, String oid, String bid, String pmid, INBSApiCallback callback,
			IFeedbackUI uiFeedback) {
		// Asks whether the volume's cache needs a key; the parameters match checkBookCharge
		// without container, catalog and route.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "downloadcachekey");
		queryParams.put("vid", vid);
		queryParams.put("ak", "tkr_android");
		if (pmid != null) {
			queryParams.put("pmid", pmid);
		}
		if (!StringUtil.isEmpty(oid)) {
			queryParams.put("oid", oid);
		}
		if (!StringUtil.isEmpty(bid)) {
			queryParams.put("bid", bid);
		}
		queryParams.put("svid", vid);
		queryParams.put("soid", oid);
		queryParams.put("rgc", "200");
		queryParams.put("isc", "true");
		queryParams.put("pmd", "amt");
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray ary = (JSONArray) result;
					if (ary.length() > 0) {
						JSONObject r = ary.getJSONObject(0);
						if (r.has("st")) {
							NBSChapterBatchPayInfo info = NBSChapterBatchPayInfo.fromJSON(r);
							super.onFinished(info);
							return;
						}
						// A "vok" answer is passed on as the raw JSONArray.
						if (r.has("vok")) {
							super.onFinished(result);
							return;
						}
					}
				} catch (Exception e) {
					// On a parse or cast failure the wrapped callback gets null here, once.
					super.onFinished(null);
					// Return here so the callback is not called a second time.
					return;
				}
				super.onFinished(null);
			}

			@Override
			public void onFailed(NBSError err) {
				if (ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
				// Unlike checkBookCharge, failures also reach the caller, after the token check.
				super.onFailed(err);
			}
		};
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("book", queryParams, connParams, proxy, uiFeedback);
	}

	/**
	 * 确认付费后获取下载缓存密钥
	 */
	public boolean confirmedNeedKey(Context ctx, String vid, String oid, String bid, String pmid, String pmd,
			String upmid, String pwy, boolean remenberPay, INBSApiCallback callback, IFeedbackUI uiFeedback) {
		// Confirms payment and asks for the cache key; remenberPay is sent as "isrm" 1 or 0.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "downloadcachekey");
		queryParams.put("vid", vid);
		if (pmid != null) {
			queryParams.put("pmid", pmid);
		}
		queryParams.put("pmd", pmd);
		queryParams.put("ak", "tkr_android");
		queryParams.put("pst", "confirmed");
		if (remenberPay) {
			queryParams.put("isrm", "1");
		} else {
			queryParams.put("isrm", "0");
		}
		if (!StringUtil.isEmpty(upmid)) {
			queryParams.put("upmid", upmid);
		}
		if (!StringUtil.isEmpty(pwy)) {
			queryParams.put("pwy", pwy);
		}
		if (!StringUtil.isEmpty(oid)) {
			queryParams.put("oid", oid);
		}
		if (!StringUtil.isEmpty(bid)) {
			queryParams.put("bid", bid);
		}
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray ary = (JSONArray) result;
					if (ary.length() > 0) {
						JSONObject item1 = ary.getJSONObject(0);
						// "vok" is tested first: the caller gets the key string; otherwise a "tid"
						// answer becomes payment info.
						if (item1.has("vok")) {
							String key = item1.getString("vok");
							super.onFinished(key);
							return;
						}
						if (item1.has("tid")) {
							NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(item1);
							super.onFinished(info);
							return;
						}
					}
				} catch (Exception e) {
					// On a parse or cast failure the wrapped callback gets null here, once.
					super.onFinished(null);
					// Return here so the callback is not called a second time.
					return;
				}
				super.onFinished(null);
			}

			@Override
			public void onFailed(NBSError err) {
				if (ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("book", queryParams, connParams, proxy, uiFeedback);
	}

	/**
	 * 忘记密码
	 */
	public final boolean forgetPassword(Context ctx, String name, INBSApiCallback callback, IFeedbackUI uiFeedback) {
		// Asks the server to reset a password by user name; no token is sent.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(false);
		queryParams.put("op", "forgetpassword");
		queryParams.put("un", name);
		queryParams.put("ak", "tkr_android");
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("user", queryParams, connParams, callback, uiFeedback);
	}

	/**
	 * 修改图书购买模式
	 */
	public final boolean changePayMode(Context ctx, long bookId) {
		// Switches a book's purchase mode with its own callback: the caller gets no result, the
		// user sees a toast on success or showErr on failure, and a WaitDialog is shown meanwhile.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "changebookpaymode");
		queryParams.put("bid", Long.toString(bookId));
		queryParams.put("ak", "tkr_android");
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				ToastHelper.show(ctx, R.string.charge_tip_txt8);
			}

			@Override
			public void onFailed(NBSError err) {
				showErr(ctx, err);
				if (ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		WaitDialog waitFeedback = new WaitDialog(ctx, true);
		waitFeedback.setMessage(R.string.please_wait);
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("user", queryParams, connParams, callback, waitFeedback);
	}
	
	/**
	 * 获取签名
	 * @param prSign
	 * @param channal
	 * @param signType
	 * @param callback
	 * @param freedbackUI
	 * @return
	 */
	public boolean Sign(Context ctx, String prSign, String channal, String signType, 
			INBSApiCallback callback, IFeedbackUI freedbackUI) {
		// Signing request with isRsaDecode false.
		return Sign(ctx, false, prSign, channal, signType, callback, freedbackUI);
	}
	
	/**
	 * 获取签名
	 * @param ctx
	 * @param isRsaDecode true 请求RSA解密，false 请求签名
	 * @param prSign
	 * @param channal
	 * @param signType
	 * @param callback
	 * @param freedbackUI
	 * @return
	 */
	public boolean Sign(Context ctx, boolean isRsaDecode, String prSign, String channal, String signType, 
			INBSApiCallback callback, IFeedbackUI freedbackUI) {
		// Adds isNeedProxy true, so the answer is reduced to a string.
		return Sign(ctx, isRsaDecode, prSign, channal, signType, true, callback, freedbackUI);
	}
	
	/**
	 * 获取签名
	 * @param ctx
	 * @param isRsaDecode
	 * @param prSign
	 * @param channal
	 * @param signType
	 * @param isNeedProxy 是否将返回结果解析为签名字符串
	 * @param callback
	 * @param freedbackUI
	 * @return
	 */
	public boolean Sign(Context ctx, boolean isRsaDecode, String prSign, String channal, String signType, 
			boolean isNeedProxy, INBSApiCallback callback, IFeedbackUI freedbackUI) {
		// Sends prSign with channel and type for signing, or for RSA decoding when isRsaDecode is
		// true.
		HashMap<String, String> connParams = createConnParams(ctx);
		
		HashMap<String, String> queryParams = createQueryParams(true);
		if(isRsaDecode){
			queryParams.put("op", "getprivatekeydecode");
		}else{
			queryParams.put("op", "getprivatekey");
		}
		queryParams.put("ak", "tkr_android");
		queryParams.put("ctx", prSign);
		queryParams.put("pks", channal);
		queryParams.put("pkt", signType);
		INBSApiCallback proxy;
		if(isNeedProxy){
			proxy = new NBSApiCallbackProxy(callback){			
				// execute异步
				@Override
				public void onFinished(Object result) {
					// 返回 字符串 <String>
					String sign = null;
					try {
						JSONArray ary = (JSONArray)result;
						if (ary.length() > 0) {
							JSONObject obj = ary.getJSONObject(0);
							// With the proxy the caller gets the "tcttr" string, or null when it
							// is missing or parsing fails.
							sign = obj.getString("tcttr");
						}
					} catch (Exception e) {
						
					}
					
					super.onFinished(sign);
				}
				@Override
				public void onFailed(NBSError err) {
					if(ValueUtil.isNotEmpty(err)) {
						NBSApi.this.loginAgainByCode(ctx, err.errCode);
					}
				}
			};
		}else{
			// Without the proxy the caller's callback gets the raw answer and failures directly.
			proxy = callback;
		}
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("system", queryParams, connParams, proxy, freedbackUI);
	}
	
	/**
	 * 提交快速支付信息
	 * @return
	 */
	public boolean SubmitFastPayInfo(Context ctx, boolean isfasetpay, String pcid, String tid, String pscid, String tpcid,
			INBSApiCallback callback, IFeedbackUI freedbackUI) {
		// Registers a payment channel for fast pay; "drt" is always "add", and pscid and tpcid are
		// sent only when non-empty.
		HashMap<String, String> connParams = createConnParams(ctx);
		
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submituserpaychannel");
		queryParams.put("ak", "tkr_android");
		queryParams.put("drt", "add"); //*	Add/Update	操作类型
		queryParams.put("pcid", pcid); //*	int	付款ID
		queryParams.put("tid", tid); //*	string	用户登陆ID
		if(!StringUtil.isEmpty(pscid)) {
			queryParams.put("pscid", pscid);  //	string	Payssion的支付渠道ID
		}
		if(!StringUtil.isEmpty(tpcid)) {
			queryParams.put("tpcid", tpcid);  //    string  	微信签约号
		}
		
		INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
			// execute异步
			@Override
			public void onFinished(Object result) {
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("trade", queryParams, connParams, proxy, freedbackUI);
	}

	/**
	 * 获取默认支付配置信息，回调返回 RechargeInfo
	 */
	public boolean getDefaultPayConfig(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI) {
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		// This local variable shadows the pcsid field, so the field is not sent by this call.
		String pcsid = "";
		queryParams.put("op", "getpayconfig");
		queryParams.put("ak", "tkr_android");
		queryParams.put("iscq", "true");

		queryParams.put("pcsid", pcsid);


		INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
			// execute异步
			@Override
			public void onFinished(Object result) {
				RechargeInfo channal = new RechargeInfo();
				try {
					JSONArray ary = (JSONArray)result;
					if (ary.length() > 0) {
						JSONObject obj = ary.getJSONObject(0);

						// The caller receives a RechargeInfo; an empty answer or a parse error
						// leaves it as a fresh default instance.
						channal = RechargeInfo.fromJSON(obj);
		        		
					}
				} catch (Exception e) {
					
				}
				super.onFinished(channal);
			}

			@Override
			public void onFailed(NBSError err) {
				if(ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
			}
		};
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("trade", queryParams, connParams, proxy, freedbackUI);
	}

	/**
	 * 其它 充值(微信，微派，优易付，RDO，开阅)
	 * @return
	 */
	public boolean getSMSTorsazaTid(Context ctx, int id, String book_mo,
			String RMBmo, INBSApiCallback rcallback,
			WaitDialog wait, String pmid) {
		// Stores pmid for this and later calls of the six-argument overload.
		this.pmid = pmid;
		return getSMSTorsazaTid(ctx, id, book_mo, RMBmo, rcallback, wait);
	}

	public boolean getSMSTorsazaTid(Context ctx, int id, String book_mo,
			String RMBmo, String pcsid, INBSApiCallback rcallback, WaitDialog wait) {
		// Stores pcsid for this and later calls; it is sent only for id 19.
		this.pcsid = pcsid;
		return getSMSTorsazaTid(ctx, id, book_mo, RMBmo, rcallback, wait);
	}

	/**
	 * @param id
	 * @param book_mo
	 * @param RMBmo
	 * @param rcallback
	 * @param wait
	 * @return
	 */
	public boolean getSMSTorsazaTid(Context ctx, int id, String book_mo,
									   String RMBmo, INBSApiCallback rcallback, WaitDialog wait) {

		// The id picks the operation and the payment channel name from SMS_NAME; id 18 gives
		// "submittradezssq" with SMS_NAME[6]. Other ids leave op and pwy null, and they are still
		// put into the query.
		final String[] SMS_NAME = new String[] { "移动短信", "联通短信", "电信短信", "微派支付",
				"微信支付", "优易付支付", "RDO支付", "开阅支付" };
		String op = null;
		String payChannel = null;
		String cmccv2 = null;
		switch (id){
			case 14:
				op = "hdwxpay";
				payChannel = SMS_NAME[4];
				break;
			case 15:
				op = "submittrade";
				payChannel = SMS_NAME[3];
				break;
			case 17:
				op = "submittrade";
				payChannel = SMS_NAME[5];
				break;
			case 18:
				op = "submittradezssq";
				payChannel = SMS_NAME[6];
				break;
			case 19:
				op = "submittradekj";
				payChannel = SMS_NAME[7];
				break;
			default:
				break;
		}
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", op);
		queryParams.put("vw", "nml");
		queryParams.put("amt", book_mo);
		queryParams.put("my", RMBmo);
		queryParams.put("pwy", payChannel);
		// The numeric id itself is also sent as "pcid".
		queryParams.put("pcid", Integer.toString(id));

		if (!StringUtil.isEmpty(cmccv2)) {
			queryParams.put("ydm", cmccv2);
		}

		if (pmid != null) {
			queryParams.put("pmid", pmid);
		}
		// 开阅支付需要附带 pcsid
		if (19 == id) {
			// The field holds the value stored by the last pcsid overload, or null if that
			// overload was never called.
			queryParams.put("pcsid", pcsid);
		}

		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.execute("trade", queryParams, connParams,
				rcallback, wait);
	}
	
	/**
	 * 获得一键分享的内容
	 * @param ctx
	 * @param bookId
	 * @param callback
	 * @param uiFeedback
	 * @return
	 */
	public boolean getOneShareDetails(Context ctx, String bookId,
			INBSApiCallback callback, IFeedbackUI uiFeedback) {
		// Loads share content for a book from the ad endpoint; Gson maps the whole array to a list
		// of OneShareUtil.
		HashMap<String, String> connParams = createConnParams(ctx);

		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "wxconfigV2");
		queryParams.put("ak", "tkr_android");
		queryParams.put("bid", bookId);
		INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					JSONArray array = (JSONArray) result;
					List<OneShareUtil> shareUtils = null;
					if (array != null) {
						Gson gson = new Gson();
						shareUtils = gson.fromJson(array.toString(), new TypeToken<List<OneShareUtil>>() {}.getType()); 
					}
					super.onFinished(shareUtils);
				} catch (Exception e) {
					super.onFinished(null);
				}
			}
			
			@Override
			public void onFailed(NBSError err) {
				// Failures reach the caller with a null error.
				super.onFailed(null);
			}
		};
		
		String url = NBSConstant.URL_WEBSITE + "adv/Default.ashx";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.excuteURL(url, queryParams, connParams, proxy, uiFeedback);
	}

	// ---- members formerly in NBSApi.7.java ----
public  boolean getShareSignInfo(Context ctx,INBSApiCallback callback)
{
    // Loads share sign-in info; the first object is mapped by Gson to OneShareInfo, and a missing
    // first object gives null.
    HashMap<String, String> connParams = createConnParams(ctx);
    HashMap<String, String> queryParams = this.createQueryParams(true);
    queryParams.put("op", "getShareSignInfo");
    queryParams.put("ak", "tkr_android");
    INBSApiCallback callback_pr = new NBSApiCallbackProxy(callback) {
        @Override
        public void onFinished(Object data) {
        	try{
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
	// Submits a share sign-in with its own callback; the answer's "rs" is read and discarded, so
	// only excuteURL's return value comes back to the caller.
	HashMap<String, String> connParams = createConnParams(ctx);
    HashMap<String, String> queryParams = this.createQueryParams(true);
    queryParams.put("op", "summitShareSign");
    queryParams.put("ak", "tkr_android");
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

/**
 * Reports a click count; a count of zero or less returns false without a request, and the position
 * and value keys are sent only when non-empty.
 */
public boolean upLoadOnClickCount(Context ctx, String clickPosition,
		String clickValue, int count, INBSApiCallback callback) {

	boolean result = false;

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

	Random random = new Random();
	String sRndNNumber = Integer.toString(random.nextInt());
	// A random number changes the query between otherwise equal reports.
	queryParams.put("rnd", sRndNNumber);

	INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
		@Override
		public void onFinished(Object data) {
			// The caller gets null whatever the server answered.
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
	// Short form that passes isRemebPay as false.
	return this.downBatchChapter(ctx, book_id, volume_id, chapter_index, cx,
			isCfeeChpater, pst, isNeedVip, pmid, paykey, CFPTID, buyURL, OrderId,
			consum_key, onlyTelComfirmURL, false,isfc, callback, feedbackUI);
}

public boolean downBatchChapter(final Context ctx, String book_id,
		String volume_id, int chapter_index, int cx, boolean isCfeeChpater,
		String pst,final boolean isNeedVip,final  String pmid, String paykey, String CFPTID,
		String buyURL, String OrderId, String consum_key, final String onlyTelComfirmURL,boolean isRemebPay,final int isfc,
		INBSApiCallback callback, IFeedbackUI feedbackUI) {

	// Requests keys for a batch of cx chapters starting at chapter_index. The index is zero-based
	// and sent one-based: 0 becomes "1".
	HashMap<String, String> connParams = this.createConnParams(ctx);
	HashMap<String, String> queryParams = this.createQueryParams(true);
	queryParams.put("op", "downloadbatchcachekey");
	queryParams.put("ak", "tkr_android");
	queryParams.put("bid", book_id);
	queryParams.put("svid", volume_id);
	queryParams.put("soid", Integer.toString(chapter_index + 1));
	queryParams.put("rgc", Integer.toString(cx));
	queryParams.put("isc", Boolean.toString(isCfeeChpater));
	// The pmid argument is sent as "pmd", and below it also controls whether paykey and CFPTID are
	// sent as "pmid" and "upmid".
	queryParams.put("pmd",pmid);

	// The remember flag is sent only for a confirmed request; "CONFIRMED" with isRemebPay true
	// sends "isrm" 1 and also pst "CONFIRMED".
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
					// An answer with "st" becomes batch pay info; otherwise non-VIP requests get a
					// list from parseJson and VIP requests one info from the first object.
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
					// An empty answer or a parse error gives the caller null.
					super.onFinished(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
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
	boolean result = executer.execute("book", queryParams, connParams,
			_callback, feedbackUI);
	return result;
}

	/**
	 * Claims a free VIP offer; an empty atid returns false without a request.
	 */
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
					if (jsonArray.length() > 0){
						JSONObject firstRs = jsonArray.getJSONObject(0);
						// A message answer gives null; otherwise "pmid" is parsed to an Integer, 0
						// when empty, so "7" gives 7 and a non-numeric value gives null through
						// the catch.
						if(firstRs.has("ms")){
							super.onFinished(null);
						}else{
							int pmid = 0;
							String pmidStr = firstRs.getString("pmid");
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

	/**
	 * Submits an activity sign-in with fixed "pmid" and "isrs" values; an empty atid returns
	 * false.
	 */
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
		queryParams.put("pmid", "1");
		queryParams.put("isrs","true");
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
					JSONArray jsonArray = (JSONArray) data;
					if (jsonArray.length() > 0){
						JSONObject firstRs = jsonArray.getJSONObject(0);
						if(firstRs.has("ms")){
							// The caller gets the "ms" value as stored in the JSON object, which
							// need not be a string, or null.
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

	/**
	 * Loads the sign-in activity with the channel id; the answer is passed on unchanged.
	 */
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
		// Fetches a static book JSON file built by getBookDetailJsonUrl, with no query map,
		// headers or body.
		String bookRemDetailUrl = this.getBookDetailJsonUrl(bid);
        NBSApiExecuter executer = new NBSApiExecuter(ctx);
        INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object data) {
            	try {
					JSONArray jsonArray = (JSONArray) data;
					NBSBookInfo info = null;
					// An empty answer passes null; otherwise NBSBookInfo.fromJSON parses the
					// array.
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
        boolean result = executer.excuteURL(bookRemDetailUrl, null, null, _callback, freedbackUI, null);
        return result;
	}

	/**
	 * Loads a book's recommendation text; the caller gets "decp" or null.
	 */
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
		// Posts local book data as the form field "ulbd" to the statistics endpoint; a null
		// argument sends no body.
		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "submituserlocalbookdata");
	 	queryParams.put("ak", "tkr_android");
	 	NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean isOk = executer.excuteURL("http://total.bookapp.example/v1/system/",
				queryParams, connParams, callback, freedbackUI,  localBooks!=null?"ulbd="+localBooks:localBooks);
		return isOk;
	}

	/**
	 * Posts an error report: a separator line, then time, version, build code, brand, device, the
	 * user name when known, and the stack trace.
	 */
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
		// The user name comes from the shared ApplicationInfo.nbsApi instance, not necessarily
		// this one.
		String userName = ApplicationInfo.nbsApi.getUserName();
		// The newline follows only the user name, so without one the trace starts right after
		// "device=…;".
		if(!StringUtil.isEmpty(userName))sb.append("username=").append(userName).append(";\n");
		sb.append(stackTrace).append("\n");
		String s = sb.toString();

		// The server's answer is ignored.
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
		// Requests a share gift for a book; an empty book id returns false.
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
					// A parse error gives "" here, while an answer without "ms" gives null.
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
		// Sends an invite code as "un" with a fixed "atid"; an empty code returns false, and the
		// raw callback is used.
		if(StringUtil.isEmpty(yqnumber)){
			return false;
		}

		HashMap<String, String> connParams = this.createConnParams(ctx);
		HashMap<String, String> queryParams = this.createQueryParams(true);
		queryParams.put("op", "touserinvite");
		queryParams.put("ak", "tkr_android");
		queryParams.put("atid", "50");
		queryParams.put("un", yqnumber);
		NBSApiExecuter executer = new NBSApiExecuter(ctx);
		boolean result = executer.execute("user",
				queryParams, connParams, callback, uiFeedback);
		return result;
	}

	/**
	 * Loads hot search words from the URL built by getHotSearch; the callback is called directly,
	 * and if it throws, the base proxy gets null.
	 */
	public boolean GetHotSearch(final Context ctx, final INBSApiCallback callback, IFeedbackUI uiFeedback) {
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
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
		// getHotSearch returns null when nobody is logged in, and that URL is still handed to the
		// executer.
		String url = getHotSearch(ctx);
		boolean result = executer.excuteURL(url, null, null, _callback, uiFeedback);
		return result;
	}

	/**
	 * Same flow as GetHotSearch for the books matching the like keyword.
	 */
	public boolean GetLike(final Context ctx, final INBSApiCallback callback, IFeedbackUI uiFeedback,String like) {
		INBSApiCallback _callback = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object data) {
				try {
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

	/**
	 * Store page URLs from here on carry no token; getHomeUrlImpl adds only app key, login mode,
	 * screen sizes, version and app type.
	 */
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

	/**
	 * Goes through getChoseUrlImpl, which formats the same query as getHomeUrlImpl.
	 */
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

	/**
	 * Help page with a fixed op name instead of a constant.
	 */
	public String getHelpUrl(Context ctx) {
		String url = getHomeUrlImpl(ctx, "Helpinfo");
		return url;
	}

	// ---- members formerly in NBSApi.8.java ----
	// Builds the URLs of the book store and related pages.
    public String getUserUrl(Context context) {
        // User center page, which carries the token.
        return getUserUrlImpl(context, "user");
    }

    /**
     * Returns null without a session. The token is URL-encoded, "lw" tells "ul" from "dl", and
     * "sc" and "msc" come from the screen height: a height of 1280 gives 768 for both.
     */
    private String getUserUrlImpl(Context context, String op) {
        if (!isLogin())
            return null;
        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s/index" + "?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s", op,
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * URL that reports a five-star rating, with the activity id from
     * ChargeCenter.perfect_comment_id; null without a session.
     */
    public String submitFiveStarPraise(Context context) {
        if (!isLogin())
            return null;
        String url = String.format(NBSConstant.URL_WEBSITE + "User/" + "?vw=nml&op=%s&atid=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s", "updateuserfivestars",
                ChargeCenter.perfect_comment_id, URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    public String getClassifyUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_CLASSIFIED);
    }

    public String getActivityUrl(Context context) {
        return getActivityUrl(context, NBSConstant.OP_ACTIVITY);
    }

    /**
     * Category list page with token; null without a session.
     */
    public String getClassifyList(Context context) {
        if (!isLogin())
            return null;
        String url = String.format(NBSConstant.URL_BOOK_STORE + "classified/Index" + "/?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * Uses a fixed version and channel in the query instead of ApplicationInfo.version.
     */
    public String getHotSearch(Context context) {
        if (!isLogin())
            return null;
        String url = null;
        URLEncoder.encode(getToken());
        url = String.format(NBSConstant.URL_WEBSITE + "Book/" + "?vw=nml&op=%s&tk=%s&ak=tkr_android&vsn=2000000&cid=0",
                "getremkeyword", URLEncoder.encode(getToken())

        );
        return url;
    }

    /**
     * The keyword is URL-encoded before it goes into "bton".
     */
    public String getLikeUrl(Context context, String like) {
        if (!isLogin())
            return null;
        String url = null;
        URLEncoder.encode(getToken());
        url = String.format(NBSConstant.URL_WEBSITE_V3 + "Book/" + "?vw=nml&op=%s&tk=%s&ak=tkr_android&&bton=%s&apptype=%s",
                "getbookfrombton", URLEncoder.encode(getToken()), URLEncoder.encode(like), "5");
        return url;
    }

    /**
     * Store page named by op with token; null without a session.
     */
    public String getActivityUrl(Context context, String op) {
        if (!isLogin())
            return null;
        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s", op,
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * The op is followed by "&tk=", so it must already contain the "?" that starts the query.
     */
    public String getGift(Context context, String op) {
        if (!isLogin())
            return null;
        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", op,
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }

    /**
     * No session check; an absent token is encoded as the empty string only when loginInfo is
     * null.
     */
    public String getMyActivityUrl(Context context) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "User/Promotion" + "/?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }

    /**
     * With a token the query starts with it; a null token gives the same query without "tk".
     * Exceptions are swallowed and give null.
     */
    public String getScreenRecommendUrl(Context context, String baseUrl) {
        String url = null;
        try {
            if (getToken() != null) {
                url = baseUrl + String.format("?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                        URLEncoder.encode(getToken()),
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)),
                        ApplicationInfo.version, "5");
            } else {
                url = baseUrl + String.format("?ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)),
                        ApplicationInfo.version, "5");
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Returns null for an empty token or book id. The id appears twice, in the path and as "id",
     * and fromID becomes "cv": "123" gives ".../BookDetail/Index/123.chtml?id=123&...".
     */
    public String getBookDetailUrl(Context context, String bookId, String fromID) {
        String token = getToken();
        if (ValueUtil.isStrEmpty(token)) {
            return null;
        }
        if (StringUtil.isEmpty(bookId)) {
            return null;
        }
        String url = null;
        if (!NBSConstant.OP_MAIN.equals("home")) {
            url = String.format(NBSConstant.URL_BOOK_STORE + "BookDetail/Index" + "/%s.chtml?id=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s", bookId, bookId,
                    URLEncoder.encode(token),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    fromID,
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version);

        } else {
            url = String.format(NBSConstant.URL_BOOK_STORE + "BookDetail/Index" + "/%s.chtml?id=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s", bookId, bookId,
                    URLEncoder.encode(token),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    fromID,
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version);
        }
        return url;
    }

    private String getChoseUrlImpl(Context context, String op) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "?ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                op,
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * No token and no session check, so these pages can be opened before login.
     */
    private String getHomeUrlImpl(Context context, String op) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "?ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                op,
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * User page named by urlType with token; null without a session.
     */
    public String getWapUrl(Context context, String urlType) {
        if (!isLogin())
            return null;
        String url = String.format(NBSConstant.URL_BOOK_STORE + "User/%s" + "?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                urlType,
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * Token and login mode are read from the shared ApplicationInfo.nbsApi instance.
     */
    public String getBookStoreSeachURL(Context context) {
        String serachBaseUrl = String.format(NBSConstant.URL_BOOK_STORE + "search/index" + ".chtml?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()),
                ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return serachBaseUrl;
    }

    /**
     * The keyword is inserted as given and must be encoded by the caller; "lw" is fixed to "ul".
     */
    public String getBookSeachURL(Context context, String word) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "Search/List" + "?tk=%s&ak=tkr_android&keyword=%s&lw=ul&ism=1&sc=&target=_blank&opvn=2&vsn=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()),
                word,
                ApplicationInfo.version);
        return url;
    }

    /**
     * Comment page of a book with token.
     */
    public String getBookComment(Context context, String bookId) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "BookDetail/Comment" + "/%s.chtml?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                bookId,
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    public String getFreeBookUrl(Context context) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "/Class/List1" + "/xsmf.chtml?cv=xsmf" + "&target=_blank&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    public String getPayWay(Context context) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "User" + "/Payway?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * The JSON argument is URL-encoded; user id, kf and name are inserted as given.
     */
    public String getBank(Context context, String userId, String kf, String name, String json) {
        String url = null;
        url = String.format(NBSConstant.URL_BOOK_STORE + "User/Bank" + "?pcid=1&uid=%s&m=%s&pcht=bank&target=_blank&tdn=%s&gn=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                userId,
                kf,
                name,
                URLEncoder.encode(json),
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }

    /**
     * The batch number is encoded, and total is printed in decimal by the %s format.
     */
    public String getBatchChapter(Context context, String oid, String svid, String bid, String batchNO, int total, String fromID) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "BookDetail/BatchDownload" + "?oid=%s&svid=%s&bid=%s&bn=%s&total=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s",
                oid, svid, bid, URLEncoder.encode(batchNO), total, URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                fromID,
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }

    public String getUserLevel(Context context) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "Task" + "/Note?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }


    /**
     * Both placeholders take the same book id, once as a folder and once in the file name.
     */
    public String getBookDetailJsonUrl(String bookID) {
        return String.format("http://rm2.books.example/book/%s/bdu_%s_4.json", bookID, bookID);
    }

    /**
     * Picks the width class from the display height: up to 960 gives 640, up to 1280 gives 768, up
     * to 1920 gives 1080. Taller screens keep the initial 640, so 2560 gives 640.
     */
    public int getDisplayWidthRange(Context ctx) {
        int height = AndroidUtil.getDisplayHeight(ctx);
        int ret = 640;
        if (height <= 960) {
            ret = 640;
        } else if (height > 960 && height <= 1280) {
            ret = 768;
        } else if (height > 1280 && height <= 1920) {
            ret = 1080;
        }
        return ret;
    }

    /**
     * Like getDisplayWidthRange but up to 800 gives 480; heights from 801 to 960 and above 1920
     * keep 640, so 900 gives 640.
     */
    public int getMSCDisplayWidth(Context ctx) {
        int height = AndroidUtil.getDisplayHeight(ctx);
        int ret = 640;
        if (height <= 800) {
            ret = 480;
        } else if (height > 960 && height <= 1280) {
            ret = 768;
        } else if (height > 1280 && height <= 1920) {
            ret = 1080;
        }
        return ret;
    }

    /**
     * Returns null for an empty page. ccu is followed directly by the extra text, so "abc" with
     * "&ishide=1" gives "cv=abc&ishide=1&tk=…"; a null token is sent as empty.
     */
    public String getBookStoreBaseUrl(Context ctx, String actionPage,
                                      String ccu, String addParamIfnotNull) {
        if (StringUtil.isEmpty(actionPage))
            return null;

        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "/?cv=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                actionPage,
                ccu,
                addParamIfnotNull == null ? "" : addParamIfnotNull,
                URLEncoder.encode(getToken() == null ? "" : getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(ctx)),
                Integer.toString(getMSCDisplayWidth(ctx)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * Maps ad type codes to page names ignoring case; unknown or null types give null.
     */
    private String getActionPageStr(String type) {
        String actionPage = null;
        if (type != null) {
            if (type.equalsIgnoreCase("hot"))
                actionPage = "Hot";
            else if (type.equalsIgnoreCase("free"))
                actionPage = "LimitFree";
            else if (type.equalsIgnoreCase("sale"))
                actionPage = "SalePrice";
            else if (type.equalsIgnoreCase("bl"))
                actionPage = "List";
            else if (type.equalsIgnoreCase("blr"))
                actionPage = "List1";
        }
        return actionPage;
    }

    /**
     * The extra keys are added for the list types only; "blr" gives "Classified/List1" with
     * "&ishide=1&target=_blank".
     */
    public String getClassifiedUrl(Context ctx, NBSAdInfo data) {
        String url = null;
        String actionPage = getActionPageStr(data.type);
        if (actionPage != null) {
            String ccu = data.goUrl;
            String addStr = null;

            if (data.type.equalsIgnoreCase("bl")
                    || data.type.equalsIgnoreCase("blr"))
                addStr = "&ishide=1&target=_blank";
            url = getBookStoreBaseUrl(ctx, "Classified" + "/" + actionPage, ccu, addStr);
        }
        return url;
    }

    public String getChannelUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Index";
        String ccu = data.goUrl;
        String addStr = null;
        return getBookStoreBaseUrl(ctx, "Channel" + "/" + actionPage, ccu, addStr);
    }

    public String getCooperationUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Index";
        String ccu = data.goUrl;
        String addStr = "&target=_blank";
        return getBookStoreBaseUrl(ctx, "Cooperation" + "/" + actionPage, ccu, addStr);
    }

    /**
     * The ad's goUrl becomes "atid", followed by "&bn=1".
     */
    private String getPromotionUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Activity" + "/BookActivityDetail";
        String url = null;

        String addStr = "&bn=1";

        if (!StringUtil.isEmpty(actionPage)) {
            url = String.format(NBSConstant.URL_BOOK_STORE + "%s/" + "?atid=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    actionPage, data.goUrl,
                    addStr == null ? "" : addStr,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(ctx)),
                    Integer.toString(getMSCDisplayWidth(ctx)),
                    ApplicationInfo.version, "5");
        }
        return url;
    }

    /**
     * A subject link that already points into the store, compared ignoring case, gets the session
     * keys appended with "?" or "&" as needed: "…/x?a=1" gets "&tk=…". Other values are passed as
     * "cv" to the subject page.
     */
    private String getSubjectUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Subject" + "/rmzt.chtml";
        String url = null;
        String ccu = data.goUrl;
        String addStr = "";
        if (StringUtil.isEmpty(ccu))
            return null;

        if (ccu.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            url = String.format("%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    ccu,
                    ccu.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(ctx)),
                    Integer.toString(getMSCDisplayWidth(ctx)),
                    ApplicationInfo.version, "5");
        } else {

            url = getBookStoreBaseUrl(ctx, "Class" + "/" + actionPage, ccu, addStr);
        }

        return url;
    }

    /**
     * Store links get token and screen keys appended the same way; other links are returned as
     * they are, without the token.
     */
    private String getWebADUrl(Context ctx, String goUrl) {
        if (StringUtil.isEmpty(goUrl))
            return null;

        String url = null;
        if (goUrl.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            url = String.format("%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    goUrl,
                    goUrl.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(ctx)),
                    Integer.toString(getMSCDisplayWidth(ctx)),
                    ApplicationInfo.version, "5");
        } else {
            url = goUrl;
        }

        return url;
    }

    /**
     * The checks run in order and the first match wins, so an ad that is both a book detail and of
     * type "hot" opens the book page. getActivityUrl ignores the ad, and no match gives null.
     */
    public String getUrl(Context ctx, NBSAdInfo data) {
        String url = null;
        if (data.isBookDetail()) {
            url = getBookDetailUrl(ctx, data.goUrl, "usertip");
        } else if (data.isActivity()) {
            url = getActivityUrl(ctx);
        } else if (getActionPageStr(data.type) != null) {
            url = getClassifiedUrl(ctx, data);
        } else if (data.isSpecSub()) {
            url = getChannelUrl(ctx, data);
        } else if (data.isWebAD()) {
            url = getWebADUrl(ctx, data.goUrl);
        } else if (data.isCooperation()) {
            url = getCooperationUrl(ctx, data);
        } else if (data.isPromotion()) {
            url = getPromotionUrl(ctx, data);
        } else if (data.isSubject()) {
            url = getSubjectUrl(ctx, data);
        }

        return url;
    }

    /**
     * getiAdvType must not be null; types other than the three listed give null.
     */
    public String getGuideUrl(Context context, AdvertInfo advertInfo) {
        String goUrl = advertInfo.getVcGoUrl();

        if (advertInfo.getiAdvType().equals("11")) { // 显示图书
            return getBookDetailUrl(context, goUrl, "usertip");
        } else if (advertInfo.getiAdvType().equals("12")) {
            return getRecommandUrl(context, goUrl);
        } else if (advertInfo.getiAdvType().equals("13")) {
            //打开网页
            return getWebADUrl(context, goUrl);
        }
        return null;
    }

    /**
     * Same rule as getWebADUrl: store links get session keys, others pass through.
     */
    private String getRecommandUrl(final Context context, String goUrl) {
        if (StringUtil.isEmpty(goUrl))
            return null;

        String url = null;
        if (goUrl.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            url = String.format("%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    goUrl,
                    goUrl.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version, "5");
        } else {
            url = goUrl;
        }

        return url;

    }

    /**
     * Asks the ad service for the adverts of the given types (comma-separated advert type ids)
     * and hands them on as an ArrayList of AdvertInfo, mapped by Gson from the "dt" objects.
     */
    public void getAdvertInfo(Context context, String tab, INBSApiCallback callback) {
        HashMap<String, String> connParams = createConnParams(context);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getadvertinfo");
        queryParams.put("ak", "tkr_android");
        queryParams.put("tab", tab);
        INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // The caller gets null when parsing fails; no onFailed override exists, and
                // excuteURL's result is not returned.
                ArrayList<AdvertInfo> adverts = null;
                try {
                    JSONArray array = (JSONArray) result;
                    if (array != null) {
                        adverts = new Gson().fromJson(array.toString(),
                                new TypeToken<ArrayList<AdvertInfo>>() {}.getType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onFinished(adverts);
            }
        };
        String url = NBSConstant.URL_WEBSITE + "adv/Default.ashx";
        new NBSApiExecuter(context).excuteURL(url, queryParams, connParams, proxy, null);
    }

	// ---- members formerly in NBSApi.9.java ----
	/**
	 * 广告
	 * **/
	public void downloadAdvertImage(final Context ctx,AdvertInfo info){
		// Downloads an ad image into the cover directory named after the ad title, unless the file
		// exists or there is no external storage.
		String path = AndroidHardware.getExternalStoragePath();
		if(path==null || ValueUtil.isEmpty(info)){
			return;
		}
		String url =info.getVcImgUrl();
		String title =info.getVcFstTitle();
		try {
			int index = url.lastIndexOf('.');									//获取文件后缀名
			// The extension is taken from the last '.' when it sits at index 7 or later; otherwise
			// nothing is downloaded.
			if(index >= 7){
				String exName = url.substring(index);
				String coverDir = StorageService.getCoverfDir() + "/";
				String fileName = coverDir+title+exName;		//文件存储路径
				File saveFile = new File(fileName);
				File saveDir = saveFile.getCanonicalFile().getParentFile();
				// The file must land directly in the cover directory; a title such as "a/b"
				// resolves to cover/a and is skipped.
				if(saveDir == null || !saveDir.equals(new File(coverDir).getCanonicalFile())){
					return;
				}
				if(!saveFile.exists()){
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.download(url, fileName, true, new RequestCallBack<File>() {
						
						@Override
						public void onSuccess(ResponseInfo<File> resInfo) {
							// The saved path is stored under "hasAdvertImage" with ReferenceUtils;
							// failures are ignored.
							String curURL= resInfo.result.getPath();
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
		// Only code -1 clears the token; afterwards getToken returns null and createQueryParams
		// leaves "tk" out.
		if (-1 == code && !ValueUtil.isEmpty(loginInfo)) {
			loginInfo.token = null;
			System.out.println("重新登录...");
		}
	}

	/***
	 * 刷新book的vct,es 字段
	 * **/
	protected void updateBookInfo(NBSBookInfo nbsbook){
		// Needs a logged-in user name; a non-numeric book id throws and is caught.
		if(ValueUtil.isEmpty(nbsbook))return;
		String userName = loginInfo.userName;
		if(ValueUtil.isStrEmpty(userName))return;
		try {
			long BookId =Long.parseLong(nbsbook.id);
			List<BookNetMark> cloudBookList = AppManager.instance.getCloudBookList();
			
			if(ValueUtil.isListNotEmpty(cloudBookList)){
				
				for(BookNetMark netBook :cloudBookList ){
					BookUrl url = netBook.Url;
					if( ValueUtil.isNotEmpty(url) && ValueUtil.isNotEmpty(url.netBookId)){
						long nbookid = url.netBookId;
						
						// Marks whose netBookId equals the book id get the new volume count as
						// text and the new "es"; id "42" matches 42.
						if(BookId == nbookid){
							netBook.vct =""+nbsbook.volumeCount;
							netBook.es =nbsbook.es;
						}
					}
				}
			}
			// The list is written back even when no mark matched.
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
		// Share page with token and screen keys.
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
		// Loads member options from the V3 config endpoint; each object is mapped by Gson, and an
		// empty answer gives null.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "MemberConfig");
		
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {
			@Override
			public void onFinished(Object retVal) 
			{
				try {
					JSONArray array = (JSONArray)retVal;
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
					// Parse errors and server failures both reach the caller with a null error.
					super.onFailed(null);
				}
			}
			
			@Override
			public void onFailed(NBSError error)
			{
				super.onFailed(null);
			}
		};
		
		String url = NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		exe.excuteURL(url, queryParams, connParams,proxy,uiFeedback);
	}
	
	/**
	 * Score shop page with token.
	 */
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
		// Daily sign-in page with token.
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
        // Loads sign-in state from the V3 promotion endpoint; the first object is mapped to
        // SignInfo, and an empty answer throws and gives null.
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
	
	/**
	 * Submits the sign-in and parses the answer the same way as getUserSign.
	 */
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
        // Loads newcomer tasks; unlike sign-in, a parse error is reported through onFailed with a
        // null error.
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
	
	/**
	 * Marks a task with a fixed "taskst"; the caller is told only when "rs" is 1, and any other
	 * answer produces no callback.
	 */
	public boolean subbmitUserTask(final int taskid,Context ctx,INBSApiCallback inCallback,IFeedbackUI uiFeedback){
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "summitusertask");    
        queryParams.put("ak", "tkr_android");
        queryParams.put("taskid", String.valueOf(taskid));
        queryParams.put("taskst", String.valueOf(4));
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(inCallback) {			
			@Override
			public void onFinished(Object retVal) {
				try {
					JSONArray resArray = (JSONArray) retVal;
					if(resArray != null && resArray.length() > 0){
						JSONObject  jo = resArray.getJSONObject(0);
						int rs = jo.getInt("rs");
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
	
	/**
	 * Requests an SMS code without a token; the caller gets "rs" as an int, and failures are not
	 * forwarded.
	 */
	public void getSMSCode(Context ctx,String type,final String mobile,String mobkey,NBSApiCallback incallback){
		HashMap<String, String> connParams = createConnParams(ctx);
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
						super.onFinished(rst);
					}
				} catch (Exception e)
				{}
				// The flag is cleared here although this request did not set it.
				loginIsCalling = false;
			}
			@Override
			public void onFailed(NBSError error)
			{
				loginIsCalling = false;
			}
		};
		exe.execute("system", queryParams, connParams, proxy, null);
	}
	
	/**
	 * Binds a phone number with password and code; results and failures pass through unchanged.
	 */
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

	/**
	 * Registers with a phone number as user name. Unless where is 1, a successful answer also logs
	 * in locally like exUserLogin.
	 */
	public void exeRegisterNew(Context ctx,String userName,String password,String smscode,int where,NBSApiCallback inCallback){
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
					if(where != 1){
						JSONArray ary = (JSONArray)retVal;
						if(ary.length() > 0)
						{
							JSONObject r = ary.getJSONObject(0);
							loginInfo.userName = userName;
			                loginInfo.password = password;
							loginInfo.token = r.getString("tk");
			                loginInfo.isDeviceLoginMode = false;
			                onCreatUserCloudBookShelfDir(dir, loginInfo.userName);
			                saveLoginInfo();
						}
					}
				} catch (Exception e) {
				} 
				loginIsCalling = false;
				// The raw answer reaches the caller either way.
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
	
	/**
	 * Uses the execute overload that takes a full URL with the operation inside and no query map.
	 */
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
						// Both ids are optional; an empty answer produces no callback.
						if(r.has("heid"))threeReaderId.heid=r.getString("heid");
						if(r.has("woid"))threeReaderId.woid=r.getString("woid");
						super.onFinished(threeReaderId);
					}
				} catch (Exception e) {
			           e.printStackTrace();
				}
			}
		};
		executer.execute(NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx?op=readconfig&type=androidwoid", createConnParams(context),proxy);
	}
	
	/**
	 * Creates a recharge order; the title keeps the money value as it is, while "my" is cut to an
	 * int, so 9.9 is sent as "9".
	 */
	public void getAlipayInnerOrder(Context ctx,PayInfo mpayInfo,NBSApiCallback inCallback){
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("ak", "tkr_android");
		queryParams.put("op", "aopalipay");
		queryParams.put("appid", "YOUR_ALIPAY_APP_ID");
		queryParams.put("title", "充值"+mpayInfo.money+"元");
		queryParams.put("pwy", mpayInfo.channal);
		queryParams.put("my", ""+(int)mpayInfo.money);
		queryParams.put("amt", ""+mpayInfo.bookMoney);
		// pmid is sent only when non-empty.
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
	
	/**
	 * Loads help content by type from the "Helpinfo" category; the "ak" key comes from
	 * createQueryParams.
	 */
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
