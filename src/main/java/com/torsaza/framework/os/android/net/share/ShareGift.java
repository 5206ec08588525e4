/*
 * Holds the pending share reward in two public static fields with no locking. Readers see whatever
 * was written last, and nothing here keeps bid and canGetGift consistent with each other.
 */
package com.torsaza.framework.os.android.net.share;

/**
 * The pending "share a book, get a gift" reward: the book that was shared and whether the reward
 * may still be claimed. The store screen claims it (NBSApi.onShareGift) and then clears both.
 */
public final class ShareGift {

    /** Id of the shared book, null when nothing is pending. */
    public static String bid;
    /** True while the reward for bid has not been claimed. */
    public static boolean canGetGift;

    private ShareGift() {
    }
}
