package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.util.Log;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSPaymentConfigSet;
import com.torsaza.framework.os.android.model.nbs.NBSRecharge;
import com.torsaza.framework.os.android.model.nbs.NBSRechargeSet;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the NBS server calls. Most calls send nothing unless the shared loginInfo passes the login
 * check, and each call builds fresh connection and query maps.
 */
public final class NBSApi {
    private boolean loginIsCalling;
    private NBSLoginInfo loginInfo;

    /**
     * HTTP header map for a request. "Connection: Close" is added only on Wi-Fi, so other networks
     * keep the default connection handling.
     */
    private HashMap<String, String> createConnParams(Context ctx) {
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
        // Returns false without writing when there is no login info or no storage service. The
        // record is saved under the current SDK user id.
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
        // Returns true only when a login, device login or device registration request was started.
        // It returns false if a login is already running, if already logged in, or if storage is
        // unavailable.
        boolean started;
        if (loginIsCalling()) {
            started = false;
        } else if (!loginInfo.isLogin()) {
            if (StorageService.instance() == null) {
                started = false;
            } else {
                NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();
                // Stays empty when no saved info or no sdkUserId exists, so the length check below
                // rejects reuse and device registration runs.
                String[] splitIds = new String[0];
                if (info != null && info.sdkUserId != null) {
                    splitIds = info.sdkUserId.split("_");
                }
                // 保存的信息须属于同一用户
                if (info != null && (info.isLogin() || !info.isDeviceLoginMode) && splitIds.length > 1
                        && (splitIds.length <= 1 || splitIds[1].equalsIgnoreCase(userId))) {
                    loginInfo.userName = info.userName;
                    loginInfo.password = info.password;
                    loginInfo.userID = info.userID;
                    if (!StringUtil.isEmpty(info.userName)) {
                        String dir = StorageService.getOnlineCacheDir();
                        onCreatUserCloudBookShelfDir(dir, loginInfo.userName);
                    }
                    // Account mode: log in with the saved token if there is one, otherwise with
                    // the saved name and password, otherwise register the device.
                    if (!info.isDeviceLoginMode) {
                        INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
                            @Override
                            public void onFailed(NBSError err) {
                                // Error code -1 is treated as an invalid token. The token is
                                // cleared, and the credentials are kept if both name and password
                                // exist. Otherwise the saved info is dropped and the device is
                                // registered again. Other errors reach the caller unchanged.
                                if (err.errCode == -1) {
                                    Log.e("onFailed", "\u4ee4\u724c\u5931\u6548,\u6e05\u9664\u4ee4\u724c");
                                    if (!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password)) {
                                        info.token = null;
                                        StorageService.instance().saveNBSLoginInfo(info, userId);
                                        userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
                                    } else {
                                        info.logout();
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
                            // Here the caller's callback is passed directly, without the
                            // token-failure proxy.
                            userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
                        } else {
                            deviceReg(ctx, userId, callback);
                        }
                        started = true;
                    } else {
                        // Device mode: on error -1 the saved login info is deleted. Any other
                        // error is forwarded to the caller.
                        INBSApiCallback proxy = new NBSApiCallbackProxy(callback) {
                            @Override
                            public void onFailed(NBSError err) {
                                if (err.errCode == -1) {
                                    StorageService.instance().deleteNBSLoginInfo();
                                } else {
                                    super.onFailed(err);
                                }
                            }
                        };
                        deviceLogin(ctx, info.token, proxy);
                        started = true;
                    }
                } else {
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
        // Sent only for account logins. The result array is turned into an NBSPaymentConfigSet
        // before the caller sees it.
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
        // Nothing is sent unless the user has an account login, the recharge exists, amount is
        // positive, yuan is not at or below zero, and a payment corp is set.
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
                        // Cleared first, so a reply without a "tid" leaves rechargeId null. Parse
                        // errors are ignored, and the caller still receives the same recharge
                        // object.
                        recharge.rechargeId = null;
                        JSONArray ary = (JSONArray) result;
                        if (ary.length() > 0) {
                            JSONObject r = ary.getJSONObject(0);
                            recharge.rechargeId = r.getString("tid");
                        }
                    } catch (Exception ex) {
                    }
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
        // Paged query: pi is the page number and ps is the page size, both sent as decimal
        // strings.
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
                            // Empty JSON objects are skipped. If a non-empty object is missing any
                            // of amt, my, src, tid, dtm or st, the whole page fails with error
                            // code 0 instead of returning partial data.
                            if (r.length() > 0) {
                                NBSRecharge item = new NBSRecharge();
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
        // Asks for the price only. Without the "pst" field, the "downloadbook" op is not a
        // confirmation or a cancellation. pmid is sent only when it is non-null.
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
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbook");
        queryParams.put("vid", vid);
        if (pmid != null) {
            queryParams.put("pmid", pmid);
        }
        queryParams.put("pmd", pmd);
        queryParams.put("ak", "tkr_android");
        // The same "downloadbook" op as the price query. "pst" set to "confirmed" is what makes it
        // a purchase.
        queryParams.put("pst", "confirmed");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray ary = (JSONArray) result;
                    // Success requires a non-empty array whose first object parses to
                    // NBSBookPaymentInfo. Any other reply goes to onFailed with error code 0.
                    if (ary.length() > 0) {
                        NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(ary.getJSONObject(0));
                        if (info != null) {
                            super.onFinished(info);
                            return;
                        }
                    }
                } catch (Exception ex) {
                }
                super.onFailed(NBSError.fromErrCode(0));
            }

            @Override
            public void onFailed(NBSError err) {
                // The overridden onFailed does not call super. Errors only trigger
                // loginAgainByCode for their code.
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
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbook");
        queryParams.put("vid", vid);
        if (pmid != null) {
            queryParams.put("pmid", pmid);
        }
        // "canceled" in pst marks this "downloadbook" call as a cancellation of a pending
        // purchase.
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
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitpromotionuserpay");
        queryParams.put("atid", atid);
        queryParams.put("pmid", pmid);
        // pwy is sent only when non-empty, while pst and pmd are sent whenever they are non-null.
        // atid and pmid are always sent.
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
                        // A reply carrying "ms" is passed on as that plain string. Otherwise the
                        // first object is parsed as NBSBookPaymentInfo. An empty array or a parse
                        // failure produces no callback.
                        if (r != null && r.has("ms")) {
                            super.onFinished(r.getString("ms"));
                        } else if (r != null) {
                            NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(r);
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
                // The error is forwarded first, then a re-login is attempted for its code.
                if (!ValueUtil.isEmpty(err)) {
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
        if (loginInfo.isLogin() && bookID != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookdetail");
            queryParams.put("bid", bookID);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    // A null parse result is reported as error code 0. A successful result also
                    // updates the locally held book info before the caller is told.
                    NBSBookInfo book = NBSBookInfo.fromJSON((JSONArray) result);
                    if (book != null) {
                        updateBookInfo(book);
                        super.onFinished(book);
                    } else {
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }
            };
			NBSApiExecuter exe = new NBSApiExecuter(ctx);
            // This call goes straight to the v3 website "book/" URL instead of through the named
            // endpoint the other calls use.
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
        if (loginInfo.isLogin() && bookID != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumelist");
            queryParams.put("bid", bookID);
            // Optional filters are added only when non-null, so null means the server default.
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
                        // An empty array produces no callback at all. A parse exception reports
                        // onFinished(null).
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
                                    // downloadType is 1 when "isc" is 1 or absent, and 0
                                    // otherwise.
                                    volume.downloadType = (getInteger(r, "isc", 1) == 1) ? 1 : 0;
                                    volume.id = r.getString("vid");
                                    // The server's oid is 1-based and index is 0-based, so oid 1
                                    // becomes index 0.
                                    volume.index = r.getInt("oid") - 1;
                                    // purchaseType is shifted by one from isc: isc 0 gives 1, and
                                    // isc 1 gives 2.
                                    volume.purchaseType = r.getInt("isc") + 1;
                                    volume.bookVolumeType = r.getString("bvt");
                                    // "isuc" is optional, and iscp keeps its default when it is
                                    // missing.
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
                    // The caller is told of the failure before any re-login attempt.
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
                    // Unlike the volume list, failures here are not forwarded to the caller. They
                    // only trigger a re-login by error code.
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
        // Requires a login, a check time (cktm) and a book id. oid is optional.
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
                            // A volume is built only when the reply names one ("vid"). Otherwise
                            // the map has no "vol" key.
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
                            // "islb" is required, and a reply without it ends in onFinished(null).
                            int islb = r.getInt("islb");
                            String uptm = null;
                            // -1 marks vct as absent, so the "vct" key is left out of the map. A
                            // server value of -1 is also left out.
                            int vct = -1;
                            if (r.has("uptm")) {
                                uptm = r.getString("uptm");
                            }
                            if (r.has("vct")) {
                                vct = r.getInt("vct");
                            }
                            // The result map always has "islb" as an Integer, and may also hold
                            // "uptm" (String), "vct" (Integer) and "vol" (NBSBookVolume).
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
}
