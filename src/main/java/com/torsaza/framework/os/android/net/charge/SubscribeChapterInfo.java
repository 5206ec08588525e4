/*
 * Value holder handed to the charges through setSubscribeInfo. Book, chapter order, volume id and
 * volume name are fixed at construction. The name, chapter total and pay terms are set afterwards,
 * and anything not set reads as 0, false or null.
 */
package com.torsaza.framework.os.android.net.charge;

/**
 * What a purchase or batch download is about: the book, the chapter it starts at (0-based order,
 * -1 for the whole book), how many chapters there are, and the pay terms the server sent
 * (free flag/date, coupon and member pay, member state) that the purchase dialog shows.
 */
public class SubscribeChapterInfo {

    /**
     * The charges read it as the start of a range. ChapterKeyCharge and ChapterCategoryCharge send
     * it plus 1, and the batch charges subtract it from maxCount.
     */
    private final int orderId;
    private final String bookId;
    private String bookName;
    private final String volumeId;
    private final String volumeName;
    /**
     * Left at 0, it makes the batch charges see no chapters left, so they fall back to their
     * default size.
     */
    private int maxCount;
    private int freeFlag;
    private String freeDate;
    /**
     * Defaults to 0, which by its getter's rule means coupons may pay until something else is set.
     */
    private int iAmtPay;
    private int isVipPay;
    private boolean vip;
    private boolean buyWholeBook;
    private String extensionName;
    private boolean inBookShelf;
    private int buyChapterState;
    private int showCacheTitle;

    public SubscribeChapterInfo(int orderId, String bookId, String bookName, String volumeId, String volumeName) {
        this.orderId = orderId;
        this.bookId = bookId;
        this.bookName = bookName;
        this.volumeId = volumeId;
        this.volumeName = volumeName;
    }

    /** 0-based order of the starting chapter (-1: the whole book). */
    public int getOrderID() {
        return orderId;
    }

    public String getBookID() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    /**
     * The only identity field that can change after construction.
     */
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getVolumeID() {
        return volumeId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    /** Number of chapters of the book. */
    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /** 1 when the book is free (for the current user until getFreeDate). */
    public int getFreeFlag() {
        return freeFlag;
    }

    public void setFreeFlag(int freeFlag) {
        this.freeFlag = freeFlag;
    }

    public String getFreeDate() {
        return freeDate;
    }

    public void setFreeDate(String freeDate) {
        this.freeDate = freeDate;
    }

    /** 0 when coupons (award coins) may pay. */
    public int getiAmtPay() {
        return iAmtPay;
    }

    public void setiAmtPay(int iAmtPay) {
        this.iAmtPay = iAmtPay;
    }

    /** 1 when members pay the member price. */
    public int getIsVipPay() {
        return isVipPay;
    }

    public void setIsVipPay(int isVipPay) {
        this.isVipPay = isVipPay;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public boolean isBuyWholeBook() {
        return buyWholeBook;
    }

    public void setBuyWholeBook(boolean buyWholeBook) {
        this.buyWholeBook = buyWholeBook;
    }

    /** File format of the book (epub, kea ...), "" for chapter text. */
    public String getExtensionName() {
        return extensionName;
    }

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public boolean isInBookShelf() {
        return inBookShelf;
    }

    public void setInBookShelf(boolean inBookShelf) {
        this.inBookShelf = inBookShelf;
    }

    /** 3 when the purchase is for the chapters following the current one. */
    public int getBuyChapterState() {
        return buyChapterState;
    }

    public void setBuyChapterState(int buyChapterState) {
        this.buyChapterState = buyChapterState;
    }

    /** Cache flag of the chapter, for the dialog's cache notice (shown above 1). */
    public int getShowCacheTitle() {
        return showCacheTitle;
    }

    public void setShowCacheTitle(int showCacheTitle) {
        this.showCacheTitle = showCacheTitle;
    }
}
