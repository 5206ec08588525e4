/*
 * Computes each service base URL once, when the class loads, from its own system property, else
 * from a shared base plus a fixed subpath, else from a built-in placeholder. reload repeats this
 * later, but keeps the current value in place of the placeholder. normalize makes every chosen
 * value end in "/", so page names and paths can be appended directly.
 */
package com.torsaza.framework.os.android.net.nbs;

/**
 * Base URLs and store page names of the book service. The URL_* fields are mutable because
 * ApplicationInfo switches them to their *_HTTPS forms.
 * <p>
 * The bases come from Java system properties read when this class loads, so tests and the start
 * command can point them at a replacement server: "torsaza.nbs.base" (e.g.
 * http://127.0.0.1:8080/) puts all of them below it ("api/", "v3/", "store/"), and
 * "torsaza.nbs.website", "torsaza.nbs.website.v3", "torsaza.nbs.bookstore" (each with an optional
 * ".https" suffix for the HTTPS form) set one each; "torsaza.plugin.base" (or the base plus
 * "update/dl3/") is where the plugin apps are downloaded from. Without them the placeholder hosts
 * named in ApplicationInfo and PluginUtil's download host are used.
 */
public final class NBSConstant {

    /**
     * Declared before the URL fields because static initializers run in text order; url() reads
     * BASE and would see null if it came later.
     */
    private static final String BASE = normalize(System.getProperty("torsaza.nbs.base"));

    /** Book service API (system/, user/, book/ ...). */
    public static String URL_WEBSITE = url("torsaza.nbs.website", "api/", "http://api2.novelapp.example/");
    public static String URL_WEBSITE_HTTPS = url("torsaza.nbs.website.https", "api/", "https://api2.novelapp.example/");
    /** Version 3 of the API (book detail, share, config, promotion). */
    public static String URL_WEBSITE_V3 = url("torsaza.nbs.website.v3", "v3/", "http://tapi2.novelapp.example/");
    public static String URL_WEBSITE_V3_HTTPS = url("torsaza.nbs.website.v3.https", "v3/", "https://tapi2.novelapp.example/");
    /** Web book store pages. */
    public static String URL_BOOK_STORE = url("torsaza.nbs.bookstore", "store/", "http://city.novelapp.example/");
    public static String URL_BOOK_STORE_HTTPS = url("torsaza.nbs.bookstore.https", "store/", "https://city.novelapp.example/");
    /** Plugin app downloads (PluginUtil): the APK's name is put after it. */
    public static String URL_PLUGIN_DOWNLOAD = url("torsaza.plugin.base", "update/dl3/", "http://www.downloads.example/update/dl3/");

    /** Store pages, relative to URL_BOOK_STORE. */
    public static final String OP_MAIN = "home";
    public static final String OP_MAIN_NEW = "Home/Index";
    public static final String OP_CATEGORY_NEW = "Category/Index";
    public static final String OP_BOOKLIST_NEW = "BookList/Index";
    public static final String OP_CHOSE = "Chose/Index";
    public static final String OP_RANK = "Rank/Index";
    public static final String OP_SEARCH_NEW = "Search/Index";
    public static final String OP_CLASSIFIED = "Classified/Index";
    /** The VIP activity page; pages whose URL contains it count as VIP pages. */
    public static final String OP_ACTIVITY = "Activity/Index";

    private NBSConstant() {
    }

    /**
     * Reads the properties again, for a replacement server started after this class loaded (the
     * Application loads it first); URLs whose property is unset stay as they are.
     */
    public static synchronized void reload() {
        // The property set is read fresh here, so a base set after class loading takes effect.
        String base = normalize(System.getProperty("torsaza.nbs.base"));
        URL_WEBSITE = again("torsaza.nbs.website", base, "api/", URL_WEBSITE);
        URL_WEBSITE_HTTPS = again("torsaza.nbs.website.https", base, "api/", URL_WEBSITE_HTTPS);
        URL_WEBSITE_V3 = again("torsaza.nbs.website.v3", base, "v3/", URL_WEBSITE_V3);
        URL_WEBSITE_V3_HTTPS = again("torsaza.nbs.website.v3.https", base, "v3/", URL_WEBSITE_V3_HTTPS);
        URL_BOOK_STORE = again("torsaza.nbs.bookstore", base, "store/", URL_BOOK_STORE);
        URL_BOOK_STORE_HTTPS = again("torsaza.nbs.bookstore.https", base, "store/", URL_BOOK_STORE_HTTPS);
        URL_PLUGIN_DOWNLOAD = again("torsaza.plugin.base", base, "update/dl3/", URL_PLUGIN_DOWNLOAD);
    }

    private static String again(String property, String base, String below, String current) {
        // A per-URL property wins over the base, as in url().
        String value = normalize(System.getProperty(property));
        if (value != null) {
            return value;
        }
        // With neither property set, the current value is kept, so a value already switched to
        // HTTPS or set earlier is not reset to the placeholder.
        return base != null ? base + below : current;
    }

    private static String url(String property, String below, String placeholder) {
        String value = normalize(System.getProperty(property));
        if (value != null) {
            return value;
        }
        return BASE != null ? BASE + below : placeholder;
    }

    private static String normalize(String value) {
        // Blank and whitespace-only values count as unset.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        value = value.trim();
        // Example: " a/b " becomes "a/b/", and "a/b/" is returned unchanged.
        return value.endsWith("/") ? value : value + "/";
    }
}
