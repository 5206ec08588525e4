/*
 * Sends Wo platform requests through one shared HttpUtils client and turns each JSON body into an
 * instance of the requested class with Gson. Every URL first passes through rebase, which swaps
 * the Wo host prefix for the base from ThirdPartyBase when one is configured. The asynchronous
 * path hands the answer to a ParsedAnswer, so parse failures reach the caller's onError. The
 * synchronous path folds every failure into a null result.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * HTTP client of the Wo reader (China Unicom) platform: sends a request and maps the JSON answer
 * onto a model class with Gson. The platform's address comes from a setting so that tests and the
 * start command can use a replacement: Java system property "torsaza.wo.base", or
 * "torsaza.nbs.base" + "wo/"; without them the real host is used.
 */
public final class HttpUtilsWoManger {

    /** Host the Wo requests are written for. */
    private static final String WO_HOST = "http://iread.wo.com.cn/";

    /**
     * Created lazily under the class lock in getInstance, so all callers share one client and its
     * settings.
     */
    private static HttpUtilsWoManger instance;

    /**
     * The constructor argument is the client's timeout in milliseconds, here 30 seconds.
     */
    private final HttpUtils http = new HttpUtils(30 * 1000);
    private final Gson gson = ThridPartyStaticManger.getGson();

    private HttpUtilsWoManger() {
        // A default cache expiry of 0 keeps the client from reusing an earlier answer for a
        // repeated GET.
        http.configDefaultHttpCacheExpiry(0);
    }

    public static synchronized HttpUtilsWoManger getInstance() {
        if (instance == null) {
            instance = new HttpUtilsWoManger();
        }
        return instance;
    }

    /** url moved onto the configured Wo address. */
    public static String rebase(String url) {
        String base = ThirdPartyBase.of("torsaza.wo.base", "wo/");
        // Only URLs that begin with WO_HOST are moved: WO_HOST followed by "a/b" becomes base +
        // "a/b". Other URLs pass through unchanged, and so does every URL when no base is set.
        if (base != null && url != null && url.startsWith(WO_HOST)) {
            return base + url.substring(WO_HOST.length());
        }
        return url;
    }

    /** Sends the request; callback gets an instance of cls, or onError. */
    public void sendRequest(HttpRequest.HttpMethod method, RequestParams params, String url, final Class<?> cls,
            final IHttpCallback callback) {
        http.send(method, rebase(url), params, new ParsedAnswer(callback) {
            @Override
            Object parse(String body) {
                // Runs inside ParsedAnswer.onSuccess, so a body Gson cannot read becomes onError
                // with the exception's message.
                return gson.fromJson(body, cls);
            }
        });
    }

    /** Sends the request on the calling thread (not the main one); an instance of cls, or null. */
    public Object sendSynRequest(HttpRequest.HttpMethod method, RequestParams params, String url, Class<?> cls) {
        try {
            // Blocks the calling thread until the answer arrives. Any network or parse exception
            // is caught, and the caller only sees null.
            String body = http.sendSync(method, rebase(url), params);
            return gson.fromJson(body, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
