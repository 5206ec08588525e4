/*
 * Issues the He platform's GET requests through the shared client from ThridPartyStaticManger,
 * attaching one cookie store on every call so all requests share the login session. Each public
 * method builds its query parameters, rebases the URL onto the configured address, and lets a
 * ParsedAnswer subclass map the JSON body to a model. Parse failures and network errors both end
 * in the callback's onError. getSynBookContent is the only blocking call and reports any failure
 * as null. Content answers are split by parseContent into a purchase form or chapter content,
 * depending on whether one key is present.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookList;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.data.HeReaderConfigInfo;
import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Requests to the He reader (China Mobile) platform, the sibling of RuqestUtlisWoReader. The
 * session is the platform's cookies (kept in ThridPartyStaticManger and, after an SMS login, in
 * preferences). Answers are JSON mapped onto the He models: the login configuration
 * (HeReaderConfigInfo), a chapter's text or its price (HeBookContent), a whole-book purchase form
 * (HeWholeBuyContent) and a page of the chapter list (BookList). The address comes from the
 * setting "torsaza.he.base" (or "torsaza.nbs.base" + "he/"), else the real host.
 */
public final class RuqestUtlisHeReader {

    /**
     * The endpoint URLs are built on HE_HOST so that rebase can swap exactly that prefix when a
     * replacement address is configured.
     */
    private static final String HE_HOST = "http://wap.cmread.com/";
    private static final String URL_CONFIG = HE_HOST + "r/p/loginconfig.jsp";
    private static final String URL_CONTENT = HE_HOST + "r/p/chapter.jsp";
    private static final String URL_CATALOG = HE_HOST + "r/p/catalog.jsp";

    /**
     * One static Gson shared by every parse below.
     */
    private static final Gson gson = ThridPartyStaticManger.getGson();

    private RuqestUtlisHeReader() {
    }

    /** url moved onto the configured He address. */
    static String rebase(String url) {
        String base = ThirdPartyBase.of("torsaza.he.base", "he/");
        // For example, HE_HOST followed by "r/p/chapter.jsp" becomes base + "r/p/chapter.jsp". A
        // redirectUrl on another host is sent unchanged.
        if (base != null && url != null && url.startsWith(HE_HOST)) {
            return base + url.substring(HE_HOST.length());
        }
        return url;
    }

    /**
     * The client carrying the He session cookies: those in memory, else those an earlier SMS login
     * saved, else a new empty session.
     */
    private static HttpUtils http() {
        // The client is the shared one, so the cookie store configured below stays on it for every
        // other user of getHttpUtils too.
        HttpUtils http = ThridPartyStaticManger.getHttpUtils();
        // Saved cookies are loaded only when none are in memory and an application context exists.
        // After that the store is read again from ThridPartyStaticManger.
        if (ThridPartyStaticManger.getCookieStore() == null && ApplicationInfo.appContext != null) {
            ThridPartyStaticManger.getPreferenceCookies(ApplicationInfo.appContext);
        }
        CookieStore store = ThridPartyStaticManger.getCookieStore();
        // When nothing was found, a fresh empty store is created and kept, so later calls reuse it
        // and cookies the server sets collect there.
        if (store == null) {
            store = new BasicCookieStore();
            ThridPartyStaticManger.setCookieStore(store);
        }
        http.configCookieStore(store);
        return http;
    }

    /** The login configuration (cmccRm used by the SMS login check). */
    public static void getHeReaderConfigInfo(final IHttpCallback callback) {
        get(URL_CONFIG, new RequestParams(), new ParsedAnswer(callback) {
            @Override
            Object parse(String body) {
                return gson.fromJson(body, HeReaderConfigInfo.class);
            }
        });
    }

    /**
     * Checks whether the SMS login went through: loads the user's page redirectUrl with rm; the
     * callback gets the configuration when logged in, null when not.
     */
    public static void getLoginVlalidate(String cmccRm, String redirectUrl, final IHttpCallback callback) {
        RequestParams params = new RequestParams();
        // When cmccRm is null, rm is left out of the query entirely.
        if (cmccRm != null) {
            params.addQueryStringParameter("rm", cmccRm);
        }
        get(redirectUrl, params, new ParsedAnswer(callback) {
            @Override
            Object parse(String body) {
                // A body that is not a JSON object throws here and reaches the callback as
                // onError.
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                // Only an integer login of 1 counts. {"login":1,...} yields the configuration,
                // while {"login":0} or a body without the key yields null, which arrives through
                // onFinished rather than onError.
                boolean login = o.has("login") && o.get("login").getAsInt() == 1;
                return login ? gson.fromJson(body, HeReaderConfigInfo.class) : null;
            }
        });
    }

    /**
     * Chapter cid of book bid on the calling thread (not the main one): HeBookContent (text, or
     * price when it must be bought), HeWholeBuyContent, or null on failure.
     */
    public static Object getSynBookContent(String bid, String cid, String cm) {
        try {
            // Runs on the calling thread and blocks until the answer arrives. Network and parse
            // exceptions alike become null.
            String body = http().sendSync(HttpRequest.HttpMethod.GET, rebase(URL_CONTENT), contentParams(bid, cid, cm));
            return parseContent(body);
        } catch (Exception e) {
            return null;
        }
    }

    /** Chapter cid of book bid, as getSynBookContent, to the callback. */
    public static void getBookContent(String bid, String cid, String cm, final IHttpCallback callback) {
        get(URL_CONTENT, contentParams(bid, cid, cm), new ParsedAnswer(callback) {
            @Override
            Object parse(String body) {
                // Uses the same split as the blocking call, so both paths return the same model
                // types.
                return parseContent(body);
            }
        });
    }

    /** Page currentPage (of pageSize chapters, order "asc" or "desc") of book heid's chapter list. */
    public static void getHeReaderBookList(String heid, String order, String currentPage, String pageSize,
            final IHttpCallback callback) {
        RequestParams params = new RequestParams();
        // The catalog query uses the keys bid, order, page and size, filled from the method's
        // arguments in that order.
        params.addQueryStringParameter("bid", heid);
        params.addQueryStringParameter("order", order);
        params.addQueryStringParameter("page", currentPage);
        params.addQueryStringParameter("size", pageSize);
        get(URL_CATALOG, params, new ParsedAnswer(callback) {
            @Override
            Object parse(String body) {
                return gson.fromJson(body, BookList.class);
            }
        });
    }

    /**
     * Query shared by the blocking and callback chapter requests: book id, chapter id and cm.
     */
    private static RequestParams contentParams(String bid, String cid, String cm) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("bid", bid);
        params.addQueryStringParameter("cid", cid);
        params.addQueryStringParameter("cm", cm);
        return params;
    }

    /** A whole-book purchase form carries submitUrl; anything else is chapter content. */
    private static Object parseContent(String body) {
        // The body is parsed twice: once as a tree to test for the key, then by Gson into the
        // chosen model.
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        // For example, a body containing submitUrl yields a HeWholeBuyContent. Any body without
        // that key, whether it holds text or a price, yields HeBookContent.
        if (o.has("submitUrl")) {
            return gson.fromJson(body, HeWholeBuyContent.class);
        }
        return gson.fromJson(body, HeBookContent.class);
    }

    private static void get(String url, RequestParams params, ParsedAnswer answer) {
        // Every asynchronous He request goes through here, so each one gets the session cookies
        // from http() and the rebased URL.
        http().send(HttpRequest.HttpMethod.GET, rebase(url), params, answer);
    }
}
