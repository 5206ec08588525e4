/*
 * Value object for a searched book that round-trips through JSON. toJSON writes the fields under
 * short keys plus a cls_name marker, and fromJSON reads the same keys back.
 */
package com.torsaza.framework.os.android.net.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book found by a search and downloaded as a file (kept as a download task's tag): its name,
 * author, format, size, cover and where it comes from.
 */
public class BookInfo {

    public String name;
    public String author;
    public String url;
    public String extName;
    public long size;
    public String coverUrl;
    public String source;

    /** The book as JSON, marked with cls_name "BookInfo" for the download table. */
    public String toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        // fromJSON never reads cls_name; only toJSON writes it.
        o.put("cls_name", "BookInfo");
        o.put("name", name);
        // org.json's put removes a key whose value is null, so unset strings are absent from the
        // text and read back as null.
        o.put("author", author);
        o.put("url", url);
        o.put("ext", extName);
        o.put("size", size);
        o.put("cover", coverUrl);
        o.put("source", source);
        return o.toString();
    }

    /** The book written by toJSON. */
    public static BookInfo fromJSON(JSONObject o) {
        BookInfo b = new BookInfo();
        b.name = o.optString("name", null);
        b.author = o.optString("author", null);
        b.url = o.optString("url", null);
        b.extName = o.optString("ext", null);
        // A missing or non-numeric size reads back as 0.
        b.size = o.optLong("size", 0);
        b.coverUrl = o.optString("cover", null);
        b.source = o.optString("source", null);
        return b;
    }
}
