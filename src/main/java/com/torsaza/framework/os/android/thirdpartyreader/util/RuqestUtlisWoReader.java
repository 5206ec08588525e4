/*
 * Builds signed GET requests to a remote reading service and turns its answers into book content,
 * book details and chapter lists. Every request carries a timestamp, a client id, a key version, a
 * channel id and an MD5 passcode over the timestamp, CLIENTIDVALUE, the key version and a secret.
 * All requests except token fetches also carry the access token held in ThridPartyStaticManger.
 * Before asking for content, details or chapters, a verifyToken variant checks that token against
 * the expiry time and user id kept under the "WoToken" preferences, and fetches a new one through
 * GetToken or GetSynToken when it is missing, expired or belongs to another user. After a token is
 * fetched, VerifyToken asks the service for its expiry and saves it as "datetime", which later
 * checks read.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookContent;
import com.torsaza.framework.os.android.model.data.BookDetailModel;
import com.torsaza.framework.os.android.model.data.ChapterList;
import com.torsaza.framework.os.android.model.data.ChapterLstModel;
import com.torsaza.framework.os.android.model.data.CharpterInfoModel;
import com.torsaza.framework.os.android.model.data.ThreeReaderId;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.TokenResult;
import com.torsaza.framework.os.android.model.data.VerifyModel;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 联通书城相关服务
 */
public class RuqestUtlisWoReader {
	/**
	 * Shared sender for every request here: the Syn methods use sendSynRequest and get the parsed
	 * answer back, the others use sendRequest and get it in an IHttpCallback.
	 */
	private static HttpUtilsWoManger _httpUtilsWoManger = HttpUtilsWoManger.getInstance();
	private static final String WO_BASE_URL="http://iread.wo.com.cn";
	/**
	 * Used only to serialize chapter sets into the string that StorageService keeps.
	 */
	private static Gson gson = ThridPartyStaticManger.getGson();
	private final static String TIMESTAMP="timestamp";
	private final static String CLIENTID="clientid";
	/**
	 * Always goes into the passcode and is sent as clientid only by VerifyToken; the other
	 * requests send the caller's cwoid as clientid instead.
	 */
	private final static String CLIENTIDVALUE="YOUR_WO_CLIENT_ID";
	private final static String KEYVERSION="keyversion";
	private final static String KEYVERSIONValue="1";
	private final static String CHANNELID="channelid";
	private final static String PASSCODE="passcode";
	private final static String OTH_SIGN_NAME="oth_sign_name";
	private final static String OTH_USERID="oth_userid";
	private final static String OTH_NICK_NAME="oth_nick_name";
	private final static String ACCESS_TOKEN="access_token";
	private final static String CNTINDEX="cntindex";
	private final static String CHAPTERALLINDEX="chapterallindex";
	private final static String VOLUMEALLINDEX="volumeallindex";
	private final static String CHAPTERSENO="chapterseno";
	private final static String PAGE_NUM="page_num";
	private final static String PAGE_COUNT="page_count";
	private final static String SORT_TYPE="sort_type";
	private final static String TokenResult = null;

	/**
	 * Every endpoint shares the base address; each call passes the model class the answer is
	 * parsed into.
	 */
	private static String _uriGetToken = WO_BASE_URL + "/rest/apiread/user/container/11";
	private static String _urlVerifyToken =WO_BASE_URL+ "/rest/apiread/user/tokenstate/11";
	private static String _urlGetBookContent = WO_BASE_URL + "/rest/apiread/cnt/contenttext/11";
	private static String _urlGetBookInfo = WO_BASE_URL + "/rest/apiread/cnt/contentinfo/11";
	private static String _urlGetBookChapters = WO_BASE_URL + "/rest/apiread/cnt/chapters/11";

