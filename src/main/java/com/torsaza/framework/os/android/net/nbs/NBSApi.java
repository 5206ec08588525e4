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

/**
 * Client for the NBS server's login, registration and download calls. Login state lives in
 * loginInfo; each async call sets loginIsCalling before the request and clears it in both
 * onFinished and onFailed, except userLogout and logout, which never touch it.
 */
public final class NBSApi {
	private NBSCategoryInfoSet categories;
	private NBSCategoryInfoSet rank;

	private NBSUserInfo userInfo;
	private NBSLoginInfo loginInfo;
	private boolean loginIsCalling;
	
	private String pcsid;
    	private String pmid;
	
	public NBSApi() {
		this(new NBSLoginInfo());
	}
	
	public NBSApi(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}
	
	public void setLoginInfo(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}
	
	public String getToken() {
		return this.loginInfo == null ? "" : this.loginInfo.token;
	}
	
	public String getUserID(){
		return this.loginInfo.userID;
	}
	public String getUserName(){
		 return this.loginInfo.userName != null ? this.loginInfo.userName : null;
	}
	
	public boolean loginIsCalling() {
		return loginIsCalling;
	}
	
	public boolean isLogin() {
		return this.loginInfo.isLogin();
	}
	
	public boolean isDeviceLogin() {
		return this.loginInfo.isDeviceLogin();
	}
	
	public boolean isAccountLogin() {
		return this.loginInfo.isAccountLogin();
	}
	
	public String getBookStoreVersion() {
		String storeVersion = this.loginInfo.bookStoreVersion;
		return storeVersion;
	}
	
