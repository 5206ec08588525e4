package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfo;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the NBS server calls. Every request runs through NBSApiExecuter, and the result comes
 * back through an NBSApiCallbackProxy that wraps the caller's callback. Most calls do nothing at
 * all, not even invoke the callback, when the login check fails or an argument is empty.
 */
public final class NBSApi {

    private NBSLoginInfo loginInfo;
    private NBSUserInfo userInfo;
    private NBSCategoryInfoSet categories;
    private NBSCategoryInfoSet rank;


    //user manager start

    public void getDefUserName(final Context ctx, final INBSApiCallback callback, IFeedbackUI uiFeedback) {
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
                // Only the first element of the array is used. An empty array, an empty object, or
                // a missing "un" all fall through to error code 0.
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

            // These onFailed overrides do not call super.onFailed. Server errors go to
            // loginAgainByCode and never reach the caller's callback.
            @Override
            public void onFailed(NBSError err) {
                if (!ValueUtil.isEmpty(err)) {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };

        exe.execute("user", queryParams, connParams, proxy, uiFeedback);
    }

    public void getUserInfo(final Context ctx, final INBSApiCallback callback, IFeedbackUI uifeedback) {
        // This requires an account login, which is stricter than the isLogin check used by the
        // book queries.
        if (!loginInfo.isAccountLogin())
            return;

        // The cache directory is read before the request so it can be used when the response
        // arrives.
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
                    NBSUserInfo user = new NBSUserInfo();
                    JSONArray ary = (JSONArray) result;
                    if (ary.length() > 0) {
                        JSONObject r = ary.getJSONObject(0);
                        if (r != null) {
                            // Responses without "un" are not treated as errors. The caller then
                            // receives an empty NBSUserInfo and loginInfo stays unchanged.
                            if (r.has("un")) {
                                user.name = r.getString("un");
                                // Fields read with getString or getInt are required once "un" is
                                // present. If any one is missing, the whole call fails with code
                                // 0, even though earlier fields were already set.
                                user.avatar = r.getString("ic");
                                user.vip = r.getString("ulv");
                                user.isSign = r.getInt("issn");
                                user.userInfoModifiedTime = r.getString("ufut");
                                user.nickName = r.getString("on");
                                user.email = r.getString("eml");
                                user.sex = r.getString("sex");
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
                                    loginInfo.userRegestTime = user.userRegesterTime;
                                }
                                if (r.has("mob")) {
                                    StorageService.writeUserPhone(ctx, r.getString("mob"));
                                }
                                if (r.has("ulve")) {
                                    user.memberUnuselessTime = r.getString("ulve");
                                }
                                if (r.has("uid"))
                                    loginInfo.userID = r.getString("uid");
                                // The login state is updated and persisted only after every field
                                // has been parsed, so a parse error never saves half-updated login
                                // info.
                                user.jsonData = r.toString();
                                loginInfo.userName = user.name;
                                loginInfo.setUserInfoMotdifiedTime(user.userInfoModifiedTime);
                                // The user's cloud bookshelf directory is named after the user
                                // name just received, so it is created only after
                                // loginInfo.userName has been set.
                                onCreatUserCloudBookShelfDir(dir, loginInfo.userName);
                                saveLoginInfo();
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
                if (!ValueUtil.isEmpty(err)) {
                    loginAgainByCode(ctx, err.errCode);
                }
            }
        };

        exe.execute("user", queryParams, connParams, proxy, uifeedback);
    }

    public void updateUserInfo(final Context ctx, final NBSUserInfo newInfo, final INBSApiCallback callback) {
        if (!loginInfo.isAccountLogin() || newInfo == null)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "updateuserinfo");
        // Only non-empty fields are sent, and empty ones are left out of the request.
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
                    super.onFinished(result);
                    // The cached userInfo takes all three fields, including empty or null ones
                    // that were not sent. Sex is never copied. Nothing here checks userInfo for
                    // null, and a failure at this point is reported through onFailed after
                    // onFinished has already run.
                    userInfo.email = newInfo.email;
                    userInfo.nickName = newInfo.nickName;
                    userInfo.avatar = newInfo.avatar;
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

    public void changeUserName(final Context ctx, final String newName, final INBSApiCallback callback) {
        if (!loginInfo.isAccountLogin() || newName == null || newName.length() <= 0)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "changeusername");
        // The current user name and stored password are sent along with the new name.
        queryParams.put("un", loginInfo.userName);
        queryParams.put("nun", newName);
        queryParams.put("pw", loginInfo.password);

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    // The caller is told of success before the local name fields are updated.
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

    public void changePassword(final Context ctx, final String curPassword, final String newPassword, final INBSApiCallback callback, IFeedbackUI uiFeedback) {
        // The new password must pass StringUtil.greaterThan(newPassword, 5). The current password
        // is not checked at all.
        if (!loginInfo.isAccountLogin() || !StringUtil.greaterThan(newPassword, 5))
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        // createQueryParams(false) is used here, and the token is added below in its place.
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
                // The caller receives "1" whatever the server returned. The new password is then
                // stored in memory and saved to persistent storage.
                super.onFinished("1");
                if (userInfo != null)
                    userInfo.password = newPassword;
                loginInfo.password = newPassword;
                saveLoginInfo();
            }

            // This is the only call whose failures reach the caller's callback instead of
            // triggering loginAgainByCode.
            @Override
            public void onFailed(NBSError err) {
                if (!ValueUtil.isEmpty(err)) {
                    super.onFailed(err);
                }
            }
        };

