/*
 * Base for chapter charging flows: holds the book, subscribe info, channel values and a
 * ChapterDownloadUtil, and drives the purchase round trip. openPricePage copies price fields into
 * the subscribe info, shows the chapter download dialog and registers a receiver on the
 * application context. The payment screen reports back through completeNotify, whose broadcast
 * carries a per-process token. A matching success runs onConfirmBuy, which buys the batch, starts
 * the download and records the rounded count in local storage. readDefaultDownloadNumber serves
 * the remembered batch size from storage or, failing that, from the server. Toasts and errors are
 * posted through the handler.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.BuyInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Charge上层类
 * 
 */
public class XCharge {

    /**
     * Bound to the looper of the thread that constructs the charge; constructing on a thread
     * without a looper throws.
     */
    protected Handler handler = new Handler();
    protected Context ctx;
    /**
     * Initial value of maxCount.
     */
    private static final int DOWN_COUNT = 200;

    /**
     * Static, so it is shared by every instance; onRegister removes whichever receiver is already
     * stored before storing a new one.
     */
    protected static BroadcastReceiver receiver;

    /**
     * Completion action; completeNotify and closeNotify both restrict their broadcasts to this
     * package with setPackage.
     */
    private static final String COMPLETE_PAYMENT = "com.torsaza.complete.payment";

    private static final String CLOSE_PAYMENT = "com.torsaza.xcharge.payment.close";

    /**
     * Passed unchanged into every batch request; setBookInfo fills them from the book.
     */
    protected String cv, coid, rwy;

    protected SubscribeChapterInfo mSubscribeInfo;

    /**
     * Caps the request size in TempOnlineCharge; no method in these files changes it.
     */
    protected int maxCount = DOWN_COUNT;

    /**
     * The caller's callback; complete() and TempOnlineCharge pass results to it.
     */
    protected INBSApiCallback paymentComplete;

    /**
     * Read by onConfirmBuy to choose whole-volume download over per-chapter download; stays empty
     * when the first volume has no extension.
     */
    protected String ext = "";// 图书格式

    protected NBSBookInfo bookInfo;
    /**
     * Created once per instance in the constructor and reused by every downChapterList call.
     */
    protected ChapterDownloadUtil util;
    protected OnDlgDimissListener mDimissListener;

    public XCharge(Context context) {
        ctx = context;
        util = new ChapterDownloadUtil(context);
    }

    public void setChannl(String cv, String coid, String rwy) {
        this.cv = cv;
        this.coid = coid;
        this.rwy = rwy;
    }

    public void setBookInfo(NBSBookInfo bookInfo) {
        this.bookInfo = bookInfo;
        // The book must have at least one volume, since get(0) throws on an empty list; a null
        // first volume leaves ext as it was.
        NBSBookVolume volume = bookInfo.vols.get(0);
        if (volume != null) {
            ext = (volume.extName == null) ? "" : volume.extName;
        }
        setChannl(bookInfo.cv, bookInfo.coid, bookInfo.rwy);
        // The subscribe info must already be set for these fields to be copied; if
        // setSubscribeInfo is called later, they stay unset.
        if (mSubscribeInfo != null) {
            mSubscribeInfo.setBookName(bookInfo.name);
            mSubscribeInfo.setMaxCount(bookInfo.volumeCount);
            mSubscribeInfo.setBuyWholeBook(true);
            mSubscribeInfo.setExtensionName(ext);
        }
    }

    public void setDlgDismissListener(OnDlgDimissListener dimissListener) {
        this.mDimissListener = dimissListener;
    }

    public void setSubscribeInfo(SubscribeChapterInfo mSubscribeInfo) {
        this.mSubscribeInfo = mSubscribeInfo;
    }

    /**
     * Empty hook for subclasses; the base class does nothing here.
     */
    protected void setfromReadDownload(boolean fromReadDownload) {
    }

    /**
     * Empty hook for subclasses; the base class does nothing here.
     */
    protected void setCopyRight(boolean copyRight) {
    }

    /**
     * 下载章节列表
     */
    protected void downChapterList(ArrayList<OnlineResourceItem> list) {
    }

