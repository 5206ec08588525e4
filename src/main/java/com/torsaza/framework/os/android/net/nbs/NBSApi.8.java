package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.net.URLEncoder;

// Builds the URLs of the book store and related pages.
public final class NBSApi {

    public String getUserUrl(Context context) {
        return getUserUrlImpl(context, "user");
    }

    /**
     * The URL needs a session token, so callers get null when nobody is logged in. "lw" is "ul"
     * for an account login and "dl" otherwise.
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
     * ChargeCenter.perfect_comment_id is sent as the activity id for the five-star praise update.
     * The result is null when not logged in.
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
     * Uses a fixed vsn and cid instead of the app version and display sizes.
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
     * like is URL-encoded, so arbitrary search text can be passed as "bton".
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

    public String getGift(Context context, String op) {
        if (!isLogin())
            return null;
        // op is placed straight after the base, and the parameters start with "&", so op must
        // already contain the "?" that opens the query.
        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", op,
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }

    public String getMyActivityUrl(Context context) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "User/Promotion" + "/?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()), isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
        return url;
    }

    /**
     * Works without a login as well: when there is no token, the "tk" parameter is left out
     * entirely rather than sent empty. Any exception leaves the result null.
     */
    public String getScreenRecommendUrl(Context context, String baseUrl) {
        String url = null;
        try {
            if (getToken() != null) {
                url = String.format(baseUrl + "?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                        URLEncoder.encode(getToken()),
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)),
                        ApplicationInfo.version, "5");
            } else {
                url = String.format(baseUrl + "?ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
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
     * Both a token and a book id are required, and null is returned if either is empty. fromID is
     * sent unencoded as cv. Both branches build the same URL, so the value of OP_MAIN does not
     * change the result.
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

    /**
     * Builds a store page URL without any token, so it can be used before login.
     */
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
     * Like getChoseUrlImpl, this leaves out the token, which lets the classify page open without a
     * login.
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
     * Reads the token through the shared ApplicationInfo.nbsApi instance rather than this object.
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
     * word is inserted as given, so callers must encode it. "lw" is fixed to "ul" and "sc" is left
     * empty here.
     */
    public String getBookSeachURL(Context context, String word) {
        String url = String.format(NBSConstant.URL_BOOK_STORE + "Search/List" + "?tk=%s&ak=tkr_android&keyword=%s&lw=ul&ism=1&sc=&target=_blank&opvn=2&vsn=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()),
                word,
                ApplicationInfo.version);
        return url;
    }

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
     * Only json and the token are encoded. userId, kf and name are inserted as given.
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
     * total is formatted with %s, which prints the int in decimal, for example 50 becomes
     * "total=50". batchNO is encoded, while oid, svid, bid and fromID are not.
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
     * The book id appears twice: once as the path segment and once in the file name, for example
     * id 123 gives ".../book/123/bdu_123_4.json".
     */
    public String getBookDetailJsonUrl(String bookID) {
        return String.format("http://rm2.books.example/book/%s/bdu_%s_4.json", bookID, bookID);
    }

    /**
     * Maps the display height to one of three width buckets. Heights up to 960 give 640, 961 to
     * 1280 give 768, and 1281 to 1920 give 1080. Anything taller than 1920 falls through to the
     * initial 640. The result is sent as the "sc" parameter.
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
     * Same height buckets as getDisplayWidthRange, with different edges, sent as "msc". Heights up
     * to 800 give 480, and 961 to 1920 give 768 or 1080. Heights 801 to 960 and heights above 1920
     * keep the initial 640. For example, a height of 900 gives sc=640 and msc=640, while 700 gives
     * sc=640 and msc=480.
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
     * Common builder for store pages that take a cv value. addParamIfnotNull is inserted directly
     * after cv, so it must start with "&". Null adds nothing. Returns null when actionPage is
     * empty.
     */
    public String getBookStoreBaseUrl(Context ctx, String actionPage,
                                      String ccu, String addParamIfnotNull) {
        if (StringUtil.isEmpty(actionPage))
            return null;

        String url = String.format(NBSConstant.URL_BOOK_STORE + "%s" + "/?cv=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                actionPage,
                ccu,
                addParamIfnotNull == null ? "" : addParamIfnotNull,
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(ctx)),
                Integer.toString(getMSCDisplayWidth(ctx)),
                ApplicationInfo.version, "5");
        return url;
    }

    /**
     * Translates an ad type, case-insensitively, into the store's classified page name. Unknown
     * types and null give null, which callers use to mean "not a classified ad".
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
     * Returns null when the type has no classified page. data.type is only dereferenced after
     * getActionPageStr has confirmed that it is not null.
     */
    public String getClassifiedUrl(Context ctx, NBSAdInfo data) {
        String url = null;
        String actionPage = getActionPageStr(data.type);
        if (actionPage != null) {
            String ccu = data.goUrl;
            String addStr = null;

            // Only the two list types hide the header and open in a new target.
            if (data.type.equalsIgnoreCase("bl")
                    || data.type.equalsIgnoreCase("blr"))
                addStr = "&ishide=1&target=_blank";
            url = getBookStoreBaseUrl(ctx, "Classified" + "/" + actionPage, ccu, addStr);
        }
        return url;
    }

    /**
     * Channel pages use goUrl as cv and add no extra parameters.
     */
    public String getChannelUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Index";
        String ccu = data.goUrl;
        String addStr = null;
        return getBookStoreBaseUrl(ctx, "Channel" + "/" + actionPage, ccu, addStr);
    }

    /**
     * Cooperation pages always open in a new target.
     */
    public String getCooperationUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Index";
        String ccu = data.goUrl;
        String addStr = "&target=_blank";
        return getBookStoreBaseUrl(ctx, "Cooperation" + "/" + actionPage, ccu, addStr);
    }

    /**
     * actionPage is a constant, so the emptiness check always passes. goUrl is used as the
     * activity id "atid", and "&bn=1" follows it directly.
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

    private String getSubjectUrl(Context ctx, NBSAdInfo data) {
        String actionPage = "Subject" + "/rmzt.chtml";
        String url = null;
        String ccu = data.goUrl;
        String addStr = "";
        if (StringUtil.isEmpty(ccu))
            return null;

        // A subject link already on the book store gets the session parameters appended. Any other
        // value is treated as a class id and passed as cv to the fixed subject page.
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
     * Only links that start with the book store base, compared case-insensitively, get the token
     * and display parameters. Other web ads are returned unchanged, so the token is not sent to
     * foreign hosts by this path.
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
     * Picks the page for an ad entry by testing its kind in a fixed order, and the first match
     * wins. A classified type ("hot", "free", "sale", "bl", "blr") is checked before the channel,
     * web ad, cooperation, promotion and subject kinds, so reordering the branches changes which
     * URL an entry that matches several kinds gets. Returns null when no kind matches.
     */
    public String getUrl(Context ctx, NBSAdInfo data) {
        String url = null;
        // For a book-detail ad, goUrl carries the book id, and "usertip" is passed as the cv
        // source.
        if (data.isBookDetail()) {
            url = getBookDetailUrl(ctx, data.goUrl, "usertip");
        } else if (data.isActivity()) {
            // The activity page ignores the ad's own goUrl.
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
     * Advert type "11" opens a book detail, "12" opens a recommendation link and "13" opens a web
     * page. Any other type returns null.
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
     * Same rule as getWebADUrl: book store links gain the session parameters, and other links pass
     * through as given. An empty goUrl gives null.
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
     * The body is empty, so the callback is never invoked.
     */
    public void getAdvertInfo(Context context, String tab, INBSApiCallback callback) {

    }


}
