/*
 * Part of the replacement for servers the app talks to and that can't be had: the book store web
 * pages of the app's book service (store/, plain pages with a title and links; a book's page and
 * the member purchase page have buttons that call the app's script bridge "tkr" as the real pages'
 * scripts do), the self-update XML and the plugin app downloads (update/, update/dl3/<name>.apk),
 * the log upload (log/, answers {"code":"200"}), the static book detail JSON
 * (rm2/book/<id>/bdu_<id>_4.json), the statistics host (total/v1/system/) and the images
 * (static/<name>.png) of stubserver.StubServer.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.Library.Book;
import stubserver.Library.Chapter;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Store pages and the other plain endpoints. */
final class WebPages {

    private final StubServer server;
    private final Library lib;
    private final List<String> logBodies = new ArrayList<>();
    private final List<String> statistics = new ArrayList<>();

    WebPages(StubServer server) {
        this.server = server;
        this.lib = server.library;
    }

    synchronized List<String> logBodies() {
        return new ArrayList<>(logBodies);
    }

    synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    // ---- update, log, rm2, total, static ----

    Reply other(String path, Req req) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.startsWith("update/") && lower.endsWith(".xml")) {
            return Reply.text(200, "text/xml; charset=utf-8", lib.updateXml.replace("{base}", server.baseUrl()));
        }
        if (lower.startsWith("update/dl3/")) {
            byte[] apk = lib.plugin(path.substring(11));
            return apk == null ? Reply.notFound() : Reply.of(200, "application/vnd.android.package-archive", apk);
        }
        if (lower.equals("update/count")) {
            return Reply.text(200, "text/plain; charset=utf-8", "ok");
        }
        if (lower.equals("log/api/logapi/newput")) {
            if (!"POST".equalsIgnoreCase(req.method) || req.body.trim().isEmpty()) {
                return Reply.json("{\"code\":\"400\",\"msg\":\"empty log\"}");
            }
            synchronized (this) {
                logBodies.add(req.body);
            }
            return Reply.json("{\"code\":\"200\",\"msg\":\"ok\"}");
        }
        if (lower.startsWith("rm2/book/")) {
            String[] parts = path.split("/");
            Book b = parts.length >= 4 && parts[3].equals("bdu_" + parts[2] + "_4.json") ? lib.book(parts[2]) : null;
            if (b == null) {
                return Reply.notFound();
            }
            req.q.put("bid", b.id);
            req.q.put("op", "getbookdetail");
            return server.books.v3("book/", req);
        }
        if (lower.startsWith("total/v1/system")) {
            synchronized (this) {
                statistics.add(req.p("op", "") + " " + req.q);
            }
            return Reply.json("{\"rs\":1,\"dt\":[]}");
        }
        if (lower.startsWith("static/")) {
            byte[] img = lib.image(path.substring(7));
            return img == null ? Reply.notFound() : Reply.of(200, "image/png", img);
        }
        return Reply.notFound();
    }

    // ---- store pages ----

    /** A store page; the path is below store/, matched without case, ".chtml" and end slash. */
    Reply store(String path, Req req) {
        String p = path.toLowerCase(Locale.ROOT).replaceAll("\\.chtml$", "").replaceAll("/$", "");
        String[] seg = p.split("/");
        String tk = req.p("tk");
        if (p.isEmpty() || p.equals("home") || p.equals("home/index")) {
            return home(tk);
        }
        if (p.startsWith("bookdetail/index/") || p.startsWith("bookdetail/comment/")) {
            Book b = lib.book(seg.length > 2 ? seg[2] : req.p("id"));
            if (b == null) {
                return missing("书籍不存在");
            }
            return seg[1].equals("index") ? bookPage(b, tk) : commentPage(b, tk);
        }
        if (p.equals("bookdetail/batchdownload")) {
            Book b = lib.book(req.p("bid"));
            return b == null ? missing("书籍不存在") : batchPage(b, req, tk);
        }
        if (p.equals("search/index")) {
            return page("搜索", "<form action=\"" + store("Search/List") + "\"><input name=\"keyword\"/>"
                    + "<input type=\"hidden\" name=\"tk\" value=\"" + esc(tk == null ? "" : tk) + "\"/>"
                    + "<input type=\"submit\" value=\"搜索\"/></form>" + keywords(tk));
        }
        if (p.equals("search/list")) {
            return searchPage(req.p("keyword", ""), tk);
        }
        if (p.startsWith("activity/") || p.equals("user/vip")) {
            return memberPage(tk);
        }
        if (p.equals("helpinfo")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, JsonElement> e : lib.config.getAsJsonObject("help").entrySet()) {
                sb.append(e.getValue().getAsString());
            }
            return page("帮助", sb + link("Home/Index", "返回书城", tk));
        }
        if (seg[0].equals("user") || seg[0].equals("task") || seg[0].equals("share")) {
            return userPage(p, tk);
        }
        if (seg[0].equals("category") || seg[0].equals("classified") || seg[0].equals("class")
                || seg[0].equals("channel") || seg[0].equals("cooperation") || seg[0].equals("booklist")
                || seg[0].equals("rank") || seg[0].equals("chose")) {
            return listPage(req.p("cv", p.startsWith("class/list1/") ? seg[2] : ""), tk);
        }
        return Reply.text(404, "text/html; charset=utf-8", html("页面不存在", "<p>页面不存在</p>" + link("Home/Index", "返回书城", tk)));
    }

    private Reply home(String tk) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Book b : lib.all()) {
            sb.append("<li>").append(link("BookDetail/Index/" + b.id + ".chtml", b.name(), tk))
                    .append(" ").append(esc(b.s("au"))).append("</li>");
        }
        sb.append("</ul><p>").append(link("Category/Index", "分类", tk)).append(" ")
                .append(link("Rank/Index", "排行", tk)).append(" ").append(link("Search/Index", "搜索", tk)).append(" ")
                .append(link("Activity/Index", "会员", tk)).append(" ").append(link("user/index", "个人中心", tk))
                .append("</p>");
        return page("书城首页", sb.toString());
    }

    private Reply bookPage(Book b, String tk) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p class=\"author\">作者：").append(esc(b.s("au"))).append("</p>")
                .append("<p class=\"desc\">").append(esc(b.s("bdu"))).append("</p><ol class=\"chapters\">");
        for (Chapter c : b.chapters) {
            String state = !c.paid ? "免费" : server.books.chapterBought(c) ? "已购买" : "付费";
            sb.append("<li>").append(esc(c.name)).append(" <span>").append(state).append("</span></li>");
        }
        // the page's buttons call the app's script bridge ("tkr") with the book's record
        sb.append("</ol><p>").append(script("OnlineRead", server.books.pageRecord(b, false), "开始阅读")).append(" ")
                .append(script("CollectBook", server.books.pageRecord(b, false), "加入书架"));
        if (b.n("iswr") == 1 && !b.s("wrvd").isEmpty()) {
            sb.append(" ").append(script("WholeRead", server.books.pageRecord(b, true), "整本下载"));
        }
        sb.append("</p><p>").append(link("BookDetail/Comment/" + b.id + ".chtml", "书评", tk)).append(" ")
                .append(link("BookDetail/BatchDownload?bid=" + b.id + "&oid=1&total=" + b.chapters.size(), "批量下载", tk))
                .append(" ").append(link("Home/Index", "返回书城", tk)).append("</p>");
        return page(b.name(), sb.toString());
    }

    private Reply commentPage(Book b, String tk) {
        StringBuilder sb = new StringBuilder("<ul class=\"comments\">");
        List<Map<String, String>> list = server.books.commentsOf(b.id);
        for (Map<String, String> c : list) {
            sb.append("<li>").append(esc(c.get("un"))).append("（").append(esc(c.get("sc"))).append("分）：")
                    .append(esc(c.get("cmc"))).append(" <small>").append(esc(c.get("dtm"))).append("</small></li>");
        }
        if (list.isEmpty()) {
            sb.append("<li>暂无书评</li>");
        }
        sb.append("</ul>").append(link("BookDetail/Index/" + b.id + ".chtml", "返回详情", tk));
        return page(b.name() + " 书评", sb.toString());
    }

    private Reply batchPage(Book b, Req req, String tk) {
        int from = Math.max(1, req.i("oid", 1));
        StringBuilder sb = new StringBuilder("<ol class=\"chapters\">");
        int price = 0;
        for (Chapter c : b.chapters) {
            if (c.order >= from) {
                boolean due = c.paid && !server.books.chapterBought(c);
                if (due) {
                    price += (c.words() * b.n("kpr") + 999) / 1000;
                }
                sb.append("<li>").append(esc(c.name)).append(due ? " 付费" : " 可下载").append("</li>");
            }
        }
        sb.append("</ol><p>需支付 ").append(price).append(" 书币，余额 0 书币。</p>")
                .append(link("User/Payway", "去充值", tk));
        return page(b.name() + " 批量下载", sb.toString());
    }

    private Reply searchPage(String keyword, String tk) {
        StringBuilder sb = new StringBuilder("<ul>");
        int n = 0;
        for (Book b : lib.all()) {
            if (!keyword.isEmpty() && (b.name().contains(keyword) || b.s("au").contains(keyword))) {
                sb.append("<li>").append(link("BookDetail/Index/" + b.id + ".chtml", b.name(), tk)).append("</li>");
                n++;
            }
        }
        sb.append("</ul>");
        if (n == 0) {
            sb.append("<p>没有找到相关书籍</p>");
        }
        return page("搜索：" + keyword, sb.toString());
    }

    private String keywords(String tk) {
        StringBuilder sb = new StringBuilder("<p class=\"hot\">");
        for (JsonElement e : lib.list("hotKeywords")) {
            sb.append(link("Search/List?keyword=" + StubServer.encode(e.getAsString()), e.getAsString(), tk)).append(" ");
        }
        return sb.append("</p>").toString();
    }

    private Reply listPage(String cv, String tk) {
        StringBuilder sb = new StringBuilder("<ul>");
        String title = "分类";
        if (cv.isEmpty()) {
            List<String> seen = new ArrayList<>();
            for (Book b : lib.all()) {
                if (!seen.contains(b.s("cv"))) {
                    seen.add(b.s("cv"));
                    sb.append("<li>").append(link("Classified/List?cv=" + b.s("cv"), b.s("cn"), tk)).append("</li>");
                }
            }
        } else {
            for (Book b : server.books.booksOf(cv)) {
                title = b.s("cv").equals(cv) ? b.s("cn") : "书单";
                sb.append("<li>").append(link("BookDetail/Index/" + b.id + ".chtml", b.name(), tk)).append("</li>");
            }
        }
        sb.append("</ul>").append(link("Home/Index", "返回书城", tk));
        return page(title, sb.toString());
    }

    private Reply memberPage(String tk) {
        StringBuilder sb = new StringBuilder("<ul class=\"tiers\">");
        for (JsonElement e : lib.list("memberTiers")) {
            JsonObject t = e.getAsJsonObject();
            sb.append("<li>").append(esc(t.get("ncItemName").getAsString())).append(" ")
                    .append(t.get("iPrice").getAsInt()).append("元</li>");
        }
        sb.append("</ul>").append(link("User/Payway", "开通会员", tk));
        return page("会员专区", sb.toString());
    }

    /** Pages of user/, task/ and share/: they need a valid token. */
    private Reply userPage(String p, String tk) {
        String[] who = server.books.owner(tk);
        if (who == null) {
            return page("请先登录", "<p>登录已失效，请重新登录。</p>");
        }
        String name = who[1].isEmpty() ? "游客" : who[1];
        switch (p) {
            case "user/index":
            case "user":
                return page("个人中心", "<p class=\"user\">" + esc(name) + "</p><p>书币：0</p><p>积分："
                        + server.books.score(who[0]) + "</p><p>" + link("User/EditUserInfo", "编辑资料", tk) + " "
                        + link("User/VIP", "会员", tk) + " " + link("User/Payway", "充值", tk) + " "
                        + link("User/UserAccountInfo", "账户", tk) + " " + link("User/Task", "签到", tk) + "</p>");
            case "user/payway":
            case "user/paymoney": {
                StringBuilder sb = new StringBuilder("<ul class=\"payway\">");
                for (JsonElement e : lib.list("payConfig")) {
                    JsonObject c = e.getAsJsonObject();
                    sb.append("<li>").append(link("User/Bank?pcid=" + c.get("pcid").getAsString(), c.get("pn").getAsString(), tk))
                            .append(" ").append(c.get("my").getAsString()).append("元=").append(c.get("amt").getAsString())
                            .append("书币</li>");
                }
                return page("充值", sb.append("</ul>").toString());
            }
            case "user/bank":
                return page("支付", "<p>订单未支付。</p>" + link("user/index", "返回个人中心", tk));
            case "user/task":
            case "user/signin":
                return page("每日签到", "<p>" + (server.books.signedTodayBy(who[0]) ? "今日已签到" : "今日未签到")
                        + "</p><p>积分：" + server.books.score(who[0]) + "</p>");
            case "user/vipbuysdk": {
                // the member tiers, each bought through the page bridge: tkr.SubmitVip(atid, pmid, name)
                StringBuilder sb = new StringBuilder("<ul class=\"tiers\">");
                for (JsonElement e : lib.list("memberTiers")) {
                    JsonObject t = e.getAsJsonObject();
                    String tier = t.get("ncItemName").getAsString();
                    String call = "javascript:tkr.SubmitVip(0," + t.get("pmid").getAsInt() + ",'"
                            + tier.replace("\\", "\\\\").replace("'", "\\'") + "')";
                    sb.append("<li>").append(esc(tier)).append(" ").append(t.get("iPrice").getAsInt())
                            .append("元 <a class=\"SubmitVip\" href=\"").append(esc(call)).append("\">开通</a></li>");
                }
                return page("开通会员", sb.append("</ul>").toString());
            }
            case "user/useraccountinfo":
                return page("我的账户", "<p>书币：0</p><p>赠币：0</p>");
            default:
                if (p.startsWith("share/") || p.startsWith("task/")) {
                    return page("积分", "<p>积分：" + server.books.score(who[0]) + "</p>" + link("user/index", "返回个人中心", tk));
                }
                return page(name, "<p>" + esc(name) + "</p>" + link("user/index", "返回个人中心", tk));
        }
    }

    private Reply missing(String text) {
        return Reply.text(404, "text/html; charset=utf-8", html(text, "<p>" + esc(text) + "</p>"));
    }

    private static Reply page(String title, String body) {
        return Reply.html(html(title, body));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** A link to a store page; the token goes along. */
    private String link(String page, String text, String tk) {
        String url = store(page);
        if (tk != null && !tk.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + "tk=" + StubServer.encode(tk) + "&ak=tkr_android";
        }
        return "<a href=\"" + esc(url) + "\">" + esc(text) + "</a>";
    }

    /** A button running tkr.<method>('{"dt":[record]}'). */
    private static String script(String method, JsonObject record, String text) {
        JsonObject arg = new JsonObject();
        com.google.gson.JsonArray dt = new com.google.gson.JsonArray();
        dt.add(record);
        arg.add("dt", dt);
        String call = "javascript:tkr." + method + "('" + arg.toString().replace("\\", "\\\\").replace("'", "\\'") + "')";
        return "<a class=\"" + method + "\" href=\"" + esc(call) + "\">" + esc(text) + "</a>";
    }

    private String store(String page) {
        return server.baseUrl() + "store/" + page;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
