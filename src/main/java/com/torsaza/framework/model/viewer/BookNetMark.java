/*
 * Holds one cloud-shelf record as plain fields and turns it into the two shapes the app uses.
 * creatBookUrl updates and returns this object's own Url, with the local cache path, the ids and
 * the last read place. creatNBSBookInfo builds a new NBSBookInfo each call, with one volume for
 * the chapter last read. Numbers kept as text are parsed by parseLong, so missing or malformed
 * values become 0 instead of throwing.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * An online book on the user's cloud shelf: the record the book service keeps (ids, name, cover,
 * chapter counts, copyright and third-party ids, last read place) and the local shelf entry (Url)
 * made from it.
 */
public class BookNetMark {
    /** The local shelf entry of the book. */
    public BookUrl Url = new BookUrl();

    /** Id of the shelf record on the server. */
    public long recodId;
    /** Id of the book in the store. */
    public long book_identity;
    public String book_name;
    /** Store type of the book ("t" text, "c" comic). */
    public String online_book_type;
    public String front_image_url;
    public String group_name;
    public String volume_update_time;
    /** Index of the chapter last read (0-based, as text). */
    public String last_read_bookmark;
    public String last_read_time;
    public float last_read_percent;
    public long last_read_position;
    public String last_read_content;
    public int is_lock;
    /** "1" when the whole book may be downloaded. */
    public String iswr;
    public String wrvd;
    /** Unit of the price. */
    public String uat;
    /** Number of chapters, as text. */
    public String vct;
    /** Current chapter: volume id, name, order (0-based) and whether it is charged. */
    public String vid;
    public String vn;
    public String oid;
    public String isc;
    public String lvn;
    public String es;
    /** Copyright state: 2 ends after downCount chapters, 3 reads through a third-party platform. */
    public long cprs;
    public int downCount;
    public long moid;
    public String woid;
    public String heid;
    public String cheid;
    public String cwoid;
    public String cwochid;
    /** 0, or how the book may be read through the third-party reader. */
    public int readeraccess;
    /** Server time of the reply the record came with. */
    public String timeStamp;
    /** Expiry of the download rights (milliseconds). */
    public long dput;

    public BookNetMark() {
        // Gives the entry a mark at once so creatBookUrl can fill it in place; creatBookUrl still
        // recreates Url or the mark if either was set to null.
        Url.lastReadBmc = new BookmarkWithContent();
    }

    /**
     * Fills the shelf entry from the record: the book's local path
     * ("<online cache>/<user>/<book name>.kot"), its ids and the last read place.
     */
    public BookUrl creatBookUrl() {
        if (Url == null) {
            Url = new BookUrl();
        }
        // With no nbsApi or no user name, the user part is empty and the path becomes
        // "<cache>//<book name>.kot".
        String user = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        Url.url = StorageService.getOnlineCacheDir() + "/" + (user != null ? user : "") + "/" + book_name + ".kot";
        Url.netBookId = book_identity;
        Url.netRecodId = recodId;
        Url.vct = vct;
        Url.cprs = cprs;
        Url.moid = moid;
        Url.lastReadDate = last_read_time;
        if (Url.lastReadBmc == null) {
            Url.lastReadBmc = new BookmarkWithContent();
        }
        Url.lastReadBmc.txtPos = last_read_position;
        Url.lastReadBmc.percent = last_read_percent;
        Url.lastReadBmc.setContent(last_read_content);
        // A chapter index such as " 12 " is trimmed and parsed to 12; null or non-numeric text
        // gives 0.
        Url.lastReadBmc.mChapterIndex = parseLong(last_read_bookmark, 0);
        return Url;
    }

    /**
     * The store's description of the book, as far as the record knows it, with the chapter last
     * read as its one volume.
     */
    public NBSBookInfo creatNBSBookInfo() {
        NBSBookInfo info = new NBSBookInfo();
        info.id = Long.toString(book_identity);
        info.name = book_name;
        info.coverUrl = front_image_url;
        // Any type other than "c" in either case, null included, becomes "t".
        info.bookProperty = "c".equalsIgnoreCase(online_book_type) ? "c" : "t";
        info.volumeCount = (int) parseLong(vct, 0);
        info.cprs = (int) cprs;
        info.wrvd = wrvd;
        info.UnitAmountType = uat;
        info.supportEntireDownload = "1".equals(iswr);
        info.isCharge = (int) parseLong(isc, 0);
        info.es = es;
        info.woid = woid;
        info.heid = heid;
        info.cheid = cheid;
        info.cwoid = cwoid;
        info.cwochid = cwochid;
        info.itemTimestamp = volume_update_time;
        info.isInBookShelf = true;
        // the chapter to open: the one last read
        NBSBookVolume vol = new NBSBookVolume();
        vol.id = vid;
        vol.name = vn;
        vol.index = (int) parseLong(oid, 0);
        // An isc of 1 maps to purchaseType 2; anything else, including text that does not parse,
        // maps to 1.
        vol.purchaseType = parseLong(isc, 0) == 1 ? 2 : 1;
        info.vols = new NBSBookVolumeSet();
        info.vols.add(vol);
        return info;
    }

    /**
     * Trims before parsing. Null, non-numeric text and numbers beyond the long range all return
     * def, since Long.parseLong reports each of those as NumberFormatException.
     */
    private static long parseLong(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