	/**
	 * 获取token
	 */
	public static void GetToken(final Context context,final String cwoid,final IRequestCallBack callBack){
		// The current user name is sent as sign name hash, user id and nickname, and is stored
		// with the token so verifyToken can see when a different user logs in.
		final String userid=ApplicationInfo.nbsApi.getUserName();
		RequestParams requestParams=new RequestParams();
		String dateNow=ThridPartyHelper.getDateNow();
		requestParams.addQueryStringParameter(TIMESTAMP , dateNow);
		requestParams.addQueryStringParameter(CLIENTID , cwoid);
		requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
		requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
		// The passcode hashes the same dateNow that is sent as TIMESTAMP, so both must come from
		// this single read of the clock.
		requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode( dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
		requestParams.addQueryStringParameter(OTH_SIGN_NAME , ThridPartyHelper.md5Encode(userid));
		requestParams.addQueryStringParameter(OTH_USERID , userid);
		requestParams.addQueryStringParameter(OTH_NICK_NAME , userid);
		_httpUtilsWoManger.sendRequest(HttpRequest.HttpMethod.GET, requestParams, _uriGetToken, TokenResult.class,
				new IHttpCallback() {
					@Override
					public void onFinished(Object result) {
						// A null or failed answer goes to onError; here the result is assumed to
						// be a TokenResult.
						final TokenResult json = (TokenResult)result;
						// The static token is set before VerifyToken runs, because VerifyToken
						// reads it from ThridPartyStaticManger rather than from json.
						ThridPartyStaticManger.setWo_Token_Acess(json.getAccess_token());
						// The caller gets the TokenResult itself; callers of verifyToken therefore
						// see either 0, a TokenResult or null.
						callBack.getResult(json);
						VerifyToken(context);
						// Preferences are written on a new thread, so a stored token may appear a
						// little after the static one.
						new Thread(new Runnable() {
							@Override
							public void run() {
								SharedPreferenceUtils.inputSP(context, "WoToken", "token",json.getAccess_token());
								SharedPreferenceUtils.inputSP(context,"WoToken", "userId",userid);
							}
						}).start();						
					}

					@Override
					public void onError(Object ex) {
						// On failure the static token and stored values stay as they were, and the
						// caller gets null.
						callBack.getResult(null);
					}
				});

	}
	/**
	 * 同步获取token
	 */
	private static void GetSynToken(final String cwoid){
		// Blocking twin of GetToken with no callback; every exception is swallowed, so callers
		// only learn the outcome through the static token.
		try{
			final String userid=ApplicationInfo.nbsApi.getUserName();
			RequestParams requestParams=new RequestParams();
			String dateNow=ThridPartyHelper.getDateNow();
			requestParams.addQueryStringParameter(TIMESTAMP , dateNow);
			requestParams.addQueryStringParameter(CLIENTID , cwoid);
			requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
			requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
			requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode( dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
			requestParams.addQueryStringParameter(OTH_SIGN_NAME , ThridPartyHelper.md5Encode(userid));
			requestParams.addQueryStringParameter(OTH_USERID , userid);
			requestParams.addQueryStringParameter(OTH_NICK_NAME , userid);
			// Waits for the answer on the calling thread; a null result means nothing is stored
			// and the old token stays in use.
			Object result=_httpUtilsWoManger.sendSynRequest(HttpRequest.HttpMethod.GET, requestParams, _uriGetToken, TokenResult.class);
			if(result!=null){
				final TokenResult json = (TokenResult)result;
				ThridPartyStaticManger.setWo_Token_Acess(json.getAccess_token());
				// Unlike GetToken, the expiry check runs on the new thread after both values are
				// stored, using the application context.
				new Thread(new Runnable() {
					@Override
					public void run() {
						SharedPreferenceUtils.inputSP(ApplicationInfo.appContext, "WoToken", "token",json.getAccess_token());
						SharedPreferenceUtils.inputSP(ApplicationInfo.appContext,"WoToken", "userId",userid);
						VerifyToken(ApplicationInfo.appContext);
					}
				}).start();
			}
		}catch (Exception ex){
			
		}

	}
	/**
	 * 校验token
	 */
	private static void VerifyToken(final Context context){
		// Fire-and-forget: no caller waits for it, and failures leave the previously stored expiry
		// in place.
		RequestParams requestParams=new RequestParams();
		String dateNow=ThridPartyHelper.getDateNow();
		requestParams.addQueryStringParameter(TIMESTAMP , dateNow);
		requestParams.addQueryStringParameter(CLIENTID , CLIENTIDVALUE);
		requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
		requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
		requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode(dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
		requestParams.addQueryStringParameter(ACCESS_TOKEN ,  ThridPartyStaticManger.getWo_Token_Acess());
		_httpUtilsWoManger.sendRequest(HttpRequest.HttpMethod.GET, requestParams, _urlVerifyToken, VerifyModel.class,
				new IHttpCallback() {
					@Override
					public void onFinished(Object result) {
						try {
							final VerifyModel json = (VerifyModel) result;
							String ACCESS_TOKEN_state = json.getAccess_token_state();
							String code = json.getCode();
							// Only a token state of "1" with code "0000" stores an expiry; any
							// other answer, or an exception while reading it, leaves "datetime"
							// unchanged.
							if (json != null && ACCESS_TOKEN_state != null && code != null && ACCESS_TOKEN_state.equals("1") && code.equals("0000"))
							{
								// Saved as the service returns it; both verifyToken variants later
								// parse it with the pattern "yyyy-MM-dd hh:mm:ss".
								SharedPreferenceUtils.inputSP(context, "WoToken", "datetime",json.getExpire_time());
							}
						} catch (Exception ex) {
						}

					}

					@Override
					public void onError(Object ex) {

					}
				});




	}
	/**
	 * Verifies the token, using the values kept in "SharedPreferences"
	 * @param cwoid
	 * @param callBack
	 */
	@SuppressLint("NewApi")
	private static void verifyToken(final String cwoid ,final IRequestCallBack callBack) {
		// Checks the in-memory token first and falls back to the stored token only when it is null
		// or empty.
		String token =  ThridPartyStaticManger.getWo_Token_Acess();
		//首先从静态变量里取
		if (null != token && !token.isEmpty()){
			try {
	            String datetime = SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "datetime", "");
	            Date dateNow = new Date();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	            // A token with no stored expiry counts as valid: the callback gets 0 and nothing
	            // is fetched.
	            if (datetime == null || datetime.isEmpty()) {
	            	callBack.getResult(0);
	            } else {
	                Date date = df.parse(datetime);
	                // An expiry at or before now fetches a new token, and GetToken answers the
	                // callback; e.g. expiry 10:00 and now 10:00 means fetch.
	                if (dateNow.getTime() >= date.getTime()) {
	                	GetToken(ApplicationInfo.appContext, cwoid, callBack);
	                } else {
	                	callBack.getResult(0);
	                }
	            }
	        } catch (Exception e) {
	        }
		} else {
				// Reached when no token is in memory, such as after a restart, so the stored
				// token, its user and its expiry decide.
				String usersIds =  ApplicationInfo.nbsApi.getUserName();
            	String SPtoken =  SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "token", "");
            	String SPuserId =  SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "userId", "");
            	String datetime =  SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "datetime", "");
	            Date dateNow = new Date();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	            // An empty stored token always means a fresh fetch.
	            if (SPtoken == null || StringUtil.isEmpty(SPtoken)) {
	            	GetToken(ApplicationInfo.appContext, cwoid, callBack);
	            } else {
	                try {
	                    Date date = df.parse(datetime);
	                    // The stored token is reused only when it belongs to the current user, is
	                    // non-empty and has not expired; any miss fetches a new one.
	                    if ( TextUtils.equals(usersIds, SPuserId) && !SPtoken.isEmpty() && dateNow.getTime() < date.getTime()) {
	                    	callBack.getResult(0);	// 已经成功获取token
	                    } else {
	                        GetToken(ApplicationInfo.appContext, cwoid, callBack);
	                    }
	                } catch (ParseException e) {	                    
	                    // An empty or unparseable expiry also leads to a fresh fetch.
	                    GetToken(ApplicationInfo.appContext, cwoid, callBack);
	                }
	            }
		}
	}
	/**
	 * Verifies the token, using the values kept in "SharedPreferences"
	 * @param cwoid
	 */
	@SuppressLint("NewApi")
	private static void verifyToken(final String cwoid) {
		// Blocking variant: it returns only after any GetSynToken call has finished, so the
		// caller's next read of the static token sees the renewed value.
		String token =  ThridPartyStaticManger.getWo_Token_Acess();
		//首先从静态变量里取
		if (null != token && !StringUtil.isEmpty(token)){
			try {
	            String datetime = SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "datetime", "");
	            Date dateNow = new Date();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	            // Unlike the callback variant, a missing expiry simply keeps the in-memory token.
	            if (!StringUtil.isEmpty(datetime)) {
            		Date date = df.parse(datetime);
            		if (dateNow.getTime() >= date.getTime()) {
    					GetSynToken(cwoid);
    				}
	            }
	        } catch (Exception e) {
	        }
		} else {
				String usersIds =  ApplicationInfo.nbsApi.getUserName();
            	String SPtoken =  SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "token", "");
            	String SPuserId =  SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "userId", "");
            	String datetime =  SharedPreferenceUtils.getSP(ApplicationInfo.appContext,  "WoToken", "datetime", "");
	            Date dateNow = new Date();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	            // An empty stored token fetches a new one synchronously.
	            if (SPtoken == null || SPtoken.isEmpty()) {
	            	GetSynToken(cwoid);
	            } else {
	                try {
	                    // An empty or unparseable expiry throws here and keeps the stored token
	                    // without fetching; note that the stored token is not copied into the
	                    // static field on this path.
	                    Date date = df.parse(datetime);
	                    // Same rule as the callback variant, inverted: another user, an empty
	                    // token or an expired date triggers a fetch.
	                    if ( !TextUtils.equals(usersIds, SPuserId) || SPtoken.isEmpty() || dateNow.getTime() >= date.getTime()) {
	                        GetSynToken(cwoid);
	                    }
	                } catch (ParseException e) {
	                }
	            }
		}
	}

	/**
	 * 获取书的章节的内容
	 */
	public static BookContent GetSynBookContent(final String cntindex,final String chapterallindex,final String volumeallindex,final String chapterseno,final String cwoid){
		// Callers always start with one retry allowed.
		return GetSynBookContent(cntindex, chapterallindex, volumeallindex, chapterseno, cwoid, true);
	}

	/** retry: an expired-token answer may renew the token and ask once more. */
	private static BookContent GetSynBookContent(final String cntindex,final String chapterallindex,final String volumeallindex,final String chapterseno,final String cwoid,final boolean retry){
		try{
			// Runs first so that the ACCESS_TOKEN read below picks up a token renewed during this
			// call.
			verifyToken(cwoid);
			RequestParams requestParams=new RequestParams();
			String dateNow=ThridPartyHelper.getDateNow();
			requestParams.addQueryStringParameter(TIMESTAMP , dateNow);	
			requestParams.addQueryStringParameter(CLIENTID , cwoid);		
			requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
			requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
			requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode(dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
			requestParams.addQueryStringParameter(ACCESS_TOKEN , ThridPartyStaticManger.getWo_Token_Acess());
			requestParams.addQueryStringParameter(CNTINDEX , cntindex);
			requestParams.addQueryStringParameter(CHAPTERALLINDEX , chapterallindex);
			requestParams.addQueryStringParameter(VOLUMEALLINDEX, volumeallindex);
			requestParams.addQueryStringParameter(CHAPTERSENO, chapterseno);
			Object result=_httpUtilsWoManger.sendSynRequest(HttpRequest.HttpMethod.GET, requestParams, _urlGetBookContent, BookContent.class);
			// A failed request returns null to the caller.
			if(result==null){
				return null;
			}else{
				BookContent bookContent = (BookContent)result;
				// Code 9999 with inner code 1002 is the answer handled as an expired token; a null
				// or non-numeric code makes parseInt throw, which ends in the catch and returns
				// null.
				if(retry && Integer.parseInt(bookContent.getCode())==9999
						&&Integer.parseInt(bookContent.getInnercode())==1002){
					RuqestUtlisWoReader.GetSynToken(cwoid);
					// The retry's answer is returned, not the stale expired-token one; retry=false
					// renews the token only once, not again for every expired-token answer.
					return RuqestUtlisWoReader.GetSynBookContent(cntindex, chapterallindex, volumeallindex, chapterseno, cwoid, false);
				}				
				return bookContent;
			}						
		}catch(Exception ex){
			// Any failure, including a bad cast or parse, gives null rather than an exception.
			return null;	
		}
		
	}
	/**
	 * 获取书的章节的内容
	 */
	public static void GetBookContent(final String cntindex,final String chapterallindex,final String volumeallindex,final String chapterseno,final String cwoid,final IRequestCallBack callBack){
		GetBookContent(cntindex, chapterallindex, volumeallindex, chapterseno, cwoid, callBack, true);
	}

	/** retry: an expired-token answer may renew the token and ask once more. */
	private static void GetBookContent(final String cntindex,final String chapterallindex,final String volumeallindex,final String chapterseno,final String cwoid,final IRequestCallBack callBack,final boolean retry){
		// This synchronous check blocks the calling thread before the request is queued.
		verifyToken(cwoid);
		RequestParams requestParams=new RequestParams();
		String dateNow=ThridPartyHelper.getDateNow();
		requestParams.addQueryStringParameter(TIMESTAMP , dateNow);	
		requestParams.addQueryStringParameter(CLIENTID , cwoid);		
		requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
		requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
		requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode( dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
		requestParams.addQueryStringParameter(ACCESS_TOKEN , ThridPartyStaticManger.getWo_Token_Acess());
		requestParams.addQueryStringParameter(CNTINDEX , cntindex);
		requestParams.addQueryStringParameter(CHAPTERALLINDEX , chapterallindex);
		requestParams.addQueryStringParameter(VOLUMEALLINDEX, volumeallindex);
		requestParams.addQueryStringParameter(CHAPTERSENO, chapterseno);
		// The answer comes back through the callback below; this method returns at once.
		_httpUtilsWoManger.sendRequest(HttpRequest.HttpMethod.GET, requestParams, _urlGetBookContent, BookContent.class,
				new IHttpCallback() {
					@Override
					public void onFinished(Object result) {
						BookContent bookContent = (BookContent)result;
						// Same expired-token test as the blocking version; a code parseInt cannot
						// read throws inside the callback, outside any try here.
						if(retry && Integer.parseInt(bookContent.getCode())==9999
								&&Integer.parseInt(bookContent.getInnercode())==1002){
							RuqestUtlisWoReader.GetSynToken(cwoid);
							RuqestUtlisWoReader.GetBookContent(cntindex, chapterallindex, volumeallindex, chapterseno,cwoid, callBack, false);
							// The retry answers the callback; the stale error is not passed on too.
							// The token is renewed once, not again for every expired-token answer.
							return;
						}
						
						// callBack may be null here, so a caller can fire the request without
						// waiting for the content.
						if(callBack!=null)
							callBack.getResult(bookContent);
					}

					@Override
					public void onError(Object ex) {
						if(callBack!=null)
							callBack.getResult(null);
					}
				});
		
	}

	/**
	 * 获取书籍详情
	 */
	public static BookDetailModel GetSynBookInfo(final String cntindex,final String cwochid,final String cwoid){	
		// Blocking fetch of book details with no expired-token retry; cwochid takes no part in the
		// request.
		try{
			verifyToken(cwoid);
			RequestParams requestParams=new RequestParams();
			String dateNow=ThridPartyHelper.getDateNow();
			requestParams.addQueryStringParameter(TIMESTAMP , dateNow);
			requestParams.addQueryStringParameter(CLIENTID , cwoid);	
			requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
			requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
			requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode( dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
			requestParams.addQueryStringParameter(ACCESS_TOKEN , ThridPartyStaticManger.getWo_Token_Acess());
			requestParams.addQueryStringParameter(CNTINDEX , cntindex);
			// Waits for the answer; null or any exception returns null.
			Object result=_httpUtilsWoManger.sendSynRequest(HttpRequest.HttpMethod.GET, requestParams, _urlGetBookInfo, BookDetailModel.class);				
			if(result==null){
				return null;
			}else{
				return (BookDetailModel)result;
			}
		}catch(Exception ex){
			return null;
		}
		
		
	}
	

	
	/**
	 * 获取书籍详情
	 */
	public static void GetBookInfo(final String cntindex,final String cwoid,final IRequestCallBack callBack){
		// Uses the callback variant, so the request is built only after the token check or refresh
		// has finished and the current token can be read.
		verifyToken(cwoid, new IRequestCallBack() {
			
			@Override
			public void getResult(Object result) {
				RequestParams requestParams=new RequestParams();
				String dateNow=ThridPartyHelper.getDateNow();
				requestParams.addQueryStringParameter(TIMESTAMP , dateNow);
				requestParams.addQueryStringParameter(CLIENTID , cwoid);	
				requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
				requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
				requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode( dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
				requestParams.addQueryStringParameter(ACCESS_TOKEN , ThridPartyStaticManger.getWo_Token_Acess());
				requestParams.addQueryStringParameter(CNTINDEX , cntindex);
				// Null means GetToken failed, so null is reported and no request is sent; 0 or a
				// TokenResult both go on.
				if(result==null){
					callBack.getResult(null);
				}else{
					_httpUtilsWoManger.sendRequest(HttpRequest.HttpMethod.GET, requestParams, _urlGetBookInfo, BookDetailModel.class,
							new IHttpCallback() {
								@Override
								public void onFinished(Object result) {
									// A null answer and a failed cast both report null, so
									// callBack is always answered exactly once.
									if(result==null){
										callBack.getResult(null);
									}
									if(result!=null){
										try{
											BookDetailModel bookDetailModel = (BookDetailModel)result;
											callBack.getResult(bookDetailModel);
										}catch(Exception ex){
											callBack.getResult(null);
										}										
									}
								}
								
								@Override
								public void onError(Object ex) {
									// Network or parse failures also report null.
									callBack.getResult(null);
								}
							});
				}
			}
		});
		
		
	}
	

 /**
     * get Bookchapter
	 */
	public static void GetBookChapters(final String cntindex,final String cwochid,final String cwoid, final String pageIndex, final int page_count,final String bookid, final NBSApiCallback callback,
    		final boolean isfrist,final int nums, final int begin,final IFeedbackUI uifeedback) {
    	// The progress UI is shown before any work and hidden on both the success and the error
    	// path.
    	if (uifeedback != null) {
            uifeedback.show();
        }    	
    	// Blocking token check, so the access token read below is current.
    	verifyToken(cwoid);
		RequestParams requestParams=new RequestParams();
		String dateNow=ThridPartyHelper.getDateNow();
	    requestParams.addQueryStringParameter(TIMESTAMP , dateNow);
	    requestParams.addQueryStringParameter(CLIENTID , cwoid);		
	    requestParams.addQueryStringParameter(KEYVERSION , KEYVERSIONValue);
	    requestParams.addQueryStringParameter(PASSCODE , ThridPartyHelper.md5Encode( dateNow+CLIENTIDVALUE+KEYVERSIONValue+"YOUR_WO_SECRET"));
	    requestParams.addQueryStringParameter(ACCESS_TOKEN , ThridPartyStaticManger.getWo_Token_Acess());
	    requestParams.addQueryStringParameter(CNTINDEX , cntindex);
	    requestParams.addQueryStringParameter(CHANNELID , ThridPartyStaticManger.getWoChild());
	    requestParams.addQueryStringParameter(PAGE_NUM, pageIndex);
	    // page_count is sent as text; pageIndex selects which page of chapters the service
	    // returns.
	    requestParams.addQueryStringParameter(PAGE_COUNT, page_count + "");
	    // Sort type "0" is always sent; the merge below relies on the order the service returns.
	    requestParams.addQueryStringParameter(SORT_TYPE, "0");
	    _httpUtilsWoManger.sendRequest(HttpRequest.HttpMethod.GET, requestParams, _urlGetBookChapters, ChapterList.class,
				new IHttpCallback() {
					@Override
					public void onFinished(Object result) {
						 String volString = null;
						 try {
							 // Turns the answer into volumes numbered from begin; null when the
							 // answer is not a chapter list.
							 NBSBookVolumeSet vols= getVols(result, cntindex, cwochid, cwoid,begin);
							 if(vols!=null){
								 volString = gson.toJson(vols);
								 // temp is the count written to storage: nums by default, or the
								 // received size when the two differ.
								 int temp =nums;
						         int size = vols.size();
						         // A size other than nums updates the stored maximum chapter count
						         // for this user and book; bookid must parse as a long or the
						         // catch below reports null.
						         if(size != nums)
						         {			            	
						         String userId = ApplicationInfo.nbsApi.getUserName();
						         StorageService.instance().setBookMaxNum(userId, Long.parseLong(bookid), size);
						         temp =size;
						         }
						         
						         // Reads the chapter list already stored for this book so a new
						         // page can be joined to it.
						         String haveStoreString= StorageService.instance().GetBooklistString(cntindex);
						         NBSBookVolumeSet storeVolist =ThridPartyHelper.parseDatas(haveStoreString, NBSBookVolumeSet.class);
						         int storeSize=storeVolist.size();
						         if (storeSize>0)
						         {
						        	 // Different first chapter numbers mean the stored list covers
						        	 // earlier chapters, so the new page is appended to it; e.g.
						        	 // stored chapters 1–50 and a page starting at 51 give 1–100.
						        	 // Equal first numbers keep only the new page.
						        	 if (storeVolist.get(0).chapterseno!=vols.get(0).chapterseno)
							         {//已存的目录在当前目录的前面
						        		 storeVolist.addAll(vols);
						        		 vols=storeVolist;
						        		 //字符串已经不对了
						        		 volString=gson.toJson(vols);
							         }
						         }
						         // The shared volume set is replaced only when a callback is
						         // given, right before the callback gets the same list.
						         if (callback != null) {
						        	//给全局变量赋值
						        	ThridPartyBookVolumeSet  WoBookVolumLists =new ThridPartyBookVolumeSet();
						        	WoBookVolumLists.SetBookVolumLists(vols);
						        	// The shared set records the requested count nums, even when
						        	// temp holds a different received size.
						        	WoBookVolumLists.setNum(nums);
					    			ThridPartyStaticManger.SetWoBookVolums(WoBookVolumLists);
						            callback.onFinished(vols);						           
						         }					            
						        // Storage is written after the callback, with the final list and
						        // the count chosen in temp.
						        StorageService.instance().InsertWoReaderColumBookList(cntindex,volString, bookid, isfrist, temp);
							 }
						 } catch (Exception ex) {
							// Any failure while building, merging or storing reports null, which
							// may come after a callback that already received the list.
							if (callback != null) {
					                     callback.onFinished(null);
					                }
						 }
							// Runs after both success and failure so the progress UI is always
							// hidden.
							if (uifeedback != null) {
							                uifeedback.hide();
							            }
					}


					@Override
					public void onError(Object ex) {
						// A failed request reports null and hides the progress UI, just like a
						// failed parse.
						if (callback != null) {
			                callback.onFinished(null);
			            }
			            if (uifeedback != null) {
			                uifeedback.hide();
			            }
					}

				
		});
		
    }
	/**
	 * Flattens every group in the answer's message into one NBSBookVolumeSet in the order
	 * received; a null message gives an empty set and a null answer gives null.
	 */
	private static NBSBookVolumeSet getVols(Object result, final String cntindex,
			final String cwochid, final String cwoid, final int begin) {
		ChapterList chapterList = (ChapterList)result;
		 if (chapterList == null) {
	         return null;
	     }
	     List<ChapterLstModel> message = chapterList.getMessage();
	     NBSBookVolumeSet vols = new NBSBookVolumeSet();
	     if (message != null) {
	         NBSBookVolume vol = null;
	         // Indexes continue from begin across all groups; e.g. begin 20 with three chapters
	         // gives 20, 21, 22.
	         int i = begin;
	         // chapters after this one must be bought
	         long charge=getBeginCharge(cntindex);
	         for (int j = 0; j < message.size(); j++) {
	             List<CharpterInfoModel> charpterinfo = chapterList.getMessage().get(j).getCharpterinfo();
	             for (int k = 0; k < charpterinfo.size(); k++) {
	                 CharpterInfoModel charpterInfoModel = charpterinfo.get(k);
	                 vol = new NBSBookVolume();
	                 vol.name = charpterInfoModel.getChaptertitle();
	                 vol.id = charpterInfoModel.getChapterid();
	                 int chapterseno=charpterInfoModel.getChapterseno();
	                 vol.index = i++;
	                 vol.chapterallindex = charpterInfoModel.getChapterallindex();
	                 vol.volumeallindex = charpterInfoModel.getVolumeallindex();
	                 vol.cntindex = cntindex;              
	                 vol.chapterseno=chapterseno;
	                 // Chapters numbered above the charge start are marked 2 and the rest 1; e.g.
	                 // with charge 10, chapter 11 gets 2 and chapter 10 gets 1.
	                 vol.purchaseType=chapterseno>charge?2:1;
	                 // Every chapter built here has iscp set to 0.
	                 vol.iscp=0;
	                 vols.add(vol);
	             }
	         }
	     }
	     return vols;
	}
	/**
	 * Returns the chapter number after which purchase is needed, reading the cached model when
	 * getWoreaderInfo accepts this book and the stored record otherwise.
	 */
	private static long getBeginCharge(final String cntindex) {
		// With no stored record the start stays 0, so every chapter numbered above 0 is marked 2.
		long charge=0;
		boolean isWoReader=ThridPartyStaticManger.getWoreaderInfo(cntindex);
		if(isWoReader){
			WoReaderDBModel woReaderDBModel =ThridPartyStaticManger.getWoReaderDBModel();
			charge=woReaderDBModel.getBegincharpter();
		}else{
			WoReaderDBModel woReaderDBModel= StorageService.instance().GetWoReaderBook(cntindex);
			if(woReaderDBModel!=null){
				charge=woReaderDBModel.getBegincharpter();
			}
		}
		return charge;
	}
	/**
	 * Asks the platform API for the channel ids and stores them; requests read getWoChild when
	 * they are built, so those built before this answer arrives carry whatever value was held
	 * then.
	 */
	public static void getChannelid(Context context){
		if(ApplicationInfo.nbsApi!=null){
			ApplicationInfo.nbsApi.getWoReaderChannelId(context, new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					if(result!=null){
						// Results of any other type are ignored and leave the stored ids
						// unchanged.
						if(result instanceof ThreeReaderId){
							ThreeReaderId threeReaderId = (ThreeReaderId)result;
							ThridPartyStaticManger.setWoChild(threeReaderId.getWoid());
							ThridPartyStaticManger.setCMCode(threeReaderId.getHeid());						
						}
					}
				}
				@Override
				public void onFailed(NBSError err) {
					// Failures are passed to the base callback and leave the channel ids
					// unchanged.
					super.onFailed(err);
				}
			});
		}
	}

}
