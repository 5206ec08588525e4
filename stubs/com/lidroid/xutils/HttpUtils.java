/*
 * Stand-in for the xUtils library (com.lidroid.xutils), which no registry serves: a small working
 * replacement written from this project's calls. This file: HTTP requests and file downloads over
 * HttpURLConnection, on background threads, with callbacks on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests with HttpURLConnection. Text requests hand the body as a String to onSuccess;
 * downloads write to a file (resuming with a Range request when asked and the file exists) and
 * hand the File on. A configured CookieStore sends and keeps cookies. There is no response cache,
 * so a cache expiry of 0 is what it does anyway.
 */
public class HttpUtils {

    private static final int DEFAULT_TIMEOUT = 15 * 1000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int timeout;
    private long cacheExpiry;
    private CookieStore cookieStore;

    public HttpUtils() {
        this(DEFAULT_TIMEOUT);
    }

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    /** Expiry of cached GET answers in ms; this replacement never caches. */
    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        // The value is only stored and never read, so every GET goes to the network again. xUtils
        // instead keeps GET answers in a memory cache for this long.
        this.cacheExpiry = expiry;
        return this;
    }

    public HttpUtils configCookieStore(CookieStore store) {
        this.cookieStore = store;
        return this;
    }

    public HttpUtils configTimeout(int connTimeout) {
        this.timeout = connTimeout;
        return this;
    }

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /** Sends the request in the background; the body text goes to callBack.onSuccess. */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        // Nothing is returned, so a started request can't be cancelled. In xUtils, send returns an
        // HttpHandler that has cancel.
        postStart(callBack);
        EXECUTOR.execute(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    int[] status = new int[1];
                    String body = request(method, url, params, status);
                    postSuccess(callBack, new ResponseInfo<T>((T) body, status[0], body.length()));
                } catch (HttpException e) {
                    postFailure(callBack, e);
                }
            }
        });
    }

    /** Sends the request on the calling thread and returns the body text. */
    public String sendSync(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
        // The body comes back as a String, while xUtils's sendSync returns a ResponseStream.
        return request(method, url, params, new int[1]);
    }

    public void download(String url, String target, RequestCallBack<File> callBack) {
        download(url, target, false, callBack);
    }

    /**
     * Downloads url to target in the background. With autoResume and an existing file the
     * download continues from the file's length; a server that ignores the range rewrites it.
     */
    public void download(final String url, final String target, final boolean autoResume,
            final RequestCallBack<File> callBack) {
        postStart(callBack);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = downloadFile(url, target, autoResume, callBack);
                    postSuccess(callBack, new ResponseInfo<File>(file, 200, file.length()));
                } catch (HttpException e) {
                    postFailure(callBack, e);
                }
            }
        });
    }

    private String request(HttpRequest.HttpMethod method, String url, RequestParams params, int[] status)
            throws HttpException {
        HttpURLConnection conn = null;
        try {
            String fullUrl = params != null ? params.appendTo(url) : url;
            conn = open(fullUrl, method, params);
            int code = conn.getResponseCode();
            status[0] = code;
            keepCookies(conn);
            if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            in.close();
            return new String(bos.toByteArray(), charsetOf(conn.getContentType()));
        } catch (IOException e) {
            throw new HttpException(0, e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private File downloadFile(String url, String target, boolean autoResume, final RequestCallBack<File> callBack)
            throws HttpException {
        File file = new File(target);
        HttpURLConnection conn = null;
        RandomAccessFile out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long offset = autoResume && file.exists() ? file.length() : 0;
            conn = open(url, HttpRequest.HttpMethod.GET, null);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            keepCookies(conn);
            if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                offset = 0;
            }
            long length = conn.getContentLengthLong();
            final long total = length < 0 ? -1 : length + offset;
            out = new RandomAccessFile(file, "rw");
            out.setLength(offset);
            out.seek(offset);
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[16 * 1024];
            long current = offset;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                current += len;
                final long now = current;
                if (callBack == null) {
                    continue;
                }
                // Progress is posted after every chunk read, as often as once per 16 KB. xUtils
                // limits onLoading calls to the rate set on the callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onLoading(total, now, false);
                    }
                });
            }
            in.close();
            return file;
        } catch (IOException e) {
            throw new HttpException(0, e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, HttpRequest.HttpMethod method, RequestParams params)
            throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod(method.name());
        conn.setInstanceFollowRedirects(true);
        if (params != null) {
            for (String[] h : params.getHeaders()) {
                conn.setRequestProperty(h[0], h[1]);
            }
        }
        String cookies = cookieHeader(u);
        if (cookies != null) {
            conn.setRequestProperty("Cookie", cookies);
        }
        if (method == HttpRequest.HttpMethod.POST || method == HttpRequest.HttpMethod.PUT) {
            conn.setDoOutput(true);
            conn.getOutputStream().close();
        }
        return conn;
    }

    private String cookieHeader(URL u) {
        if (cookieStore == null) {
            return null;
        }
        cookieStore.clearExpired(new Date());
        StringBuilder sb = new StringBuilder();
        for (Cookie c : cookieStore.getCookies()) {
            if (matches(c, u)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.getName()).append('=').append(c.getValue());
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Only the domain suffix and the path prefix are checked, so a secure cookie is also sent over
     * plain http. The Apache cookie specs behind xUtils keep secure cookies off non-secure
     * requests.
     */
    private static boolean matches(Cookie c, URL u) {
        String host = u.getHost().toLowerCase();
        String domain = c.getDomain();
        if (domain != null) {
            domain = domain.toLowerCase();
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            if (!host.equals(domain) && !host.endsWith("." + domain)) {
                return false;
            }
        }
        String path = u.getPath().length() == 0 ? "/" : u.getPath();
        return c.getPath() == null || path.startsWith(c.getPath());
    }

    private void keepCookies(HttpURLConnection conn) {
        if (cookieStore == null) {
            return;
        }
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String header : e.getValue()) {
                try {
                    for (HttpCookie hc : HttpCookie.parse(header)) {
                        BasicClientCookie c = new BasicClientCookie(hc.getName(), hc.getValue());
                        c.setDomain(hc.getDomain() != null ? hc.getDomain() : conn.getURL().getHost());
                        c.setPath(hc.getPath() != null ? hc.getPath() : "/");
                        if (hc.getMaxAge() >= 0) {
                            c.setExpiryDate(new Date(System.currentTimeMillis() + hc.getMaxAge() * 1000));
                        }
                        cookieStore.addCookie(c);
                    }
                } catch (IllegalArgumentException ex) {
                    // a malformed cookie is skipped
                }
            }
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).trim();
                }
            }
        }
        return "UTF-8";
    }

    private void postStart(final RequestCallBack<?> callBack) {
        if (callBack == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
    }

    private <T> void postSuccess(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
        if (callBack == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(info);
            }
        });
    }

    private void postFailure(final RequestCallBack<?> callBack, final HttpException e) {
        if (callBack == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, e.getMessage());
            }
        });
    }
}