    /**
     * 打开付费界面
     */
    protected final void openPricePage(final NBSChapterBatchPayInfo batchInfo) {
        if (mSubscribeInfo == null) {
            showTips(R.string.js_all_error);
            return;
        }
        // The close broadcast makes any existing receiver unregister itself. The 500 ms pause
        // keeps the new receiver from being registered before that broadcast is delivered, where
        // it would receive the close action and unregister itself.
        new Thread() {
            public void run() {
                closeNotify();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                onRegister();
            }

        }.start();

        // These run on the calling thread at the same time as the registration thread, so the
        // dialog can appear before the receiver is registered.
        mSubscribeInfo.setFreeFlag(batchInfo.freeflag);
        mSubscribeInfo.setFreeDate(batchInfo.freedate);
        mSubscribeInfo.setiAmtPay(batchInfo.iamtpay);
        mSubscribeInfo.setIsVipPay(batchInfo.ivippay);
        mSubscribeInfo.setVip(batchInfo.isVip);
        DialogUtils.showChapterDownDialog(ctx, batchInfo, mSubscribeInfo, mDimissListener);
    }

    /**
     * Variant for a chapter-list result. It registers synchronously without a close broadcast,
     * reads the free flag and date from static fields of NBSChapterBatchListInfo, and gives the
     * dialog a null quote.
     */
    protected final void openPricePage(NBSChapterBatchListInfo batchInfo) {
        if (mSubscribeInfo == null) {
            showTips(R.string.js_all_error);
            return;
        }

        onRegister();

        mSubscribeInfo.setFreeFlag(NBSChapterBatchListInfo.freeflag);
        mSubscribeInfo.setFreeDate(NBSChapterBatchListInfo.freedate);
        mSubscribeInfo.setiAmtPay(batchInfo.iamtpay);
        mSubscribeInfo.setIsVipPay(batchInfo.ivippay);
        mSubscribeInfo.setVip(batchInfo.isVip);
        DialogUtils.showChapterDownDialog(ctx, null, mSubscribeInfo, mDimissListener);
    }

    /**
     * 监听付费完成通知
     */
    protected final void onRegister() {
        // The receiver is registered and unregistered on the application context, so one left by
        // another instance is removed too; errors for one already gone are swallowed.
        if (receiver != null) {
            try {
                ctx.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception | Error e) {
            }
            receiver = null;
        }
        // Handles only the completion and close actions listed in the filter below.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();

                // 在线购买回调，触发购买命令
                if (COMPLETE_PAYMENT.equals(action)) {
                    // PAYMENT_TOKEN is generated once per process, so only a completion sent by
                    // completeNotify in this process gets past this check.
                    if (!PAYMENT_TOKEN.equals(intent.getStringExtra(PAYMENT_KEY))) {
                        return;
                    }
                    boolean isdownload = intent.getBooleanExtra(IS_DOWNLOAD, false);
                    BuyInfo downInfo = (BuyInfo) intent.getSerializableExtra(DOWN_INFO);
                    // Cleared for every token-matched completion, whether or not the payment
                    // succeeded.
                    ApplicationInfo.tempOnlineState = false;
                    // On success, the cached chapter list is dropped and the purchase is confirmed
                    // with the returned BuyInfo.
                    if (isdownload) {
                        if (listInfo != null) {
                            listInfo.items = null;
                            listInfo = null;
                        }
                        onConfirmBuy(downInfo);
                    }
                    // 注销广播
                    if (receiver != null) {
                        // Here the field is cleared only when unregistering succeeds, whereas
                        // onRegister and complete clear it in every case.
                        try {
                            ctx.getApplicationContext().unregisterReceiver(receiver);
                            receiver = null;
                        } catch (Exception | Error e) {
                        }
                    }
                } else if (CLOSE_PAYMENT.equals(action)) {
                    // 注销广播
                    if (receiver != null) {
                        // The close action carries no token and unregisters the receiver without
                        // any check.
                        try {
                            ctx.getApplicationContext().unregisterReceiver(receiver);
                            receiver = null;
                        } catch (Exception | Error e) {
                        }
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(COMPLETE_PAYMENT);
        filter.addAction(CLOSE_PAYMENT);
        // Registered on the application context so the receiver can be removed later by any
        // instance, whatever context it holds.
        ctx.getApplicationContext().registerReceiver(receiver, filter);
    }

    private static final String IS_DOWNLOAD = "isdownload";
    protected NBSChapterBatchListInfo listInfo;
    private static final String DOWN_INFO = "downinfo";
    private static final String PAYMENT_KEY = "paymenttoken";
    /**
     * Random per class load; sent by completeNotify and compared by the receiver.
     */
    private static final String PAYMENT_TOKEN = UUID.randomUUID().toString();

    /**
     * 发送通知
     */
    public final static void completeNotify(Context ctx, boolean isSuss, BuyInfo mbuyInfo) {
        // Static so that the payment screen can report without holding a charge instance; it
        // reaches whatever receiver is registered at that moment.
        Intent intent = new Intent(COMPLETE_PAYMENT);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(IS_DOWNLOAD, isSuss);
        intent.putExtra(DOWN_INFO, mbuyInfo);
        intent.putExtra(PAYMENT_KEY, PAYMENT_TOKEN);
        ctx.sendBroadcast(intent);
    }

    private void closeNotify() {
        Intent intent = new Intent(CLOSE_PAYMENT);
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    /**
     * 购买状态回调
     */
    protected final void complete(Object object) {
        // The receiver is removed before the caller is notified, so a late payment broadcast no
        // longer triggers a purchase.
        if (receiver != null) {
            try {
                ctx.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception | Error e) {
            }
            receiver = null;
        }

        if (paymentComplete != null) {
            paymentComplete.onFinished(object);
        }
    }

    /**
     * 显示提示
     */
    protected final void showTips(final String mesg) {
        // Posted so that callers on background threads, such as network callbacks, can show
        // toasts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(ctx, mesg);
            }
        });
    }

