/*
 * Builds query URLs, opens and configures HttpURLConnections for the book service client, and
 * reads their bodies. createUrl feeds openHttpConn and openHttpsConn, which both go through
 * prepare to set timeouts, headers and any POST body before the caller reads the answer with
 * getInputStream and getEncoding. openHttpConn can connect to the address the HTTPDNS service
 * holds in ApplicationInfo, keeping the name in the Host header. The remaining helpers recognise
 * the service's own URLs, pull the CDN URL out of a download answer and move book-content URLs to
 * HTTPS.
 */
package com.torsaza.framework.os.android.net.util;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * URL and connection helpers of the book service client: builds request URLs, opens the
 * HttpURLConnections that NBSApiExecuter and DownloadThread read (optionally connecting to the
 * address HTTPDNS resolved), and unwraps gzip bodies.
 */
public final class URLHelper {

    /**
     * Used as both the connect and the read timeout, in milliseconds (30 s).
     */
    private static final int TIMEOUT = 30 * 1000;
    /** Host name suffix of the service's own hosts (see ApplicationInfo). */
    private static final String SERVICE_DOMAIN = "novelapp.example";

    private URLHelper() {
    }

    /** base plus the URL-encoded query parameters; null values are left out. */
    public static String createUrl(String base, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base);
        boolean first = base.indexOf('?') < 0;
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with a null key or value are skipped, so a map of only nulls returns base
            // unchanged.
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            sb.append(first ? '?' : '&');
            first = false;
            // URLEncoder form-encodes in UTF-8, so a space becomes "+".
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    /** True for URLs of the book service itself (its configured bases or its own hosts). */
    public static boolean isTorsazaRequest(String url) {
        if (url == null) {
            return false;
        }
        // The configured bases are checked first by plain prefix; a null constant is skipped.
        String[] bases = {NBSConstant.URL_WEBSITE, NBSConstant.URL_WEBSITE_HTTPS, NBSConstant.URL_WEBSITE_V3,
                NBSConstant.URL_WEBSITE_V3_HTTPS, NBSConstant.URL_BOOK_STORE, NBSConstant.URL_BOOK_STORE_HTTPS};
        for (String base : bases) {
            if (base != null && url.startsWith(base)) {
                return true;
            }
        }
        // A malformed URL throws MalformedURLException, a subclass of IOException, and counts as
        // not the service's.
        try {
            String host = new URL(url).getHost().toLowerCase();
            // The suffix check includes the dot, so "api.novelapp.example" matches while
            // "othernovelapp.example" does not.
            return host.equals(SERVICE_DOMAIN) || host.endsWith("." + SERVICE_DOMAIN);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens a connection to url plus params. With useDns the host is replaced by the address
     * HTTPDNS has cached for it (the Host header keeps the name). connParams become request
     * headers; postContent, when given, is sent as the body of a POST. Redirects are not followed.
     */
    public static HttpURLConnection openHttpConn(boolean useDns, String url, Map<String, String> params,
            Map<String, String> connParams, String postContent) throws IOException {
        URL u = new URL(createUrl(url, params));
        String hostName = null;
        // Address substitution applies to plain HTTP only and only when the HTTPDNS service is
        // set.
        if (useDns && "http".equalsIgnoreCase(u.getProtocol()) && ApplicationInfo.mHttpDnsService != null) {
            String ip = ApplicationInfo.mHttpDnsService.getIpByHostAsync(u.getHost());
            // A null answer, or one equal to the host itself, keeps the original URL.
            if (ip != null && !ip.equals(u.getHost())) {
                hostName = u.getHost();
                // getPort() is -1 when the URL names no port, which keeps the protocol's default
                // port; getFile() carries both path and query.
                u = new URL(u.getProtocol(), ip, u.getPort(), u.getFile());
            }
        }
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        if (hostName != null) {
            // The server still sees the original name, so name-based hosting works while the
            // socket goes to the resolved address.
            conn.setRequestProperty("Host", hostName);
        }
        return prepare(conn, connParams, postContent);
    }

    /**
     * Like openHttpConn for an HTTPS url; the name is kept (no address substitution) so the
     * platform's certificate and host-name checks apply.
     */
    public static HttpURLConnection openHttpsConn(boolean useDns, String url, Map<String, String> params,
            Map<String, String> connParams, String postContent) throws IOException {
        URL u = new URL(createUrl(url, params));
        return prepare((HttpURLConnection) u.openConnection(), connParams, postContent);
    }

    /** Plain connection for a GET of url (the self-update XML). */
    public static URLConnection openConn(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static HttpURLConnection prepare(HttpURLConnection conn, Map<String, String> connParams,
            String postContent) throws IOException {
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // Redirects are left to the caller, who sees the 3xx answer and its Location header.
        conn.setInstanceFollowRedirects(false);
        // Set before the caller's headers, so a caller-supplied Accept-Encoding replaces it;
        // getInputStream unwraps gzip answers.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        // setRequestProperty replaces a header of the same name, so a later entry wins over any
        // default set above.
        if (connParams != null) {
            for (Map.Entry<String, String> e : connParams.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
        }
        // All of this must happen before the response is read: getOutputStream connects the
        // connection, and properties can no longer be changed after that.
        if (postContent != null) {
            byte[] body = postContent.getBytes("UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set after the caller's headers, so a POST always carries this content type.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixes Content-Length to the UTF-8 byte count and streams the body without buffering
            // it in memory.
            conn.setFixedLengthStreamingMode(body.length);
            // The body is written and closed here, so the returned connection has its request sent
            // and is ready for the response.
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        return conn;
    }

    /** The body stream of conn, unzipped when the server sent it gzip-encoded. */
    public static InputStream getInputStream(URLConnection conn) throws IOException {
        // For HttpURLConnection this throws on error statuses; callers wanting the error body must
        // read the error stream themselves.
        InputStream in = conn.getInputStream();
        String enc = conn.getContentEncoding();
        // The match is case-insensitive and by substring, so values such as "x-gzip" are also
        // unwrapped.
        if (enc != null && enc.toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    /** The body stream of an HttpClient entity, unzipped when gzip-encoded. */
    public static InputStream getInputStreamNew(HttpEntity entity) throws IOException {
        InputStream in = entity.getContent();
        Header enc = entity.getContentEncoding();
        // Same gzip check as getInputStream, on the HttpClient entity's Content-Encoding header.
        if (enc != null && enc.getValue() != null && enc.getValue().toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    /** The charset named in the Content-Type of conn, else def. */
    public static String getEncoding(URLConnection conn, String def) {
        String type = conn.getContentType();
        if (type != null) {
            // Example: "text/html; charset=\"GBK\"" gives "GBK"; a Content-Type without charset,
            // or with an empty one, gives def.
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // 8 is the length of "charset=".
                    String cs = part.substring(8).trim().replace("\"", "");
                    if (cs.length() > 0) {
                        return cs;
                    }
                }
            }
        }
        return def;
    }

    /**
     * The chapter content URL of a downloadcacheCdn / downloadcprsVolume answer: "url" of the
     * first "dt" entry, or null.
     */
    public static String getBookDownloadCdnUrl(NBSApiExecuter.Result result) {
        // Only a String result is parsed; any other result type, or none, gives null.
        if (result == null || !(result.getResult() instanceof String)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject((String) result.getResult());
            JSONArray dt = json.optJSONArray("dt");
            // An empty or missing "dt" array, or a first entry without "url", gives null; parse
            // errors are logged and also give null.
            if (dt != null && dt.length() > 0) {
                JSONObject item = dt.optJSONObject(0);
                if (item != null && item.has("url")) {
                    return item.getString("url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Switches a URL on the book content host (HTTP_BOOK2) to HTTPS; other URLs stay as they are. */
    public static String replaceBook2UrlWithHttps(String url) {
        String plain = "http://" + ApplicationInfo.HTTP_BOOK2;
        if (url != null && url.startsWith(plain)) {
            return "https://" + ApplicationInfo.HTTP_BOOK2 + url.substring(plain.length());
        }
        return url;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so in practice the raw text is
            // never returned.
            return s;
        }
    }
}