        exe.execute("user", queryParams, connParams, proxy, uiFeedback);
    }

    public void getUserAccountInfo(final Context ctx, final INBSApiCallback callback, IFeedbackUI uifeedback) {
        if (!loginInfo.isAccountLogin())
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        // No "ak" parameter is set on this request, unlike the other user calls.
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
                            // Balances that are missing keep the NBSUserInfo defaults. The failure
                            // override below is empty, so errors are dropped silently.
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

            // Errors are ignored here: neither the caller nor loginAgainByCode is notified.
            @Override
            public void onFailed(NBSError error) {

            }
        };

        exe.execute("user", queryParams, connParams, proxy, uifeedback);
    }

    //user manager end


    //book manager start

    public void getBookCategories(final Context ctx, final INBSApiCallback callback) {
        if (!loginInfo.isLogin())
            return;

        // The category list is cached on this object. A null or empty set triggers a fetch, and
        // any cached set is handed back at once without a request.
        if (categories == null || categories.isEmpty()) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);

            queryParams.put("ak", "tkr_android");
            queryParams.put("op", "getbooktypelist");
            // Only the first page of 20 is requested, so at most that many categories are cached.
            queryParams.put("pi", "1");
            queryParams.put("ps", "20");

            NBSApiExecuter exe = new NBSApiExecuter(ctx);
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        NBSCategoryInfo cat;
                        int cnt;
                        // A fresh set replaces the cache before parsing starts. A parse error part
                        // way through could otherwise leave a partly filled set behind, so both
                        // failure paths below reset it to null.
                        categories = new NBSCategoryInfoSet();
                        JSONArray ary = (JSONArray) result;
                        for (int i = 0; i < ary.length(); ++i) {
                            JSONObject r = ary.getJSONObject(i);
                            if (r.length() <= 0)
                                continue;
                            cnt = getInteger(r, "bc", 0);

                            cat = new NBSCategoryInfo(r.getString("cn"), r.getString("fbn"), r.getString("cv"), r.getString("ic"), cnt);
                            categories.add(cat);
                        }
                        // An empty result is treated as a failure and the cache goes back to null,
                        // so the next call asks the server again instead of serving an empty
                        // cache.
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
            // This cached path calls the raw callback directly and skips the proxy, so any extra
            // handling the proxy adds is not applied here.
            if (callback != null)
                callback.onFinished(categories);
        }
    }

    public void getBookRank(final Context ctx, final INBSApiCallback callback) {
        if (!loginInfo.isLogin())
            return;

        // The same caching rule as categories applies, but in its own field, so rank and
        // categories can be stale independently.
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
                        // The rank cache is rebuilt from scratch on every response. On an empty or
                        // failed parse it is reset to null, as the category cache is.
                        rank = new NBSCategoryInfoSet();
                        JSONArray ary = (JSONArray) result;
                        for (int i = 0; i < ary.length(); ++i) {
                            JSONObject r = ary.getJSONObject(i);
                            if (r.length() <= 0)
                                continue;
                            cnt = getInteger(r, "bc", 0);

                            // The second field is built here from the book count rather than read
                            // from "fbn". For example, cnt 12 gives "12本书籍".
                            cat = new NBSCategoryInfo(r.getString("cn"), cnt + "本书籍", r.getString("cv"), r.getString("ic"), cnt);
                            rank.add(cat);
                        }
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

    public void getBookSpecSub(final Context ctx, int pageNo, final INBSApiCallback callback) {
        if (!loginInfo.isLogin())
            return;

        // Page numbers start at 1. Smaller values return without making a request or calling the
        // callback.
        if (pageNo < 1)
            return;

        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);

        queryParams.put("ak", "tkr_android");
        queryParams.put("op", "getbcrmlist");
        queryParams.put("pi", Integer.toString(pageNo));
        // Six records are requested per page.
        queryParams.put("ps", "6");

        NBSApiExecuter exe = new NBSApiExecuter(ctx);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                NBSRecommendInfoSet recs = new NBSRecommendInfoSet();
                NBSRecommendInfo info;
                JSONArray ary = (JSONArray) result;
                // The try sits inside the loop. One malformed entry is logged and skipped, and the
                // rest of the page is still returned. An empty array gives an empty set and still
                // counts as success.
                for (int i = 0; i < ary.length(); ++i) {
                    try {
                        JSONObject r = ary.getJSONObject(i);
                        if (r.length() <= 0)
                            continue;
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
                            // The category value sent in the request is used as the first field
                            // rather than any value from the response.
                            info = new NBSRecommendInfo(specSub, r.getString("cn"), r.getString("sm"), r.getString("ptm"), r.getString("src"), r.getString("ic"), (int) getFloat(r, "oid", (float) 1), (int) getFloat(r, "sg", (float) 0));
                            super.onFinished(info);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This point is reached for an empty array, an empty first object, or a parse
                // error, and each of these is reported as error code 0.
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
        // This is the only request here with no login check. Only a null or empty banner id stops
        // it.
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
                // Each ad is parsed on its own, as in getBookSpecSub, so a bad entry drops only
                // that ad.
                for (int i = 0; i < ary.length(); ++i) {
                    try {
                        JSONObject r = ary.getJSONObject(i);
                        if (r.length() <= 0)
                            continue;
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
}