    protected final void showTips(final int mesg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(ctx, mesg);
            }
        });
    }

    /**
     * 确认购买章节
     */
    protected final void onConfirmBuy(final BuyInfo buyInfo) {
        // Does nothing without purchase details or subscribe info, and the caller is not notified.
        if (buyInfo == null || mSubscribeInfo == null) {
            return;
        }
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // A payment quote instead of a chapter list means the charge did not go through.
                if (result != null && (result instanceof NBSChapterBatchPayInfo)) {
                    showTips("扣费不成功,费用计算错误");
                    return;
                }

                // 返回数据对象为ArrayList<OnlineResourceItem>
                else if (result != null && (result instanceof List)) {
                    showTips(R.string.js_buy_s1);

                    // Whole-volume formats are downloaded through downloadBookVol on a new thread,
                    // which needs bookInfo with at least one volume; other formats go through
                    // downChapterList.
                    if (ext.equals("epub") || ext.equalsIgnoreCase("epub2") || ext.equalsIgnoreCase("kea")
                            || ext.equalsIgnoreCase("keb") || ext.equalsIgnoreCase("cbz")) {

                        new Thread() {
                            @SuppressWarnings("deprecation")
                            public void run() {
                                NBSBookVolume volume = bookInfo.vols.get(0);
                                ApplicationInfo.nbsApi.downloadBookVol(ctx, bookInfo, volume);
                            }
                        }.start();

                    } else {

                        @SuppressWarnings("unchecked")
                        ArrayList<OnlineResourceItem> oriList = (ArrayList<OnlineResourceItem>) result;
                        // 将缓存flag标记保存至oriList,以便下载时进行分割
                        for (OnlineResourceItem onlineResourceItem : oriList) {
                            // Each item carries the purchase's cache flag and time so that the
                            // download can split the chapters by them.
                            onlineResourceItem.flag = buyInfo.cacheflag;
                            onlineResourceItem.dateTime = buyInfo.dateTime;
                        }
                        downChapterList(oriList);
                    }
                    // 更新本地批量下载记录
                    String usrId = ApplicationInfo.nbsApi.getUserName();
                    // Rounded before storing: a canDownCount of 7 is saved as 10, and one of 25 is
                    // saved as 30.
                    long count = buyInfo.canDownCount;
                    count = chapterFloor(count);
                    // Long.parseLong throws if the book ID is not numeric; the remember flag is
                    // stored as 1 or 0.
                    StorageService.instance().updateBookBatchDownloadNum(usrId,
                            Long.parseLong(mSubscribeInfo.getBookID()), count, buyInfo.isRemenberPay ? 1 : 0);
                }

                else {
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(final NBSError err) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(ctx, err);
                    }
                });
            }
        };
        WaitDialog wait = new WaitDialog(ctx, true);
        // Sends the confirmed purchase with the payment details from BuyInfo and the mode value 0,
        // unlike the mode 2 used by the temporary reading requests.
        ApplicationInfo.nbsApi.downBatchChapter(ctx, mSubscribeInfo.getBookID(), mSubscribeInfo.getVolumeID(),
                mSubscribeInfo.getOrderID(), buyInfo.canDownCount, true, "confirmed", false, buyInfo.pmd, buyInfo.pmid,
                buyInfo.upmid, buyInfo.Channal, cv, coid, rwy, buyInfo.isRemenberPay, 0, callback, wait);
    }

    /**
     * Buys a single chapter key: a String result is treated as the key and passed to complete()
     * prefixed with "money", and a batch count of 1 is recorded.
     */
    protected final void onConfirmBuyOneChapter(final BuyInfo buyInfo) {
        if (buyInfo == null || mSubscribeInfo == null) {
            return;
        }
        WaitDialog wv = new WaitDialog(ctx, true);
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result != null && (result instanceof String)) {
                    MLog.v("购买Key：提示购买成功，获得Key");
                    showTips(R.string.js_buy_s);
                    String s = "money" + result;
                    complete(s);
                    String usrId = ApplicationInfo.nbsApi.getUserName();
                    StorageService.instance()
                            .updateBookBatchDownloadNum(usrId, Long.parseLong(mSubscribeInfo.getBookID()), 1,
                                    buyInfo.isRemenberPay ? 1 : 0);
                }
                // 返回数据对象为NBSBookPaymentInfo时不做处理
                else if (result != null && (result instanceof NBSBookPaymentInfo)) {
                }

                else {
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(final NBSError err) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(ctx, err);
                    }
                });
            }
        };

        // The order ID is sent as a string here, while the batch requests pass it as a number.
        ApplicationInfo.nbsApi.confirmedNeedKey(ctx, mSubscribeInfo.getVolumeID(),
                Integer.toString(mSubscribeInfo.getOrderID()), mSubscribeInfo.getBookID(), buyInfo.pmid, buyInfo.pmd,
                buyInfo.upmid, buyInfo.Channal, buyInfo.isRemenberPay, callback, wv);
    }

    /**
     * 读取默认的购买数量
     * 
     * @param bid
     * @param mCallback
     * @param wait
     */
    public final void readDefaultDownloadNumber(final String bid, final INBSApiCallback mCallback,
            final IFeedbackUI wait) {

        // An empty book ID hides the wait UI and returns without calling mCallback.
        if (StringUtil.isEmpty(bid)) {
            if (wait != null) {
                wait.hide();
            }
            return;
        }
        final String user = ApplicationInfo.nbsApi.getUserName();
        ChargeRemember lastChargeRemember = StorageService.instance()
                .findBookBatchDownloadNum(user, Long.parseLong(bid));
        // A stored record is used only when remember is non-negative and num is positive; a num of
        // 0 falls through to the network request.
        if (lastChargeRemember.remember >= 0 && lastChargeRemember.num > 0) {
            if (wait != null) {
                wait.hide();
            }
            if (mCallback != null) {
                mCallback.onFinished(lastChargeRemember);
            }
            return;
        }

        // 找不到缓存，则重新联网获取
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            // 返回值类型为ChargeRemember
            public void onFinished(Object result) {
                if (wait != null) {
                    wait.hide();
                }
                // The server result is cast directly to ChargeRemember; its num is rounded with
                // chapterFloor before it is stored and returned.
                ChargeRemember rm = (ChargeRemember) result;
                rm.num = chapterFloor(rm.num);
                // 数据库更新本地记录
                StorageService.instance().updateBookBatchDownloadNum(user, Long.parseLong(bid), rm.num, rm.remember);
                // 回调上层
                if (mCallback != null) {
                    mCallback.onFinished(rm);
                }
            }

            @Override
            public void onFailed(final NBSError err) {
                if (wait != null) {
                    wait.hide();
                }
                // On failure the caller still gets a callback, carrying the stored record that was
                // rejected above.
                if (mCallback != null) {
                    mCallback.onFinished(lastChargeRemember);
                }
            }
        };
        // The wait UI is not handed to the API; this method's callback hides it on both success
        // and failure.
        ApplicationInfo.nbsApi.obtainBookBatchDownloadNum(ctx, bid, callback, null);
    }

    /**
     * Rounds small counts up to the next step of 10, 20 or 30: 5 becomes 10, 15 becomes 20 and 29
     * becomes 30. Counts of 1, 10, 20 or 30, counts above 30, and zero or negative counts are
     * returned unchanged.
     */
    private long chapterFloor(long count) {
        if (count > 0) {
            if (count > 1 && count < 10) {
                count = 10;
            } else if (count > 10 && count < 20) {
                count = 20;
            } else if ((count > 20 && count < 30)) {
                count = 30;
            }
        }
        return count;
    }

}
