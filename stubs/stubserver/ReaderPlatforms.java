/*
 * Part of the replacement for servers the app talks to and that can't be had: the two
 * third-party reading platforms of stubserver.StubServer. Wo (below wo/, standing for
 * http://iread.wo.com.cn): the JSON API rest/apiread/{user/container, user/tokenstate,
 * cnt/contentinfo, cnt/chapters, cnt/contenttext}/11 and the order pages wap/order/. He (below
 * he/, standing for http://wap.cmread.com): the JSON login configuration, SMS login check,
 * chapter list and chapter requests the app's He client sends (r/p/loginconfig.jsp,
 * myspacedata.jsp, catalog.jsp, chapter.jsp). Chapters after the book's "beginchapter" are paid:
 * Wo answers code 9999 with innercode 1008, He the chapter's price and purchase address, and no
 * order is ever completed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.Library.Book;
import stubserver.Library.Chapter;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static stubserver.BookService.obj;
import static stubserver.WebPages.esc;

/** The Wo and He endpoints. */
final class ReaderPlatforms {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String HE_COOKIE = "cmread_sid";

    private final StubServer server;
    private final Library lib;
    private final SecureRandom random = new SecureRandom();
    /** Wo access tokens and their expiry (ms). */
    private final Map<String, Long> woTokens = new HashMap<>();
    /** He login values handed out by the login page, and the sessions they became. */
    private final Set<String> heLoginValues = new HashSet<>();
    private final Set<String> heSessions = new HashSet<>();

    ReaderPlatforms(StubServer server) {
        this.server = server;
        this.lib = server.library;
    }

    // ---- Wo ----

