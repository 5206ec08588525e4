/*
 * Describes one book in public fields. fromJSON builds it from a "getbookdetail" reply: book
 * fields come from the first record, and each record with a "vid" adds a volume whose owner points
 * back to the book. createBookMarkFromBookInfo copies a book's fields into a BookNetMark and hands
 * it to StorageService, so a book built by fromJSON can be shelved directly. That method reads
 * only its info argument, not the instance it is called on.
 */
package com.torsaza.framework.os.android.model.nbs;

import android.content.Context;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A book of the book service. Lists give bn, au, bt, fm, bdu, bid and isc; the book detail
 * ("getbookdetail") gives the record keys read by fromJSON.
 */
public class NBSBookInfo {

    /**
     * The book id as text ("bid"). createBookMarkFromBookInfo parses it as a long, so it must be
     * numeric.
     */
    public String id;
    public String name;
    public String author;
    /** "t" text or "c" comic ("bt"); text unless a reply says otherwise. */
    public String bookProperty = "t";
    /** Number of volumes ("vct"). */
    public int volumeCount;
    /** Category ("cn"). */
    public String category;
    /** Serial state ("bst"). */
    public String status;
    /** 1 when the book is charged ("isc"). */
    public int isCharge;
    /** Cover image URL ("fm"). */
    public String coverUrl;
    /** Description ("bdu"). */
    public String description;
    public NBSBookVolumeSet vols;
    /** Copyright kind: 1 own, 2 without copyright, 3 third-party reader ("cprs"). */
    public int cprs;
    public String woid;
    public String heid;
    public String cheid;
    public String cwoid;
    public String cwochid;
    /** Volume id of the whole-book download ("wrvd"). */
    public String wrvd;
    /** Charge unit ("uat"). */
    public String UnitAmountType;
    /** Time of the last volume update ("vlut"). */
    public String itemTimestamp;
    /** True when the book downloads as a whole ("iswr" 1). */
    public boolean supportEntireDownload;
    /** Extra state ("es"). */
    public String es;
    /** Key of the related-books list ("bton"). */
    public String bton;
    /** Channel value, channel order id and reading way of the store page ("cv", "coid", "rwy"). */
    public String cv;
    public String coid;
    public String rwy;
    public boolean isInBookShelf;
    /** True once the volume names were checked against the third-party reader. */
    public boolean hasCorrecVolumName;
    /** True when the book was opened from the user's collection. */
    public boolean fromCollectBook;

    public NBSBookInfo() {
    }

    /**
     * Sets the display fields only; id, vols and the reader ids stay null and cprs stays 0.
     */
    public NBSBookInfo(String name, String author, String bookProperty, int volumeCount,
            String category, String status, int isCharge, String coverUrl, String description) {
        this.name = name;
        this.author = author;
        this.bookProperty = bookProperty;
        this.volumeCount = volumeCount;
        this.category = category;
        this.status = status;
        this.isCharge = isCharge;
        this.coverUrl = coverUrl;
        this.description = description;
    }

