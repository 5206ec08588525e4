/*
 * Holds process-wide static state for the two third-party reading channels: cached config, access
 * token, reader model, cookie store, per-book volume lists and a carrier flag. Volume lists are
 * cached in single static slots and reloaded from StorageService whenever the requested book id
 * differs from the id on the cached first volume. SMS login runs as a chain: sendSms registers
 * send and deliver receivers and sends the text. A successful send starts a 10-second timer that
 * calls validateSmsLogin. Success saves cookies to preferences and signals completion through
 * VerifySuccessBroadcast. chooseChannel combines the carrier flag with the ids a book has, and
 * firstItemSave writes a first cached chapter file when none exists yet.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.HeReaderConfigInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class ThridPartyStaticManger {
    /**
     * Null until getHeReaderConfigInfoByNet completes with data or setHeReaerConfigInfo is called.
     */
    private static HeReaderConfigInfo _configInfo;
    private static String _woTokenAcess;
    private static WoReaderDBModel _woReaderDBModel;
    private static ThridPartyBookVolumeSet _woBookVolumLists;
    private static ThridPartyBookVolumeSet _heBookVolumLists;
    private static int _readerFlag = 0;
    private static final String SEND_ACTION="send";
    private static String _woChild = "15893002";
	public static boolean isGoback = false;
    private static boolean _woFailFlag = false;

    private static HttpUtils http =null;
    private static Gson gson = null;
    
    private static int _smsFlag = -1;//运营商标志，-1 表示未知
    private static String _cmCode = "M3570060";
    
    private static final String DELIVERED_ACTION = "delivered";

    private static boolean _backDismiss = false;//点击用户信息返回键是否需要消失
    
    private static boolean _woWebWapBack = false;
    
    /**
     * Kept in memory. getPreferenceCookies fills it from preferences only while it is null, and
     * savePreferencesCookies copies it back to preferences after a successful SMS verification.
     */
    private static CookieStore _cookieStore = null; 
    
    /**
     * The receivers from the latest sendSms call and the context they were registered on, kept so
     * that the next call can unregister them first.
     */
    private static BroadcastReceiver _sendReceiver = null;
    private static BroadcastReceiver _deliverReceiver = null;
    private static Context _receiverContext = null;
 
    public static boolean is_WoWebWapBack() {
		return _woWebWapBack;
	}
	public static void set_WoWebWapBack(boolean _WoWebWapBack) {
		_woWebWapBack = _WoWebWapBack;
	}
	public static boolean is_backDismiss() {
		return _backDismiss;
	}
	public static void set_backDismiss(boolean _backDismiss) {
		ThridPartyStaticManger._backDismiss = _backDismiss;
	}
	public static String getWo_Token_Acess() {
        return _woTokenAcess;
    }
    public static void setWo_Token_Acess(String wo_Token_Acess) {
        ThridPartyStaticManger._woTokenAcess = wo_Token_Acess;
    }

    public static WoReaderDBModel getWoReaderDBModel() {
        return _woReaderDBModel;
    }

    public static void setWoReaderDBModel(WoReaderDBModel woReaderDBModel) {
        ThridPartyStaticManger._woReaderDBModel = woReaderDBModel;
    }


    public static String getWoChild() {
        return _woChild;
    }

    public static void setWoChild(String woChild) {
        ThridPartyStaticManger._woChild = woChild;
    }



    public static String getCMCode() {
    	return _cmCode;
    }
    
    public static void setCMCode(String cMCode) {
    	ThridPartyStaticManger._cmCode = cMCode;
    }
    /*
     * 获得运营商标志.9:移动,10:联通,11:电信
     */
    public static int getSmsFlag() {
    	return _smsFlag;
    }
    
    public static void setSmsFlag(int smsFlag) {
    	ThridPartyStaticManger._smsFlag = smsFlag;
    }
    
    public static int getReaderFlag() {
		return _readerFlag;
	}
    
    public static void setReaderFlag(int readerFlag) {
    	ThridPartyStaticManger._readerFlag = readerFlag;
	}
    
    public static boolean isWoFailFlag() {
		return _woFailFlag;
	}
    
    public static void setWoFailFlag(boolean woFailFlag) {
    	ThridPartyStaticManger._woFailFlag = woFailFlag;
	}
    
    public static CookieStore getCookieStore() {
		return _cookieStore;
	}
	public static void setCookieStore(CookieStore cookieStore) {
		ThridPartyStaticManger._cookieStore = cookieStore;
	}
	public static HeReaderConfigInfo getHeReaerConfigInfo() {
        return _configInfo;
    }

    public static void setHeReaerConfigInfo(HeReaderConfigInfo configInfo) {
        ThridPartyStaticManger._configInfo = configInfo;
    }

    /**
     * The result replaces _configInfo only when it is non-null; errors are ignored, so any earlier
     * value stays.
     */
    public static void getHeReaderConfigInfoByNet() {
    	ChareCenterHeReaderManger.getInstance().getHeReaderConfig(new IHttpCallback() {
			
			@Override
			public void onFinished(Object data) {
				if(data!=null){
					HeReaderConfigInfo configInfo = (HeReaderConfigInfo) data;
					_configInfo = configInfo;
				}
			}
			
			@Override
			public void onError(Object reason) {
				
			}
		});
	}

    public static Gson getGson(){
    	
    	if(gson==null){
    		gson = new Gson();
    	}
    	return gson;
    }
    
    /**
     * Created on first use with a 30*1000 = 30 000 ms timeout and a default HTTP cache expiry of
     * 0, then shared by every later caller.
     */
    public static HttpUtils getHttpUtils(){
    	if(http==null){
    		http = new HttpUtils(30*1000);
    		http.configDefaultHttpCacheExpiry(0);
    	}
    	return http;
    }
    
    /**
     * Returns the cached set when its first volume's cntindex equals the argument, and otherwise
     * loads the list from storage. For example, with book "A" cached, a request for "B" reloads.
     * If the cached set holds no volume list, this returns null without reloading.
     */
    @SuppressLint("NewApi") public static ThridPartyBookVolumeSet GetWoBookVolums(String cntindex){

    	if(_woBookVolumLists==null){
    		_woBookVolumLists = StorageService.instance().GetBooklistJson(cntindex);
    	}else {
    		NBSBookVolumeSet nbsBookVolumeSet = _woBookVolumLists.getBookVolumList();
			if(nbsBookVolumeSet!=null){
				
				// Only the first volume is checked, so the whole cached set is treated as
				// belonging to a single book.
				NBSBookVolume nbsBookVolume = nbsBookVolumeSet.get(0);
				String _cntindex = nbsBookVolume.cntindex;
				
				//缓存的不是同一本书时重新读取
				if(StringUtil.isEmpty(_cntindex) || !cntindex.equals(_cntindex)){
					_woBookVolumLists = StorageService.instance().GetBooklistJson(cntindex);
				}
				
			}else {
				return null;
			}

    	}
		return _woBookVolumLists;
    }
    
   public static void SetWoBookVolums(ThridPartyBookVolumeSet woBookVolums){
    	_woBookVolumLists = woBookVolums;
    }
    
   /**
    * True only when a stored model exists, its cntindex is non-empty, and that cntindex equals the
    * argument.
    */
   @SuppressLint("NewApi") public static boolean getWoreaderInfo(String cntindex){
		boolean isTrue = false;
		if(_woReaderDBModel!=null){
			String _cntindex = _woReaderDBModel.cntindex;
			if(!_cntindex.isEmpty()){
				if(cntindex.equals(_cntindex)){
					isTrue = true;
				}
			}
		}
    	return isTrue;
    }
    
    /**
     * Follows the same cache-by-first-volume rule as GetWoBookVolums but keyed by bid. When the
     * cached set has no volume list, the cached set is returned unchanged instead of null.
     */
    @SuppressLint("NewApi") public static ThridPartyBookVolumeSet getHeBookVolumLists(String bid){
    	
    	if(_heBookVolumLists==null){
    		_heBookVolumLists = StorageService.instance().GetHeBooklistJson(bid);
    	}else {
    		NBSBookVolumeSet nbsBookVolumeSet = _heBookVolumLists.getBookVolumList();
			if(nbsBookVolumeSet!=null){
				NBSBookVolume nbsBookVolume = nbsBookVolumeSet.get(0);
				String _bid = nbsBookVolume.bid;
				
				//缓存的不是同一个bid时重新读取
				if(StringUtil.isEmpty(_bid) || !bid.equals(_bid)){
					_heBookVolumLists = StorageService.instance().GetHeBooklistJson(bid);
				}
			}
    	}
		return _heBookVolumLists;
    }
    
    public static void SetHeBookVolums(ThridPartyBookVolumeSet heBookVolums){
    	_heBookVolumLists = heBookVolums;
    }
    
    /*
     * 获得运营商标志.9:移动,10:联通,11:电信
     */
    public static void getSmsFlag(Context appContext){
    	// Only 9, 10 or 11 are stored. Any other value leaves the previous flag, which stays -1
    	// unless it was set earlier.
    	int smsId = SMSUtil.getMNC(appContext);
		if(9 == smsId||10 == smsId||11==smsId){
			_smsFlag = smsId;
		}
    } 
    
    /*
     * 发送短信
     */
    public static void sendSms(String phone,String content,final Context context, final INBSApiCallback loginComplete){
		SmsManager smsManager =SmsManager.getDefault();
		
		if (smsManager!=null) {
 
			// Both PendingIntents use request code 0 with FLAG_CANCEL_CURRENT, so each call
			// replaces the pending intents built by the previous call.
			PendingIntent sentPI =PendingIntent.getBroadcast(context, 0,new Intent(SEND_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
			PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0,
					new Intent(DELIVERED_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
			// Unregisters the previous call's receivers before registering new ones, so repeated
			// sends do not stack listeners that fire for the same actions.
			unregisterSmsReceivers();
			_receiverContext = context;
			//使用广播接收者来监听是否发送成功
			context.registerReceiver(_sendReceiver = new BroadcastReceiver() {
			
				@Override
				public void onReceive(Context context, Intent intent) {
					// RESULT_OK means the message was accepted for sending. Verification is then
					// started after a delay through setTimer, without waiting for delivery.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						setTimer(context, loginComplete);//set timer to verify
						
						break;
					// Any failure marks the status as failed. The same result-code-to-message
					// mapping goes to loginComplete.onFailed when a callback is given, and to a
					// Toast otherwise.
					default:
						VerifySuccessBroadcast.setVerifyStatus(VerifySuccessBroadcast.MESSAGE_VERIFY_FAILED);
						String notify = "";


                        if(loginComplete!=null){
                            switch (getResultCode()) {
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    notify = "短信发送权限已被系统禁止";
                                    break;
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    notify = "发送失败,短信服务不可用";
                                    break;
                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                    notify = "发送失败,没有短信格式描述单元";
                                    break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    notify = "发送失败,没有信号";
                                    break;
                                default:
                                    notify = "短信发送失败";
                                    break;
                            }
                            loginComplete.onFailed(new NBSError(0,notify));
                        }else{
                            switch (getResultCode()) {
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    notify = "短信发送权限已被系统禁止";
                                    break;
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    notify = "发送失败,短信服务不可用";
                                    break;
                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                    notify = "发送失败,没有短信格式描述单元";
                                    break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    notify = "发送失败,没有信号";
                                    break;
                                default:
                                    notify = "短信发送失败";
                                    break;
                            }
                            Toast.makeText(context, notify, Toast.LENGTH_SHORT)
                                    .show();
                        }
						break;
					}
				}
			}, new IntentFilter(SEND_ACTION));
			//使用广播接收者来监听是否送达
			context.registerReceiver(_deliverReceiver = new BroadcastReceiver() {
			
				@Override
				public void onReceive(Context context, Intent intent) {
					// A delivery failure only marks the status as failed and shows a toast;
					// loginComplete is not told.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						break;
					default:
						VerifySuccessBroadcast.setVerifyStatus(VerifySuccessBroadcast.MESSAGE_VERIFY_FAILED);
						Toast.makeText(context,"短信发送失败", Toast.LENGTH_SHORT)
								.show();
						break;
					}
				}
			}, new IntentFilter(DELIVERED_ACTION));
			smsManager.sendTextMessage(phone, null, content, sentPI,	deliverPI);
			//the sms is sending
			VerifySuccessBroadcast.setVerifyStatus(VerifySuccessBroadcast.MESSAGE_IN_VERIFY);
			
		}
    }

    /**
     * IllegalArgumentException, which unregisterReceiver throws for a receiver that is not
     * registered, is ignored. All three fields are then cleared, so a repeated call returns at
     * once.
     */
    private static void unregisterSmsReceivers(){
    	if(_receiverContext==null){
    		return;
    	}
    	try {
    		_receiverContext.unregisterReceiver(_sendReceiver);
    	} catch (IllegalArgumentException e) {
    	}
    	try {
    		_receiverContext.unregisterReceiver(_deliverReceiver);
    	} catch (IllegalArgumentException e) {
    	}
    	_receiverContext = null;
    	_sendReceiver = null;
    	_deliverReceiver = null;
    }

    /**
	* 定时器，延迟验证
	* @param context
	*/
	public static void setTimer(final Context context, final INBSApiCallback loginComplete){		
		// Each call creates its own Timer. The task cancels that timer first, so the timer thread
		// ends after this single run.
		final Timer timer = new Timer();// 10s, go to verify
		TimerTask task = new TimerTask() {  
			public void run() {

				timer.cancel();
				// verify Sms
				ChareCenterHeReaderManger.getInstance().validateSmsLogin(new IHttpCallback() {
					
					@Override
					public void onFinished(Object data) {
						// onFinished(null) means success and onFinished("error") means failure.
						// Every path sets the status and sends completeNotify, so
						// VerifySuccessBroadcast listeners wake whatever the outcome.
						if (data != null) {
							
							savePreferencesCookies(context);
							if(loginComplete!=null){
								loginComplete.onFinished(null);
							}
							

							VerifySuccessBroadcast
									.setVerifyStatus(VerifySuccessBroadcast.MESSAGE_VERIFY_SUCCESS);
							VerifySuccessBroadcast.completeNotify(context);

						} else {
							if(loginComplete!=null){
								loginComplete.onFinished("error");
							}
							VerifySuccessBroadcast
									.setVerifyStatus(VerifySuccessBroadcast.MESSAGE_VERIFY_FAILED);
							VerifySuccessBroadcast.completeNotify(context);

						}
					}
					
					@Override
					public void onError(Object reason) {
						if(loginComplete!=null){
							loginComplete.onFinished("error");
						}
						VerifySuccessBroadcast
								.setVerifyStatus(VerifySuccessBroadcast.MESSAGE_VERIFY_FAILED);
						VerifySuccessBroadcast.completeNotify(context);
					}
				});
				
			}  
		  }; 
		// Runs the verification once, 10*1000 = 10 000 ms after the send succeeds.
		timer.schedule(task, 10*1000);
    }
    
    /**
     * Replaces every cookie stored in preferences with those held in _cookieStore, so _cookieStore
     * is expected to be set before this runs.
     */
    private static void savePreferencesCookies(Context context){
    	PreferencesCookieStore cookieStore = new PreferencesCookieStore(context);
		cookieStore.clear();
		List<Cookie> cookies = _cookieStore.getCookies();
		for (int i = 0; i < cookies.size(); i++) {
			cookieStore.addCookie(cookies.get(i));
		}
    }
    
    /*
     * 获得cookie
     */
	public static boolean getPreferenceCookies(Context ctx) {
		// Returns true when an in-memory store already exists, or when one was loaded from
		// preferences with at least one cookie. An empty stored set leaves _cookieStore null and
		// returns false.
		boolean rs = _cookieStore != null;
		if (_cookieStore == null) {					//这个判断是为了防止overwrite对象(_cookieStore)
			PreferencesCookieStore cookie = new PreferencesCookieStore(ctx);
			if (cookie.getCookies().size() > 0) {
				_cookieStore = cookie;
				rs = true;
			}
		}
		return rs;
	}
	
	@SuppressLint("NewApi") public static PhoneFlag chooseChannel(NBSBookInfo nbsBookInfo){
		
		// Despite their names, these are true when the corresponding id is empty.
		boolean isHeId = StringUtil.isEmpty(nbsBookInfo.heid);
		boolean isWoId = StringUtil.isEmpty(nbsBookInfo.woid);
		
		// With an unknown carrier and both ids, the choice is left to the user. Carrier 10 prefers
		// the Wo id and 9 prefers the He id. Any other case takes the Wo id, then the He id. For
		// example, flag 11 with both ids gives WOREADER, and a book with neither id gives null.
		if(_smsFlag==-1 && (!isHeId) && (!isWoId)){
			return PhoneFlag.CHOOSE;
		}else if(_smsFlag==10 && !isWoId){
			return PhoneFlag.WOREADER;	
		}else if(_smsFlag ==9 && !isHeId){
			return PhoneFlag.HEREADER;
		}else if(!isWoId){
			return PhoneFlag.WOREADER;
		} else if(!isHeId){
			return PhoneFlag.HEREADER;
		}
		
		return null;
	}
	
	/**
	 * Writes the header and then the item only when the target file is missing or empty, so an
	 * existing non-empty file is never overwritten. The file number is index + 1 while the header
	 * records index itself. For example, index 0 gives <bookname>_1.koc with chapter index "0".
	 */
	public static void firstItemSave(OnlineResourceItem resourceItem, String bookname, String chapter) {

		OutputStream os = null;
		KOCResourceSerializer KOCHelp = null;
		String chapterIdx = resourceItem.index + "";

		String userName = ApplicationInfo.nbsApi.getUserName();
		String kocfile = getKocPath(resourceItem.index + 1, userName, bookname);
		File file = null;
		// A null path means the cache directory could not be created, and in that case nothing is
		// written.
		if (kocfile != null) {
			file = new File(kocfile);
			// not exist or empty
			if (!file.exists() || file.length() == 0) {
				try {

					file.createNewFile();
					os = new FileOutputStream(file, false);
					if (null == KOCHelp) {
						KOCHelp = new KOCResourceSerializer();
					}
					KOCHelp.writeHeader(os, userName, chapter, chapterIdx);
					KOCHelp.writeItem(os, resourceItem);
					
				} catch (IOException e) {
					e.printStackTrace();
				}  catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates the directory if it is absent and returns null if it still does not exist
	 * afterwards. Otherwise returns <dir>/<chapterName>_<chapterId>.koc.
	 */
	private static String getKocPath(int chapterId, String userName, String chapterName) {
		String sDir;
		String filePath;
		
		sDir = StorageService.getOnlineSingleChapterCacheDir(ApplicationInfo.appContext, userName, chapterName);
		boolean bResult = FileSystem.dirIsExist(sDir);
		if (!bResult) {
			FileSystem.createDir(sDir);
			bResult = FileSystem.dirIsExist(sDir);
			if (!bResult) {
				return null;
			}
		}
		sDir = StorageService.getOnlineSingleChapterCacheDir(ApplicationInfo.appContext, userName, chapterName);
		filePath = sDir + "/" + chapterName + "_" + chapterId + ".koc";
		return filePath;
	}
}
