/*
 * Part of the replacement for servers the app talks to and that can't be had: the two
 * third-party reading platforms of stubserver.StubServer. Wo (below wo/, standing for
 * http://iread.wo.com.cn): the JSON API rest/apiread/{user/container, user/tokenstate,
 * cnt/contentinfo, cnt/chapters, cnt/contenttext}/11 and the order pages wap/order/. He (below
 * he/, standing for http://wap.cmread.com): the JSON login configuration, SMS login check,
 * chapter list and chapter requests the app's He client sends (r/p/loginconfig.jsp,
 * myspacedata.jsp, catalog.jsp, chapter.jsp) and the verification-code login of its whole-book
 * offer (verifycode.jsp, validate.jsp). Chapters after the book's "beginchapter" are paid: Wo
 * answers code 9999 with innercode 1008, He the chapter's price and purchase address (or, to a
 * reader it doesn't know yet, the whole-book offer with its verification code), and no order is
 * ever completed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.Library.Book;
import stubserver.Library.Chapter;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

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
    /** He login values handed out by the login page. */
    private final Set<String> heLoginValues = new HashSet<>();
    /** He sessions and the verification code last drawn for each ("" none), the logged-in ones. */
    private final Map<String, String> heSessions = new HashMap<>();
    private final Set<String> heLoggedIn = new HashSet<>();
    private String heLastCode;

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
        // Only the presence of timestamp, clientid and passcode is checked here, and any values
        // pass; the platform's API checks the passcode against the client.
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
     * He, in JSON. Every answer to a visitor without a known session cookie opens an anonymous
     * session (cmread_sid). r/p/loginconfig.jsp gives a login value {"cmccRm"};
     * r/p/myspacedata.jsp?rm= checks the SMS login of that value (or the session) and answers
     * {"login":1}, logging the session in, else {"login":0}; r/p/catalog.jsp?bid&order&page&size a
     * page of the chapter list {"totalSize","chapterList":[{"chapterName","cid","feeType"}]};
     * r/p/chapter.jsp?bid&cid the text {"content"} of a free chapter to anyone, and of a paid one
     * to a logged-in session that bought it; a logged-in session that did not gets the chapter's
     * price {"showName","price","buyUrl"}, any other the whole-book offer
     * {"bookName","price","verifyCodeUrl","submitUrl"}, whose verification code (a picture from
     * r/p/verifycode.jsp, drawn for the session) identifies the reader: r/p/validate.jsp?code= with
     * the right code logs the session in (200, the order itself stays unpaid), a wrong one answers
     * 403. Orders (buyUrl) answer 402: nothing is ever paid.
     */
    synchronized Reply he(String path, Req req) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        String sid = cookie(req.cookie, HE_COOKIE);
        boolean known = heSessions.containsKey(sid);
        if (!known) {
            sid = hex();
            heSessions.put(sid, "");
        }
        Reply r = heReply(p, req, sid);
        if (!known) {
            r.headers.put("Set-Cookie", HE_COOKIE + "=" + sid + "; Path=/");
        }
        return r;
    }

    private Reply heReply(String p, Req req, String sid) throws IOException {
        boolean in = heLoggedIn.contains(sid);
        switch (p) {
            case "r/p/loginconfig.jsp":
                return Reply.json(obj("cmccRm", heLoginValue()).toString());
            case "r/p/myspacedata.jsp": {
                String rm = req.p("rm", "");
                if (!in && !heLoginValues.remove(rm)) {
                    return Reply.json(obj("login", 0).toString());
                }
                heLoggedIn.add(sid);
                return Reply.json(obj("login", 1, "cmccRm", rm).toString());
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
                if (c.order > b.n("beginchapter")) {
                    String he = server.baseUrl() + "he/r/p/";
                    if (!in) {
                        return Reply.json(obj("bookName", b.name(), "price", "2.00元", "verifyCodeUrl",
                                he + "verifycode.jsp", "submitUrl", he + "validate.jsp?bid=" + b.s("heid")).toString());
                    }
                    if (!server.books.chapterBought(c)) {
                        String buy = he + "buy.jsp?bid=" + b.s("heid") + "&cid=" + c.id;
                        return Reply.json(obj("showName", c.name, "price", "0.20元", "buyUrl", buy).toString());
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (String line : c.text.split("\n")) {
                    sb.append("<p>").append(esc(line)).append("</p>");
                }
                return Reply.json(obj("content", sb.toString()).toString());
            }
            case "r/p/verifycode.jsp": {
                String code = String.format("%04d", random.nextInt(10000));
                heSessions.put(sid, code);
                heLastCode = code;
                return Reply.of(200, "image/png", codePicture(code));
            }
            case "r/p/validate.jsp": {
                String code = heSessions.get(sid);
                if (code.isEmpty() || !code.equals(req.p("code", ""))) {
                    return Reply.text(403, "application/json; charset=utf-8", obj("login", 0, "message", "验证码错误").toString());
                }
                heSessions.put(sid, "");
                heLoggedIn.add(sid);
                return Reply.json(obj("login", 1, "result", "unpaid").toString());
            }
            case "r/p/buy.jsp":
            case "r/p/order.jsp":
                return Reply.text(402, "application/json; charset=utf-8", obj("result", "unpaid", "message", "订购未完成，未扣费").toString());
            default:
                return Reply.notFound();
        }
    }

    /** The last verification code the He picture showed, as a reader would read it off. */
    synchronized String heVerifyCode() {
        return heLastCode;
    }

    /** The code as a picture: seven-segment digits, dark on light. */
    private static byte[] codePicture(String code) throws IOException {
        // segments a b c d e f g of each digit
        int[] masks = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] seg = {{1, 0, 8, 2}, {9, 1, 2, 8}, {9, 10, 2, 8}, {1, 18, 8, 2}, {0, 10, 2, 8}, {0, 1, 2, 8}, {1, 9, 8, 2}};
        BufferedImage img = new BufferedImage(code.length() * 16 + 8, 28, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf2f2e8));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x203060));
        for (int i = 0; i < code.length(); i++) {
            int m = masks[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((m >> s & 1) != 0) {
                    g.fillRect(6 + i * 16 + seg[s][0], 4 + seg[s][1], seg[s][2], seg[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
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
