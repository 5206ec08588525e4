package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.data.OneShareUtil;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络书店API, 客户端 JSON数据返回部分,未进行JSON标准格式判断,使用了较不安全的方法
 * 
 */
public final class NBSApi {
	private String pmid;
	private String pcsid;

	/**
	 * 删除云书架上的记录
	 * @param recordIdArray 云书架记录ID列表
	 */
	public boolean deleteCloudBookShelf(Context ctx, INBSApiCallback callback, IFeedbackUI freedbackUI,
			String recordIdArray) {
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "deleteuseronlinebookshelf");
		queryParams.put("ak", "tkr_android");
		queryParams.put("bsids", recordIdArray);
		NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				// The server result is dropped; callers only learn that the request finished.
				super.onFinished(null);
			}

			@Override
			public void onFailed(NBSError err) {
				// The failure is not passed on to the wrapped callback; only the re-login check
				// runs, so the caller hears nothing on error.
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
		// An empty list or a list with no entries flagged for upload sends nothing and returns
		// false.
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
					// Only marks flagged for upload are sent; the others are skipped without
					// error.
					if (mark.Url.isNeedUpload) {
						JSONObject r = new JSONObject();
						KJFileUrl file = KJFileUrl.parse(mark.Url.url);
						if (StringUtil.isEmpty(file.innerFilePath)) {
							file.innerFilePath = "0";
						}
						// A record id is sent only once the server has assigned one, so a record
						// without an id goes up without "bsid".
						if (mark.Url.netRecodId > 0L) {
							r.put("bsid", mark.Url.netRecodId);
						}
						r.put("lrt", mark.Url.lastReadDate);
						// 服务器端章节序号从1开始
						int oid = 1;
						try {
							// Server chapter numbers start at 1, so a local zero-based index of
							// "3" is sent as "4"; a missing index becomes "0" above and is sent as
							// "1", and a non-numeric one leaves oid at 1.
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
					// The batch goes in the POST body as "uuos=" followed by the JSON array text.
					postContent = "uuos=" + ary.toString();
				}
			} catch (Exception e1) {
			}
			// Any exception while building the JSON also leaves postContent null, so the call
			// returns false without a request.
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
				// This posts to the full "user/" URL with a body, unlike the query-only execute
				// calls used elsewhere.
				ret = exe.excuteURL(mUrls, queryParams, connParams, proxy, freedbackUI, postContent);
			}
		}
		return ret;
	}

	public final boolean checkBookCharge(Context ctx, String vid, String oid, String bid, String pmid,
			INBSApiCallback callback, IFeedbackUI uiFeedback) {
		// The short form passes null for cv, coid and rwy, so none of those parameters is sent.
		return checkBookCharge(ctx, vid, oid, bid, pmid, null, null, null, callback, uiFeedback);
	}

	/**
	 * 检查图书下载是否需要付费
	 */
	public final boolean checkBookCharge(Context ctx, String vid, String oid, String bid, String pmid, String cv,
			String coid, String rwy, INBSApiCallback callback, IFeedbackUI uiFeedback) {
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "downloadbookvalid");
		queryParams.put("vid", vid);
		queryParams.put("ak", "tkr_android");
		// An empty pmid is still sent; only null is left out, unlike oid and bid which skip empty
		// strings too.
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
		// "soid" is always sent, even when oid is empty and the "oid" parameter was left out.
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
						// A response with "st" is read as batch-payment info; one with only "ms"
						// is reported as the string "ok".
						if (r.has("st")) {
							NBSChapterBatchPayInfo info = NBSChapterBatchPayInfo.fromJSON(r);
							super.onFinished(info);
							return;
						}
						if (r.has("ms")) {
							super.onFinished("ok");
							return;
						}
					}
				} catch (Exception e) {
					// On a parse or cast failure the wrapped callback gets null here and then
					// again at the line after the catch, so it can be called twice with null.
					super.onFinished(null);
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
						// When "vok" is present the whole raw JSON array is passed on, not just
						// the key.
						if (r.has("vok")) {
							super.onFinished(result);
							return;
						}
					}
				} catch (Exception e) {
					// On a parse or cast failure the wrapped callback gets null here and again
					// after the catch, so it can be called twice with null.
					super.onFinished(null);
				}
				super.onFinished(null);
			}

			@Override
			public void onFailed(NBSError err) {
				if (ValueUtil.isNotEmpty(err)) {
					NBSApi.this.loginAgainByCode(ctx, err.errCode);
				}
				// Unlike the other proxies in this class, this one forwards the failure to the
				// wrapped callback after the re-login check, so the caller sees errors.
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
		// "isrm" is always sent, as "1" or "0", whichever way remenberPay is set.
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
						// "vok" is checked before "tid", so a response holding both is reported as
						// the key string.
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
					// On a parse or cast failure the wrapped callback gets null here and again
					// after the catch, so it can be called twice with null.
					super.onFinished(null);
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
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(false);
		queryParams.put("op", "forgetpassword");
		queryParams.put("un", name);
		queryParams.put("ak", "tkr_android");
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		// Built without the true flag and with the caller's callback unwrapped, so failures reach
		// the caller directly.
		return exe.execute("user", queryParams, connParams, callback, uiFeedback);
	}

	/**
	 * 修改图书购买模式
	 */
	public final boolean changePayMode(Context ctx, long bookId) {
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "changebookpaymode");
		queryParams.put("bid", Long.toString(bookId));
		queryParams.put("ak", "tkr_android");
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				// Any finished result shows the same toast; the response content is not checked.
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
		// The shorter overloads default to the signing operation and to parsing the result into a
		// string.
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
		// Without the proxy the caller gets the raw response and failures with no re-login check.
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
							sign = obj.getString("tcttr");
						}
					} catch (Exception e) {
						
					}
					
					// Null reaches the callback when the array is empty or "tcttr" is missing.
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
		// This local shadows the pcsid field, so an empty "pcsid" is always sent here.
		String pcsid = "";
		queryParams.put("op", "getpayconfig");
		queryParams.put("ak", "tkr_android");
		queryParams.put("iscq", "true");

		queryParams.put("pcsid", pcsid);


		INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
			// execute异步
			@Override
			public void onFinished(Object result) {
				// The callback always gets a RechargeInfo: a blank one if parsing fails or the
				// array is empty.
				RechargeInfo channal = new RechargeInfo();
				try {
					JSONArray ary = (JSONArray)result;
					if (ary.length() > 0) {
						JSONObject obj = ary.getJSONObject(0);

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
		// The pmid is kept in a field, so it is also sent by later calls on this instance that do
		// not pass one.
		this.pmid = pmid;
		return getSMSTorsazaTid(ctx, id, book_mo, RMBmo, rcallback, wait);
	}

	public boolean getSMSTorsazaTid(Context ctx, int id, String book_mo,
			String RMBmo, String pcsid, INBSApiCallback rcallback, WaitDialog wait) {
		// The pcsid is kept in a field and used by later calls for id 19 on this instance too.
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

		final String[] SMS_NAME = new String[] { "移动短信", "联通短信", "电信短信", "微派支付",
				"微信支付", "优易付支付", "RDO支付", "开阅支付" };
		String op = null;
		String payChannel = null;
		String cmccv2 = null;
		// Only ids 14, 15, 17, 18 and 19 are mapped; any other id leaves op and payChannel null.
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
		queryParams.put("pcid", Integer.toString(id));

		// cmccv2 is never assigned above, so "ydm" is not sent from this method.
		if (!StringUtil.isEmpty(cmccv2)) {
			queryParams.put("ydm", cmccv2);
		}

		if (pmid != null) {
			queryParams.put("pmid", pmid);
		}
		// 开阅支付需要附带 pcsid
		if (19 == id) {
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
						// Each element of the JSON array is mapped by Gson onto OneShareUtil; a
						// null array yields a null list.
						shareUtils = gson.fromJson(array.toString(), new TypeToken<List<OneShareUtil>>() {}.getType()); 
					}
					super.onFinished(shareUtils);
				} catch (Exception e) {
					super.onFinished(null);
				}
			}
			
			@Override
			public void onFailed(NBSError err) {
				// The error is dropped, and the wrapped callback gets a null error with no
				// re-login check.
				super.onFailed(null);
			}
		};
		
		String url = NBSConstant.URL_WEBSITE + "adv/Default.ashx";
		NBSApiExecuter exe = new NBSApiExecuter(ctx);
		return exe.excuteURL(url, queryParams, connParams, proxy, uiFeedback);
	}
}
