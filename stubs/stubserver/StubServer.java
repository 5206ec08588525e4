/*
 * Replacement for the servers the app talks to and that can't be had: the app's own book service
 * (NBS JSON API under api/ and v3/, store pages under store/), the self-update XML (update/), the
 * log upload (log/), the static book detail JSON (rm2/), the statistics host (total/) and the two
 * third-party reading platforms Wo (wo/) and He (he/). One JDK HttpServer on 127.0.0.1 serves them
 * all from a small data folder, keeping users, tokens, cloud shelves, trades, sign-ins and
 * feedback in memory. Paid chapters answer with the pay prompt unless a test marks them bought;
 * every payment stays unpaid.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement server. Tests: {@code new StubServer(new File("stubs/stubserver/data"))},
 * {@link #start(int)}, {@link #pointAppAtMe()} before the app's classes load, then the state
 * getters and {@link #markBought}. The system properties set by pointAppAtMe are listed there.
 * For the account and download jobs: {@link #requests}, {@link #addAccount},
 * {@link #cutNextDownload} and {@link #bookFile}; for reading offline {@link #setUnreachable}.
 */
public final class StubServer {

    private static StubServer shared;

    final Library library;
    final BookService books;
    final WebPages pages;
    final ReaderPlatforms readers;

    private HttpServer http;
    private ExecutorService executor;
    /** While true every connection closes unanswered, as when the network is gone. */
    private volatile boolean unreachable;
    private final List<String> requests = new ArrayList<>();
    private String base;

    public StubServer(File dataDir) throws IOException {
        library = new Library(dataDir);
        books = new BookService(this);
        pages = new WebPages(this);
        readers = new ReaderPlatforms(this);
    }

    /**
     * One server per class loader, started on the port given by the torsaza.stub.port setting (a
     * free one without it, or when the server of another class loader, a test sandbox of another
     * graphics mode, holds that port), and pointed at on each use; for tests whose app classes keep
     * the URLs they read once.
     */
    public static synchronized StubServer shared(File dataDir) throws IOException {
        if (shared == null) {
            StubServer s = new StubServer(dataDir);
            try {
                s.start(Integer.getInteger("torsaza.stub.port", 0));
            } catch (BindException e) {
                s.start(0);
            }
            shared = s;
        }
        shared.pointAppAtMe();
        return shared;
    }

