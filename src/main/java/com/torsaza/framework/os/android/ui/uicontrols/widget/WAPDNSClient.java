/*
 * Both shouldInterceptRequest overloads go through fetchByDns, and a null result makes the WebView
 * load the request itself. fetchByDns asks ApplicationInfo.mHttpDnsService for the host's address
 * and rewrites the URL to use it. It opens an HttpURLConnection with the caller's headers plus
 * Host and Cookie, copies Set-Cookie back into CookieManager, and wraps a 200 body in a
 * WebResourceResponse.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsaza.framework.os.android.model.ApplicationInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * WebViewClient that loads plain-http GET requests through the app's HTTP-DNS service: when the
 * service knows an address for the host, the request goes to that address with the original
 * Host header and the page's cookies. Anything else (https, other methods, no answer, a failure)
 * loads as usual.
 */
public class WAPDNSClient extends WebViewClient {

    private static final int TIMEOUT_MS = 15000;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebResourceRequest carries no request body, so other methods are left to the WebView.
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return fetchByDns(request.getUrl(), request.getRequestHeaders());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The string form has no request headers, so only Host and the cookies go with it.
        return url == null ? null : fetchByDns(Uri.parse(url), null);
    }

    private WebResourceResponse fetchByDns(Uri uri, Map<String, String> headers) {
        if (uri == null || !"http".equalsIgnoreCase(uri.getScheme()) || ApplicationInfo.mHttpDnsService == null) {
            return null;
        }
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        try {
            String ip = ApplicationInfo.mHttpDnsService.getIpByHostAsync(host);
            // An empty answer, or one equal to the host, gives no separate address, so the normal
            // load is used.
            if (ip == null || ip.length() == 0 || ip.equals(host)) {
                return null;
            }
            URL url = new URL(uri.toString().replaceFirst("://" + java.util.regex.Pattern.quote(host), "://" + ip));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed here, so a 3xx reaches the status check below.
            conn.setInstanceFollowRedirects(false);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // Set after the copied headers, so the original host name replaces any copied Host
            // value.
            conn.setRequestProperty("Host", host);
            // The page's cookies go with the request and come back into the WebView's store, as
            // if the WebView had loaded the page itself.
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(uri.toString());
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            int code = conn.getResponseCode();
            // Cookies are stored before the status check, so a redirect or error response still
            // updates the WebView's store.
            java.util.List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String c : setCookies) {
                    cookies.setCookie(uri.toString(), c);
                }
            }
            // Redirects and errors are left to the WebView, which follows them by host name.
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            String mime = "text/html";
            String encoding = "utf-8";
            String type = conn.getContentType();
            if (type != null) {
                // Example: "text/html; charset=GBK" gives mime text/html and encoding GBK; without
                // a charset the encoding stays utf-8.
                String[] parts = type.split(";");
                mime = parts[0].trim();
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i].trim();
                    if (p.toLowerCase().startsWith("charset=")) {
                        encoding = p.substring(8).trim();
                    }
                }
            }
            InputStream in = conn.getInputStream();
            Map<String, String> respHeaders = new HashMap<String, String>();
            for (Map.Entry<String, java.util.List<String>> e : conn.getHeaderFields().entrySet()) {
                // Skips the status line, which HttpURLConnection lists under a null key; for a
                // repeated header only the first value is kept.
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    respHeaders.put(e.getKey(), e.getValue().get(0));
                }
            }
            return new WebResourceResponse(mime, encoding, code, "OK", respHeaders, in);
        } catch (Exception e) {
            // Any failure, including a timeout, falls back to the WebView's own load.
            return null;
        }
    }
}
