/*
 * Moves a volume between the book service's reply keys and a flat JSON form that is stored with
 * download tasks. fromReply reads the service record. toJSON writes the stored form, and fromJSON
 * reads it back, rebuilding a minimal owner book from the saved id, name and cover so the restored
 * volume still points at a book.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One volume (chapter) of a book of the book service. The reply keys are vn, ext, ws, bs, isc,
 * vid, oid (1-based order), bvt and isuc; index is 0-based. Third-party reader chapters also carry
 * their platform ids (cntindex, chapterallindex, volumeallindex, chapterseno, bid).
 */
public class NBSBookVolume {

    public String id;
    public String name;
    /** File extension of the volume, e.g. "txt" or "epub". */
    public String extName;
    public int word;
    public int size;
    /** 1 when the volume can be downloaded. */
    public int downloadType;
    /** 0-based position in the book. */
    public int index;
    /** OnlineResourceItem.PURCHASE_TYPE_FREE (1) or PURCHASE_TYPE_CASH (2). */
    public int purchaseType;
    /** Volume type ("bvt"). */
    public String bookVolumeType;
    /** 1 when the user has already bought this chapter. */
    public int iscp;
    /** The book this volume was taken from; not serialised. */
    public transient NBSBookInfo owner;
    /** Book id on a third-party platform. */
    public String bid;
    public String cntindex;
    public String chapterallindex;
    public String volumeallindex;
    public int chapterseno;

    /**
     * Reads a volume record of the book service (vn, ext, ws, bs, isc, vid, oid, bvt, isuc); keys
     * that are missing keep their defaults.
     */
    public static NBSBookVolume fromReply(JSONObject r) {
        NBSBookVolume v = new NBSBookVolume();
        v.name = r.optString("vn", null);
        v.extName = r.optString("ext", null);
        v.word = r.optInt("ws", 0);
        v.size = r.optInt("bs", 0);
        // With isc 1, or with no isc at all, downloadType is 1; any other value gives 0.
        int isc = r.optInt("isc", 1);
        v.downloadType = isc == 1 ? 1 : 0;
        // The charge flag is shifted by one: isc 0 gives purchaseType 1 and isc 1 gives 2. A
        // missing isc reads as 0 here, so purchaseType is then 1.
        v.purchaseType = r.optInt("isc", 0) + 1;
        v.id = r.optString("vid", null);
        // oid is 1-based, so oid 5 becomes index 4; a missing oid gives index 0.
        v.index = r.optInt("oid", 1) - 1;
        v.bookVolumeType = r.optString("bvt", null);
        v.iscp = r.optInt("isuc", 0);
        return v;
    }

    /**
     * This volume as JSON text for a stored download task; "cls_name" names the class and the
     * owner book is kept by id, name and cover.
     */
    public String toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        // The class tag is written for readers of stored tasks; fromJSON here does not check it.
        o.put("cls_name", "NBSBookVolume");
        o.put("id", id);
        o.put("name", name);
        o.put("extName", extName);
        o.put("word", word);
        o.put("size", size);
        o.put("downloadType", downloadType);
        o.put("index", index);
        o.put("purchaseType", purchaseType);
        o.put("bookVolumeType", bookVolumeType);
        o.put("iscp", iscp);
        o.put("bid", bid);
        // Without an owner the book keys are left out, and fromJSON then leaves owner null.
        if (owner != null) {
            o.put("ownerId", owner.id);
            o.put("ownerName", owner.name);
            o.put("ownerCover", owner.coverUrl);
        }
        return o.toString();
    }

    /** The volume written by toJSON. */
    public static NBSBookVolume fromJSON(JSONObject o) {
        NBSBookVolume v = new NBSBookVolume();
        v.id = o.optString("id", null);
        v.name = o.optString("name", null);
        v.extName = o.optString("extName", null);
        v.word = o.optInt("word");
        v.size = o.optInt("size");
        v.downloadType = o.optInt("downloadType");
        v.index = o.optInt("index");
        v.purchaseType = o.optInt("purchaseType");
        v.bookVolumeType = o.optString("bookVolumeType", null);
        v.iscp = o.optInt("iscp");
        v.bid = o.optString("bid", null);
        // ownerId marks that an owner was saved. The rebuilt book has only id, name and cover, and
        // its volume set holds just this one volume, not the whole book.
        if (o.has("ownerId")) {
            NBSBookInfo book = new NBSBookInfo();
            book.id = o.optString("ownerId", null);
            book.name = o.optString("ownerName", null);
            book.coverUrl = o.optString("ownerCover", null);
            book.vols = new NBSBookVolumeSet();
            book.vols.add(v);
            v.owner = book;
        }
        return v;
    }
}
