/*
 * Reads a pay prompt into prices, balances and rules, then prices a planned download from them.
 * fromJSON fills the fields once. getWholeBookMoney and getEpubWholeBookMoney price a book sold
 * whole, and getKilocharMoney prices chapters by their word counts from chapterWords, which is
 * aligned with startOrder. All three fill the same int[5] layout, so a caller can show any of the
 * results the same way.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay prompt the book service returns instead of chapter keys when chapters must be bought
 * (a reply record with "st"). It carries the prices, the user's balances and the purchase rules:
 * <ul>
 * <li>"st" state text; "bkt" "book" when the book is priced as a whole, otherwise per 1000
 * characters;</li>
 * <li>"bpr"/"bvpr" whole-book price and member price; "kpr"/"kvpr" price and member price per 1000
 * characters; member prices default to the normal ones;</li>
 * <li>"vws" word counts of the chapters from order "soid" (0-based) on;</li>
 * <li>"ramt" bought coins, "rpot" reward coins, "iamtpay" 1 when only bought coins pay,
 * "ivippay" 1 when membership does not cover the book, "isvip" 1 for a member;</li>
 * <li>"freeflag" 1 while the book is free to read until "freedate";</li>
 * <li>"pms" promotions the user holds (see NBSBookPromotion).</li>
 * </ul>
 * Prices are given as int[5]: chapter count, member price, normal price, characters counted, 0.
 */
public class NBSChapterBatchPayInfo {

    public String status;
    public String bookType;
    public int bookPrice;
    public int bookVipPrice;
    public int kilocharPrice;
    public int kilocharVipPrice;
    /** Order (0-based) of the first chapter in chapterWords. */
    public int startOrder;
    /**
     * This is empty, not null, when the reply has no "vws", so lookups simply find no words.
     */
    public int[] chapterWords = new int[0];
    public int cashBalance;
    public int couponBalance;
    public int iamtpay;
    public int ivippay;
    public boolean isVip;
    public int freeflag;
    public String freedate;
    /** Promotions of the user; null when the reply has none. */
    public List<NBSBookPromotion> promotion;

    public static NBSChapterBatchPayInfo fromJSON(JSONObject r) {
        NBSChapterBatchPayInfo p = new NBSChapterBatchPayInfo();
        p.status = r.optString("st", null);
        p.bookType = r.optString("bkt", "chapter");
        p.bookPrice = r.optInt("bpr", 0);
        // Member prices are read after the normal ones because they fall back to them.
        p.bookVipPrice = r.optInt("bvpr", p.bookPrice);
        p.kilocharPrice = r.optInt("kpr", 0);
        p.kilocharVipPrice = r.optInt("kvpr", p.kilocharPrice);
        p.startOrder = r.optInt("soid", 0);
        JSONArray words = r.optJSONArray("vws");
        if (words != null) {
            p.chapterWords = new int[words.length()];
            for (int i = 0; i < words.length(); i++) {
                // Entries that are not numbers count as 0 words.
                p.chapterWords[i] = words.optInt(i, 0);
            }
        }
        p.cashBalance = r.optInt("ramt", 0);
        p.couponBalance = r.optInt("rpot", 0);
        p.iamtpay = r.optInt("iamtpay", 0);
        p.ivippay = r.optInt("ivippay", 0);
        p.isVip = r.optInt("isvip", 0) == 1;
        p.freeflag = r.optInt("freeflag", 0);
        p.freedate = r.optString("freedate", null);
        JSONArray pms = r.optJSONArray("pms");
        // The list stays null without "pms", and entries that are not objects are skipped.
        if (pms != null) {
            p.promotion = new ArrayList<NBSBookPromotion>();
            for (int i = 0; i < pms.length(); i++) {
                JSONObject o = pms.optJSONObject(i);
                if (o != null) {
                    p.promotion.add(NBSBookPromotion.fromJSON(o));
                }
            }
        }
        return p;
    }

    /** The user's membership card among the promotions, or null. */
    public NBSBookPromotion getVipCard() {
        if (promotion != null) {
            for (NBSBookPromotion p : promotion) {
                if (p.isVipCard()) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Price of downCount of the maxCount chapters left of a book priced as a whole: the book price
     * shared out by chapter, rounded up; all chapters left cost the whole price.
     */
    public int[] getWholeBookMoney(int downCount, int maxCount) {
        int[] result = new int[5];
        result[0] = downCount;
        // Downloading all chapters left, or having zero or fewer chapters left, charges the whole
        // price. When downCount is 0 or less and chapters are left, both prices stay 0.
        if (maxCount <= 0 || downCount >= maxCount) {
            result[1] = bookVipPrice;
            result[2] = bookPrice;
        } else if (downCount > 0) {
            // Example: bookPrice 100 with downCount 3 of maxCount 7 gives (300 + 6) / 7 = 43.
            result[1] = share(bookVipPrice, downCount, maxCount);
            result[2] = share(bookPrice, downCount, maxCount);
        }
        return result;
    }

    /** Price of a book that is sold only as a whole (EPUB and other packed formats). */
    public int[] getEpubWholeBookMoney() {
        int[] result = new int[5];
        // The whole book counts as one item at the whole prices; slots 3 and 4 stay 0.
        result[0] = 1;
        result[1] = bookVipPrice;
        result[2] = bookPrice;
        return result;
    }

    /**
     * Price of downCount chapters from order oid on, by their characters, into result: the sum of
     * the chapters' word counts times the price per 1000 characters, rounded up.
     */
    public void getKilocharMoney(int oid, int downCount, int[] result) {
        long words = 0;
        for (int i = 0; i < downCount; i++) {
            // k maps a chapter order to its slot in chapterWords, and orders outside the array add
            // no words. For example, startOrder 10 with oid 8 skips the first two chapters.
            int k = oid + i - startOrder;
            if (k >= 0 && k < chapterWords.length) {
                words += chapterWords[k];
            }
        }
        result[0] = downCount;
        // Adding 999 rounds up: 2500 words at 3 per 1000 gives (7500 + 999) / 1000 = 8.
        result[1] = (int) ((words * kilocharVipPrice + 999) / 1000);
        result[2] = (int) ((words * kilocharPrice + 999) / 1000);
        // The clamp keeps a huge word count from wrapping to a negative int. result must have at
        // least four slots, and slot 4 is left as the caller set it.
        result[3] = (int) Math.min(words, Integer.MAX_VALUE);
    }

    private static int share(int price, int count, int total) {
        // Rounds price * count / total up, using long so the product cannot overflow. total must
        // be positive, which getWholeBookMoney checks before calling.
        return (int) (((long) price * count + total - 1) / total);
    }
}