	/**
	 * Returns true when the given userInfo is null, has no modified time, or has a time different
	 * from the one stored at login. It returns false when the stored time is empty or
	 * StorageService has no instance. As a side effect, it copies the login user name into
	 * userInfo.name.
	 */
	public boolean isUserInfoNeedToUpdate(NBSUserInfo userInfo){
		if (userInfo == null) {
			return true;
		}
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
	 * A URL counts as an NBS download only when it starts with NBSConstant.URL_WEBSITE; null gives
	 * false.
	 */
	public boolean isNBSDownloadTask(String url) {
		return url != null && url.startsWith(NBSConstant.URL_WEBSITE);
	}
	
	/**
	 * Points the shared StorageService.USER_BOOKSHELF_DIR at rootDir/userName and creates it if
	 * absent. An empty or null name leaves the previous value untouched.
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
	 * Returns null when not logged in, when the book, its id or the URL is null, or when
	 * downloadType 1 is requested without an account login. Only the "pst=completed" marker is
	 * carried over from _url; the rest of it is not used.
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

		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "downloadbook");
		params.put("vid", book.id);
		params.put("ak", "tkr_android");
		
		if (_url.contains("pst=completed")) {
			params.put("pst", "completed");
		}
		
		return URLHelper.createUrl(NBSConstant.URL_WEBSITE + "book/", params);
	}

	
	
  /**
   * Does nothing if already logged in, so the callback is never called in that case.
   */
  public void deviceReg(Context context, String imei, INBSApiCallback callback) {
		if (this.loginInfo.isLogin()) {
			return;
		}
		// The "_" + imei suffix is added to the device IMEI, phone number and MAC address before
		// they are sent. For example, with imei "123" and a device IMEI "abc", the request carries
		// imei=abc_123.
		String tag = "_" + imei;
		loginIsCalling = true;
		String dir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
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
		if (imei_device != null) {
			params.put("imei", imei_device + tag);
		}
		if (mob != null && mob.length() > 0) {
			params.put("mob", mob + tag);
		}
		// Sent even when getMacAddress returns null; string concatenation then sends "null"
		// followed by the tag.
		params.put("mac", PhoneUtility.getMacAddress(context) + tag);

		NBSApiExecuter exe = new NBSApiExecuter(context);
		NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {

			@Override
			public void onFinished(Object result) {
				try {
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						// Clears any stored account name and password before applying the
						// response, so a device registration replaces an earlier account identity.
						// A later "un" field can set the name again.
						NBSApi.this.loginInfo.password = NBSApi.this.loginInfo.userName = null;
						JSONObject obj = objs.getJSONObject(0);
						NBSApi.this.loginInfo.token = obj.getString("tk");

						String lw = obj.getString("lw");
						
						if (obj.has("bsrv")) {
							NBSApi.this.loginInfo.bookStoreVersion = obj.getString("bsrv");
						}
						
						// An empty "lw" is treated as device login; any other value means device
						// login only when it equals "dl", ignoring case.
						if (StringUtil.isEmpty(lw)) {
							NBSApi.this.loginInfo.isDeviceLoginMode = true;
						} else {
							NBSApi.this.loginInfo.isDeviceLoginMode = lw.equalsIgnoreCase("dl");
						}
						if (obj.has("un")) {
							NBSApi.this.loginInfo.userName = obj.getString("un");
							onCreatUserCloudBookShelfDir(dir,NBSApi.this.loginInfo.userName);
						}
						// The state is saved before "ufut" is read, so the modified time from this
						// response is held in memory but is not in the saved copy until the next
						// save.
						saveLoginInfo();
						if(obj.has("ufut"))
						{
							NBSApi.this.loginInfo.setUserInfoMotdifiedTime(obj.getString("ufut"));
						}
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
	 * Logs in with an existing device token; it is skipped entirely when already logged in.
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
					// Unlike deviceReg, the name and password are cleared before the array is
					// checked, so even an empty response drops the stored account identity.
					NBSApi.this.loginInfo.password = NBSApi.this.loginInfo.userName = null;
					JSONArray objs = (JSONArray) result;
					if (objs.length() > 0) {
						JSONObject obj = objs.getJSONObject(0);
						NBSApi.this.loginInfo.token = obj.getString("tk");
						String lw = obj.getString("lw");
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
	 * A null token skips registration without calling the callback. Otherwise the token is stored
	 * before the device-login check in userReg runs.
	 */
	public void userReg(Context context, String token, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (token != null) {
			this.loginInfo.token = token;
			this.userReg(context, userInfo, callback, feedbackUI);
		}
	}

	/**
	 * Registration is allowed only from a device login; changeUserReg is the path used for an
	 * account login.
	 */
	public void userReg(Context context, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!this.loginInfo.isDeviceLogin()) {
			return;
		}

		exUserReg(context, userInfo, callback, feedbackUI);
	}
	
	public void changeUserReg(Context context, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!isAccountLogin()) {
			return;
		}

		exUserReg(context, userInfo, callback, feedbackUI);
	}

	private void exUserReg(Context context, NBSUserInfo userInfo, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		// Name and password are both required; a null for either returns without calling the
		// callback.
		if (userInfo == null || userInfo.name == null || userInfo.password == null) {
			return;
		}
		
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
						// userInfo is captured by the callback, so later changes to that object
						// before the response arrives change what gets stored here.
						NBSApi.this.loginInfo.userName = userInfo.name;
						NBSApi.this.loginInfo.password = userInfo.password;
						NBSApi.this.loginInfo.token = obj.getString("tk");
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
		exe.execute("user", params, connParams, cb, feedbackUI);
	}
	
	/**
	 * Token login; a null token makes this a no-op with no callback.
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

	public void userLogin(Context context, String username, String password, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		exUserLogin(context, username, password, callback, feedbackUI);
	}
	
	public void changeUserLogin(Context context, String username, String password, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		// Allowed only when an account is already logged in and both credentials are given.
		if (!isAccountLogin() || username == null || password == null) {
			return;
		}
		exUserLogin(context, username, password, callback, feedbackUI);
	}
	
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
						// The credentials are stored only after the server returns at least one
						// object; an empty array leaves loginInfo unchanged.
						NBSApi.this.loginInfo.userName = username;
						NBSApi.this.loginInfo.password = password;
						NBSApi.this.loginInfo.token = obj.getString("tk");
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
	 * Logs in by name and password, sending device details but no token. It is skipped when
	 * already logged in.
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

						if (obj.has("bsrv")) {
							NBSApi.this.loginInfo.bookStoreVersion = obj.getString("bsrv");
						}
						if(obj.has("ufut"))
						{
							NBSApi.this.loginInfo.setUserInfoMotdifiedTime(obj.getString("ufut"));
						}
						// Creates the bookshelf directory for the user name sent in the request,
						// not for any name returned by the server.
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
		exe.execute("system", params, connParams, cb);
	}

	/**
	 * Without an account login, the callback fails with error code 0 and no request is made.
	 */
	public void userLogout(Context context, INBSApiCallback callback, IFeedbackUI feedbackUI) {
		if (!this.loginInfo.isAccountLogin()) {
			if (callback != null) {
				callback.onFailed(NBSError.fromErrCode(0));
			}
			return;
		}

		HashMap<String, String> connParams = createConnParams(context);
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
						// An empty first object leaves the token unchanged; the callback then
						// receives loginInfo instead of the raw result.
						if (obj.length() > 0) {
							NBSApi.this.loginInfo.token = obj.getString("tk");
							NBSApi.this.loginInfo.isDeviceLoginMode = true;
							saveLoginInfo();
						}
					}
					super.onFinished(NBSApi.this.loginInfo);
				} catch (Exception e) {
					e.printStackTrace();
					// On a parse failure, the raw result is passed on instead of loginInfo.
					super.onFinished(result);
				}
			}
		};
		exe.execute("user", params, connParams, cb, feedbackUI);
	}

	/**
	 * There is no onFailed override, so a failed request leaves loginInfo logged in. A successful
	 * one calls logout() on loginInfo whatever the response contains.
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
				NBSApi.this.loginInfo.logout();
				super.onFinished(result);
			}
		};
		exe.execute("system", params, connParams, cb);
	}

}
