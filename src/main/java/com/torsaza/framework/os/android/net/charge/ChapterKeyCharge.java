/*
 * Sends one key check for the subscribed chapter and translates the result for the caller.
 * paymentComplete wraps the caller's callback, so a key string from the purchase flow arrives as a
 * KeyInfo. In dialog mode (returnPayInfo false) a key first triggers a download of that one
 * chapter through util on the handler, and the caller hears of the key only when that download
 * finishes. In the other mode no wait dialog or error tip is shown, and results go straight back.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Gets the reading key of one online chapter (op downloadcachekey). The callback receives a
 * KeyInfo when the chapter may be read (its vok is the key; after a purchase it is "money" plus
 * the key), null when nothing is needed, and for a pay prompt either the NBSChapterBatchPayInfo
 * itself (when the caller handles payment) or, after the purchase dialog, the outcome of the
 * bought chapters' download. A failed request without network gives a ReadingStopReason(3).
 */
public class ChapterKeyCharge extends ChapterDownCharge {

    public ChapterKeyCharge(Context context) {
        super(context);
    }

    /**
     * @param returnPayInfo true: a pay prompt goes to the callback as it is; false: the purchase
     *            dialog opens and the callback hears of the bought chapters
     */
    public void downloadCacheKey(final INBSApiCallback callback, final boolean returnPayInfo) {
        // Without a subscription the caller gets null at once, the same answer as for a chapter
        // that needs nothing.
        if (mSubscribeInfo == null) {
            if (callback != null) {
                callback.onFinished(null);
            }
            return;
        }
        // Set before the request so that the purchase dialog's outcome reaches the caller. A
        // String result becomes a KeyInfo with that vok, and other results pass through unchanged.
        paymentComplete = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (callback == null) {
                    return;
                }
                if (result instanceof String) {
                    KeyInfo key = new KeyInfo();
                    key.setVok((String) result);
                    callback.onFinished(key);
                } else {
                    callback.onFinished(result);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        };
        NBSApiCallback keyCallback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof NBSChapterBatchPayInfo) {
                    if (returnPayInfo) {
                        if (callback != null) {
                            callback.onFinished(result);
                        }
                    } else {
                        openPricePage((NBSChapterBatchPayInfo) result);
                    }
                } else if (result instanceof JSONArray) {
                    // Only the first array entry is read, and parseKey may return null.
                    KeyInfo key = parseKey((JSONArray) result);
                    // In dialog mode a key is reported only after its chapter is stored. A null
                    // key, or pay-info mode, reports at once.
                    if (!returnPayInfo && key != null) {
                        fetchChapter(key, callback);
                    } else if (callback != null) {
                        callback.onFinished(key);
                    }
                } else if (callback != null) {
                    callback.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback == null) {
                    return;
                }
                // In dialog mode a network failure is not an error for the caller: it finishes
                // with ReadingStopReason(3) and no error is shown.
                if (!returnPayInfo && err != null && isNetworkError(err.errCode)) {
                    callback.onFinished(new ReadingStopReason(3));
                } else {
                    // Other failures show the error only in dialog mode; the caller's onFailed
                    // runs in both modes.
                    if (!returnPayInfo) {
                        postErr(err);
                    }
                    callback.onFailed(err);
                }
            }
        };
        // Pay-info mode runs without a wait dialog.
        WaitDialog wait = returnPayInfo ? null : new WaitDialog(ctx, true);
        // Sent 1-based, so order 0 becomes "1".
        String oid = Integer.toString(mSubscribeInfo.getOrderID() + 1);
        ApplicationInfo.nbsApi.checkNeedKey(ctx, mSubscribeInfo.getVolumeID(), oid, mSubscribeInfo.getBookID(),
                null, keyCallback, wait);
    }

    /**
     * The reader opens the chapter as soon as it has the key, so the chapter's text is fetched
     * into the book's KOC file first; the key is reported once that is done.
     */
    private void fetchChapter(final KeyInfo key, final INBSApiCallback callback) {
        String vok = key.getVok();
        // An empty key marks the chapter free; any other key marks it paid in cash.
        final OnlineResourceItem item = new OnlineResourceItem(mSubscribeInfo.getVolumeID(), mSubscribeInfo.getOrderID(),
                StringUtil.isEmpty(vok) ? OnlineResourceItem.PURCHASE_TYPE_FREE : OnlineResourceItem.PURCHASE_TYPE_CASH,
                mSubscribeInfo.getVolumeName());
        // A key starting with "money" loses those five letters before use, so "moneyK" becomes
        // "K". The KeyInfo reported later keeps the full string.
        item.setKey(vok != null && vok.startsWith("money") ? vok.substring(5) : vok);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
                list.add(item);
                util.setInital(ApplicationInfo.nbsApi.getUserName(), mSubscribeInfo.getBookID(),
                        mSubscribeInfo.getBookName(), list);
                // The download's own result is ignored; the caller always receives the key once
                // the helper reports finishing.
                util.setCompleteListener(new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (callback != null) {
                            callback.onFinished(key);
                        }
                    }
                });
                util.start();
            }
        });
    }

    /**
     * These four codes are the ones this class treats as a missing network.
     */
    private static boolean isNetworkError(int code) {
        return code == -100 || code == -103 || code == -105 || code == -106;
    }

    /** The key fields of the first "dt" entry; null when there is none. */
    private static KeyInfo parseKey(JSONArray ary) {
        // optJSONObject gives null for an empty array or for a first entry that is not an object.
        JSONObject r = ary.optJSONObject(0);
        if (r == null) {
            return null;
        }
        KeyInfo key = new KeyInfo();
        // Absent fields default to an empty vok, 0 for the numeric flags and null for ifld.
        key.setVok(r.optString("vok", ""));
        key.setIfl(r.optInt("ifl", 0));
        key.setIfld(r.optString("ifld", null));
        key.setIvippay(r.optInt("ivippay", 0));
        key.setIamtpay(r.optInt("iamtpay", 0));
        return key;
    }
}