    synchronized Reply wo(String path, Req req) {
        String p = path.toLowerCase(Locale.ROOT).replaceAll("/$", "");
        if (p.startsWith("wap/order/")) {
            return woOrderPage(p.substring(10), req);
        }
        if (!p.startsWith("rest/apiread/") || !p.endsWith("/11")) {
            return Reply.notFound();
        }
        String api = p.substring(13, p.length() - 3);
        if (req.p("timestamp", "").isEmpty() || req.p("clientid", "").isEmpty() || req.p("passcode", "").isEmpty()) {
            return woError("1001", "参数错误");
        }
        if (api.equals("user/container")) {
            String uid = req.p("oth_userid", "");
            if (uid.isEmpty() || !md5(uid).equalsIgnoreCase(req.p("oth_sign_name", ""))) {
                return woError("1003", "用户签名错误");
            }
            String token = hex();
            woTokens.put(token, System.currentTimeMillis() + DAY);
            return Reply.json(obj("code", "0000", "access_token", token).toString());
        }
        boolean valid = woTokenValid(req.p("access_token"));
        if (api.equals("user/tokenstate")) {
            if (!valid) {
                return Reply.json(obj("code", "9999", "innercode", "1002", "access_token_state", "0").toString());
            }
            String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date(woTokens.get(req.p("access_token"))));
            return Reply.json(obj("code", "0000", "access_token_state", "1", "expire_time", expire).toString());
        }
        if (!valid) {
            return woError("1002", "access_token已过期");
        }
        Book b = lib.bookByWoId(req.p("cntindex", ""));
        if (b == null) {
            return woError("1005", "内容不存在");
        }
        switch (api) {
            case "cnt/contentinfo": {
                JsonObject o = obj("code", "0000", "cntindex", b.s("woid"), "chapternum", b.chapters.size(),
                        "beginchapter", b.n("beginchapter"));
                o.add("chapterLst", woChapters(b, 1, b.chapters.size()));
                return Reply.json(o.toString());
            }
            case "cnt/chapters": {
                int size = Math.max(1, req.i("page_count", 20));
                int from = (Math.max(1, req.i("page_num", 1)) - 1) * size + 1;
                JsonObject o = obj("code", "0000");
                o.add("message", woChapters(b, from, size));
                return Reply.json(o.toString());
            }
            case "cnt/contenttext": {
                Chapter c = b.byOrder(req.i("chapterseno", 0));
                if (c == null) {
                    return woError("1005", "章节不存在");
                }
                if (c.order > b.n("beginchapter") && !server.books.chapterBought(c)) {
                    return woError("1008", "本章需订购后阅读");
                }
                StringBuilder sb = new StringBuilder();
                for (String line : c.text.split("\n")) {
                    sb.append("<p>").append(esc(line)).append("</p>");
                }
                return Reply.json(obj("code", "0000", "innercode", "0000", "message", sb.toString()).toString());
            }
            default:
                return Reply.notFound();
        }
    }

    /** One volume holding the chapters of order from to from + count - 1. */
    private static JsonArray woChapters(Book b, int from, int count) {
        JsonArray infos = new JsonArray();
        for (int oid = from; oid < from + count && oid <= b.chapters.size(); oid++) {
            Chapter c = b.byOrder(oid);
            infos.add(obj("chaptertitle", c.name, "chapterid", c.id, "chapterseno", c.order,
                    "chapterallindex", c.id, "volumeallindex", b.s("woid") + "01"));
        }
        JsonArray volumes = new JsonArray();
        JsonObject v = new JsonObject();
        v.add("charpterinfo", infos);
        volumes.add(v);
        return volumes;
    }

    private boolean woTokenValid(String token) {
        Long until = token == null ? null : woTokens.get(token);
        return until != null && until > System.currentTimeMillis();
    }

    private static Reply woError(String inner, String message) {
        return Reply.json(obj("code", "9999", "innercode", inner, "message", message).toString());
    }

    /** wap/order/chapter|monthly shows the offer; wap/order/submit never completes. */
    private Reply woOrderPage(String which, Req req) {
        if (which.equals("submit")) {
            return page("订购未完成", "<p id=\"result\">订购未完成，未扣费。</p>");
        }
        Book b = lib.bookByWoId(req.p("cntindex", ""));
        String what = which.equals("chapter") ? "单章订购 0.20元" : "包月订购 5.00元/月";
        String action = server.baseUrl() + "wo/wap/order/submit?cntindex=" + StubServer.encode(req.p("cntindex", ""))
                + "&chapterseno=" + StubServer.encode(req.p("chapterseno", ""));
        return page("沃阅读订购", "<p id=\"book\">" + esc(b == null ? "" : b.name()) + "</p><p id=\"offer\">" + what
                + "</p><a id=\"order\" href=\"" + esc(action) + "\">确认订购</a>");
    }

    // ---- He ----

    /**
     * He, in JSON: r/p/loginconfig.jsp gives a login value {"cmccRm"}; r/p/myspacedata.jsp?rm=
     * checks the SMS login of that value (or the session cookie) and answers {"login":1} with the
     * session cookie, else {"login":0}; r/p/catalog.jsp?bid&order&page&size a page of the chapter
     * list {"totalSize","chapterList":[{"chapterName","cid","feeType"}]}; r/p/chapter.jsp?bid&cid
     * the text {"content"}, the price of a paid chapter {"showName","price","buyUrl"}, or without a
     * session a new login value {"cmccRm"}. Orders (buyUrl) answer 402: nothing is ever paid.
     */
    synchronized Reply he(String path, Req req) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        boolean in = heSessions.contains(cookie(req.cookie, HE_COOKIE));
        switch (p) {
            case "r/p/loginconfig.jsp":
                return Reply.json(obj("cmccRm", heLoginValue()).toString());
            case "r/p/myspacedata.jsp": {
                String rm = req.p("rm", "");
                if (!in && !heLoginValues.remove(rm)) {
                    return Reply.json(obj("login", 0).toString());
                }
                Reply r = Reply.json(obj("login", 1, "cmccRm", rm).toString());
                if (!in) {
                    String sid = hex();
                    heSessions.add(sid);
                    r.headers.put("Set-Cookie", HE_COOKIE + "=" + sid + "; Path=/");
                }
                return r;
            }
            case "r/p/catalog.jsp": {
                Book b = lib.bookByHeId(req.p("bid", ""));
                if (b == null) {
                    return Reply.notFound();
                }
                int size = Math.max(1, req.i("size", 40));
                int pageNo = Math.max(1, req.i("page", 1));
                boolean desc = "desc".equalsIgnoreCase(req.p("order", ""));
                JsonArray list = new JsonArray();
                for (int i = (pageNo - 1) * size; i < pageNo * size && i < b.chapters.size(); i++) {
                    Chapter c = b.chapters.get(desc ? b.chapters.size() - 1 - i : i);
                    list.add(obj("chapterName", c.name, "cid", c.id, "feeType", c.order > b.n("beginchapter") ? 1 : 0));
                }
                JsonObject o = obj("totalSize", b.chapters.size());
                o.add("chapterList", list);
                return Reply.json(o.toString());
            }
            case "r/p/chapter.jsp": {
                Book b = lib.bookByHeId(req.p("bid", ""));
                Chapter c = b == null ? null : b.chapter(req.p("cid", ""));
                if (c == null) {
                    return Reply.notFound();
                }
                if (!in) {
                    return Reply.json(obj("cmccRm", heLoginValue()).toString());
                }
                if (c.order > b.n("beginchapter") && !server.books.chapterBought(c)) {
                    String buy = server.baseUrl() + "he/r/p/buy.jsp?bid=" + b.s("heid") + "&cid=" + c.id;
                    return Reply.json(obj("showName", c.name, "price", "0.20元", "buyUrl", buy).toString());
                }
                StringBuilder sb = new StringBuilder();
                for (String line : c.text.split("\n")) {
                    sb.append("<p>").append(esc(line)).append("</p>");
                }
                return Reply.json(obj("content", sb.toString()).toString());
            }
            case "r/p/buy.jsp":
            case "r/p/order.jsp":
                return Reply.text(402, "application/json; charset=utf-8", obj("result", "unpaid", "message", "订购未完成，未扣费").toString());
            default:
                return Reply.notFound();
        }
    }

    /** A new login value for the SMS login. */
    private String heLoginValue() {
        String rm = "RM" + hex().substring(0, 12);
        heLoginValues.add(rm);
        return rm;
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    private static Reply page(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    private String hex() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