    /** Starts on port (0: a free one) of 127.0.0.1 and returns the base URL, ending in "/". */
    public synchronized String start(int port) throws IOException {
        if (http != null) {
            return base;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The base URL ("http://127.0.0.1:port/"), or null before start. */
    public String baseUrl() {
        return base;
    }

    /**
     * Sets the system properties the app reads for its servers: torsaza.nbs.base (api/, v3/,
     * store/ below it), torsaza.update.url and torsaza.update.url2 (update XML), torsaza.log.url
     * (log upload), torsaza.plugin.base (plugin app downloads), torsaza.wo.base (replaces http://iread.wo.com.cn), torsaza.he.base (replaces
     * http://wap.cmread.com), torsaza.rm2.base (replaces http://rm2.books.example) and
     * torsaza.total.base (replaces http://total.bookapp.example).
     */
    public void pointAppAtMe() {
        System.setProperty("torsaza.nbs.base", base);
        System.setProperty("torsaza.update.url", base + "update/update.xml");
        System.setProperty("torsaza.update.url2", base + "update/update2.xml");
        System.setProperty("torsaza.log.url", base + "log/api/logapi/newput");
        System.setProperty("torsaza.plugin.base", base + "update/dl3/");
        System.setProperty("torsaza.wo.base", base + "wo");
        System.setProperty("torsaza.he.base", base + "he");
        System.setProperty("torsaza.rm2.base", base + "rm2");
        System.setProperty("torsaza.total.base", base + "total");
        // the app's URL settings class may have read the properties already (the Application
        // loads it first): let it read them again
        try {
            Class.forName("com.torsaza.framework.os.android.net.nbs.NBSConstant", true, StubServer.class.getClassLoader())
                    .getMethod("reload").invoke(null);
        } catch (ReflectiveOperationException e) {
            // not in the app's class path: nothing read them yet
        }
    }

    // ---- test API ----

    /** Marks a chapter (volumeId) or, with volumeId null, the whole book as bought. */
    public void markBought(String bookId, String volumeId) {
        books.markBought(bookId, volumeId);
    }

    /**
     * While on, every request fails (its connection closes unanswered and it is not counted in
     * {@link #requests}), as for a device that lost the network; the server keeps running.
     */
    public void setUnreachable(boolean on) {
        unreachable = on;
    }

    /** Makes the next book file download break off after the given number of bytes. */
    public void cutNextDownload(int bytes) {
        books.cutNextDownload(bytes);
    }

    /** The whole-book file (EPUB) of a book as the service sends it, or null. */
    public byte[] bookFile(String bookId) {
        return books.bookFile(bookId);
    }

    /** Creates an account (if the name is free), as registering on the service's website would. */
    public void addAccount(String name, String password) {
        books.addAccount(name, password);
    }

    /** The last SMS code sent to phone, or null. */
    public String lastSmsCode(String phone) {
        return books.lastSmsCode(phone);
    }

    /** The last verification code the He platform's picture showed, or null. */
    public String heVerifyCode() {
        return readers.heVerifyCode();
    }

    /** Every trade: maps with tid, user, kind, target, amt, my, pwy, st, dtm. */
    public List<Map<String, String>> trades() {
        return books.trades();
    }

    /** The days (yyyy-MM-dd) the user (account name, or "device:<id>") signed in. */
    public List<String> signDays(String user) {
        return books.signDays(user);
    }

    /** The feedback the user submitted: maps with usgt, mob, qq, dtm. */
    public List<Map<String, String>> feedback(String user) {
        return books.feedback(user);
    }

    /** The user's cloud shelf records as the server keeps them (maps of the request fields). */
    public List<Map<String, String>> cloudShelf(String user) {
        return books.cloudShelf(user);
    }

    /** The bodies posted to the log upload, oldest first. */
    public List<String> logBodies() {
        return pages.logBodies();
    }

    /** Every request: "path op" (op "" when it has none), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The texts posted to api/ErrorLog/, oldest first. */
    public List<String> errorLogs() {
        return books.errorLogs();
    }

    /** The statistics requests (total/): "op {parameters, posted form included}", oldest first. */
    public List<String> statistics() {
        return pages.statistics();
    }

    // ---- HTTP ----

    /** One request: method, path below the server root (no leading "/"), parameters, body. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> q = new LinkedHashMap<>();
        String body = "";
        String cookie;

        String p(String name) {
            return q.get(name);
        }

        String p(String name, String def) {
            String v = q.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(q.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    /** One answer. */
    static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        /** When above 0, only this many bytes of the body are sent before the connection drops. */
        int cutAfter;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply of(int status, String type, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply text(int status, String type, String body) {
            return of(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String body) {
            return text(200, "application/json; charset=utf-8", body);
        }

        static Reply html(String body) {
            return text(200, "text/html; charset=utf-8", body);
        }

        static Reply notFound() {
            return text(404, "text/plain; charset=utf-8", "not found");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        // The connection is accepted and then closed with no response, so the app sees a dropped
        // connection; with the network really gone, the connect itself would fail or time out
        // instead.
        if (unreachable) {
            ex.close();
            return;
        }
        Reply reply;
        try {
            Req req = read(ex);
            synchronized (this) {
                requests.add(req.path + " " + req.p("op", ""));
            }
            if (Boolean.getBoolean("stubserver.log")) {
                System.out.println("stubserver: " + req.method + " " + req.path + " " + req.q);
            }
            reply = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain; charset=utf-8", "error: " + e);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            if (reply.cutAfter > 0) {
                out.write(body, 0, reply.cutAfter);
                out.flush();
                // closing the exchange before the announced length is sent breaks the connection
                ex.close();
                return;
            }
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        ex.close();
    }

    private Reply route(Req req) throws IOException {
        String p = req.path;
        String lower = p.toLowerCase();
        if (lower.startsWith("api/")) {
            return books.api(p.substring(4), req);
        }
        if (lower.startsWith("v3/")) {
            return books.v3(p.substring(3), req);
        }
        if (lower.startsWith("store/") || lower.equals("store")) {
            return pages.store(p.length() > 6 ? p.substring(6) : "", req);
        }
        if (lower.startsWith("cdn/file/")) {
            return books.chapterFile(p.substring(9), req);
        }
        if (lower.startsWith("wo/")) {
            return readers.wo(p.substring(3), req);
        }
        if (lower.startsWith("he/")) {
            return readers.he(p.substring(3), req);
        }
        return pages.other(p, req);
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        // "store//Class/List1" and the like: the app joins some paths with a doubled slash
        r.path = path.replaceAll("/+", "/").replaceFirst("^/", "");
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        parseForm(ex.getRequestURI().getRawQuery(), r.q);
        byte[] body = readAll(ex.getRequestBody());
        r.body = new String(body, StandardCharsets.UTF_8);
        if (r.body.length() > 0) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> form = new LinkedHashMap<>();
                parseBodyForm(r.body, form);
                for (Map.Entry<String, String> e : form.entrySet()) {
                    r.q.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
        return r;
    }

    /** Query text into map; later keys win, "a=&a=b" gives "b". */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!into.containsKey(k) || !v.isEmpty()) {
                into.put(k, v);
            }
        }
    }

    /**
     * A posted form. The app posts "uuos=" and "ulbd=" followed by raw JSON text, which is taken
     * as it is; other bodies are decoded as forms.
     */
    private static void parseBodyForm(String body, Map<String, String> into) {
        for (String raw : new String[] {"uuos=", "ulbd="}) {
            if (body.startsWith(raw)) {
                String v = body.substring(raw.length());
                if (!v.startsWith("[") && !v.startsWith("{")) {
                    v = decode(v);
                }
                into.put(raw.substring(0, raw.length() - 1), v);
                return;
            }
        }
        if (body.contains("=")) {
            parseForm(body, into);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts a server from the command line: [port] [dataDir]; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/stubserver/data");
        StubServer s = new StubServer(dir);
        System.out.println("stubserver at " + s.start(port));
        System.out.flush();
        synchronized (StubServer.class) {
            StubServer.class.wait();
        }
    }

}