    /**
     * The book of a "getbookdetail" reply: the first record holds the book (bid, bn, au, bt, fm,
     * bdu, isc, vct, iswr, wrvd, vlut, uat, cprs, woid, heid, cheid, cwoid, cwochid, es, bton, cv,
     * coid, rwy); every record that carries a "vid" adds a volume. Null for an empty reply.
     */
    public static NBSBookInfo fromJSON(JSONArray ary) {
        if (ary == null || ary.length() == 0) {
            return null;
        }
        // A first element that is not an object also gives null, even when later records hold
        // volumes.
        JSONObject r = ary.optJSONObject(0);
        if (r == null) {
            return null;
        }
        NBSBookInfo b = new NBSBookInfo();
        b.id = r.optString("bid", null);
        b.name = r.optString("bn", null);
        b.author = r.optString("au", null);
        b.bookProperty = r.optString("bt", "t");
        b.coverUrl = r.optString("fm", null);
        b.description = r.optString("bdu", null);
        b.isCharge = r.optInt("isc", 0);
        b.volumeCount = r.optInt("vct", 0);
        // Only exactly 1 turns entire download on; 0, 2 or a missing key leave it off.
        b.supportEntireDownload = r.optInt("iswr", 0) == 1;
        // Checked with has so that a missing key gives null; optString without a fallback would
        // return an empty string instead.
        b.wrvd = r.has("wrvd") ? r.optString("wrvd") : null;
        b.itemTimestamp = r.optString("vlut", null);
        b.UnitAmountType = r.optString("uat", null);
        b.cprs = r.optInt("cprs", 0);
        b.woid = r.optString("woid", null);
        b.heid = r.optString("heid", null);
        b.cheid = r.optString("cheid", null);
        b.cwoid = r.optString("cwoid", null);
        b.cwochid = r.optString("cwochid", null);
        b.es = r.optString("es", null);
        // Unlike the other texts, a missing "bton" becomes an empty string rather than null.
        b.bton = r.optString("bton", "");
        b.cv = r.optString("cv", null);
        b.coid = r.optString("coid", null);
        b.rwy = r.optString("rwy", null);
        b.category = r.optString("cn", null);
        b.status = r.optString("bst", null);
        // A fresh set is always made, so vols is empty, never null, when no record carries a
        // "vid".
        b.vols = new NBSBookVolumeSet();
        // Starts at 0, so the first record also adds a volume when it carries a "vid". With three
        // records where only the last two have one, vols gets two volumes.
        for (int i = 0; i < ary.length(); i++) {
            JSONObject v = ary.optJSONObject(i);
            if (v != null && v.has("vid")) {
                NBSBookVolume vol = NBSBookVolume.fromReply(v);
                vol.owner = b;
                b.vols.add(vol);
            }
        }
        return b;
    }

    /**
     * Puts the book on the user's local cloud shelf (NETBOOKSHELF) as a new reading record, at
     * chapter oid (0-based order as text; null for the first chapter).
     */
    public void createBookMarkFromBookInfo(Context ctx, NBSBookInfo info, String userId, String oid) {
        // Returns without writing when the book, its id or the user is missing, or when
        // StorageService has no instance. The id must also be numeric, because parseLong below
        // throws NumberFormatException otherwise.
        if (info == null || StringUtil.isEmpty(info.id) || StringUtil.isEmpty(userId)
                || StorageService.instance() == null) {
            return;
        }
        BookNetMark mark = new BookNetMark();
        mark.book_identity = Long.parseLong(info.id);
        mark.book_name = info.name;
        mark.online_book_type = "line";
        mark.front_image_url = info.coverUrl;
        // Numbers go onto the mark as text, for example 12 volumes become "12" and an isCharge of
        // 1 becomes "1".
        mark.vct = Integer.toString(info.volumeCount);
        mark.cprs = info.cprs;
        mark.wrvd = info.wrvd;
        mark.uat = info.UnitAmountType;
        // The boolean becomes "1" or "0", the same values fromJSON reads from "iswr".
        mark.iswr = info.supportEntireDownload ? "1" : "0";
        mark.isc = Integer.toString(info.isCharge);
        mark.es = info.es;
        mark.woid = info.woid;
        mark.heid = info.heid;
        mark.cheid = info.cheid;
        mark.cwoid = info.cwoid;
        mark.cwochid = info.cwochid;
        mark.volume_update_time = info.itemTimestamp;
        // A null chapter becomes "0", the first chapter, and the same value is recorded as the
        // last read position.
        mark.oid = oid == null ? "0" : oid;
        mark.last_read_bookmark = mark.oid;
        mark.last_read_time = StringUtil.getCurrentTime();
        mark.creatBookUrl();
        StorageService.instance().addBookToCloudSheets(userId, mark, false);
    }
}
