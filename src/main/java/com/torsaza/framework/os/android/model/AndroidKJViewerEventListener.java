/*
 * Handles viewer events for an Android document viewer: scroll-mode changes, file changes,
 * reaching either end of a document, failed opens or navigation, and theme changes. For "KOT"
 * online books, reaching an edge calls openNextChapter or openPrevChapter. These queue a wait
 * dialog, then decide on the same handler whether to open a cached chapter directly, fetch a key
 * through chargingJudgment, run a batch or temporary-online download, ask a third-party reader, or
 * show the end page. Network callbacks return early once release has set exitFlag, and otherwise
 * post back to the handler to open the inner file. setCacheInfo fills cacheflag and dateTime from
 * a returned key before they are copied onto the chapter.
 */
package com.torsaza.framework.os.android.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.HtmlDocument;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.KJViewerEventListenerBase;
import com.torsaza.framework.model.viewer.KJViewerOpenFileFailedEventArgs;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.charge.TempOnlineCharge;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChapterLoadUtil;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterWoReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.EndPageActivity;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.TimeLogUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

// 查看器事件处理器
public class AndroidKJViewerEventListener extends KJViewerEventListenerBase implements OnDlgDimissListener {
    /**
     * The viewer whose document, settings and activity every handler reads; it is set once by the
     * constructor.
     */
    protected AndroidKJViewer viewer;
    /**
     * Queue that runs UI work and chapter decisions on the thread that built this listener.
     * release removes its pending callbacks and sets it to null, which is why the network
     * callbacks test it before posting.
     */
    private Handler handler = new Handler();
    /**
     * Wait dialog shared by openNextChapter and openPrevChapter. It is created only while null and
     * is cleared by HideDialog, so at most one is held at a time. It is also passed to the
     * third-party reader managers.
     */
    private ProgressDialog progressDlg;
    /**
     * Set to true by release. Every network callback returns at once when it is set, so no chapter
     * is opened after release.
     */
    private boolean exitFlag;
    //章节缓存标志，取值 1、2 或 3
    public int cacheflag;
    //可读截止时间(格式：yyyy-MM-dd)
    public String dateTime;
    private boolean isShowPrg = true;

    /**
     * Only the viewer and exitFlag are set here; the handler and the other fields keep their
     * initializers.
     */
    public AndroidKJViewerEventListener(AndroidKJViewer viewer) {
        this.viewer = viewer;
        exitFlag = false;
    }

    @Override
    public void onChangeScrollMode(KJViewerEventArgs ev) {
        // The work is posted to the handler instead of being run inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (viewer.isAutoScrollMode()) {
                    // 自动滚动时，屏幕不可休眠
                    AndroidHardware.setScreenOffTimeOutNew(viewer.getActivity(), 0, 0);
                    // The auto-scroll tip is shown only for document type 1, and only while the
                    // TextDocument.scrollToNextChapter flag is clear.
                    if (viewer.getDocType() == 1 && !TextDocument.scrollToNextChapter) {
                        ToastHelper.show(viewer.getActivity(), R.string.tips_auto_scroll, 1000);
                    }
                } else {
                    // When auto scroll ends, the timeout goes back to the user's screenCanSuspend
                    // setting.
                    AndroidHardware.setScreenOffTimeOut(viewer.getActivity(), viewer.setting.globSetting.screenCanSuspend);
                }
            }
        });
    }

    @Override
    public void onChangeFile(KJViewerEventArgs ev) {
        // onChangeTheme is called with null, which works because onChangeTheme never reads its
        // argument.
        viewer.updateInfoArea(true, true);
        onChangeTheme(null);
    }

    @Override
    public void onChangeInnerFile(KJViewerEventArgs ev) {
    }

    @Override
    public void onEndOfFile(KJViewerEventArgs ev) {
        // The result depends on document type and format. Paths that return skip the shared tail
        // below. Paths that break, or that match no case, fall through to the autoNextFile check.
        switch (viewer.getDocType()) {
            case 1:
                // For EPUB2, ZIP and RAR the next inner file is tried first, and the shared tail
                // runs only when none could be opened.
                if (viewer.isFormat("EPUB2") || viewer.isFormat("ZIP") || viewer.isFormat("RAR")) {
                    TextDocument txtDoc = (TextDocument) viewer.doc;
                    if (txtDoc.openNextInnerFile()) {
                        return;
                    }
                    break;
                } else if (viewer.isFormat("KOT")) {
                    // For KOT, a click that JSCatch reports as just made is ignored, so a quick
                    // second trigger does not start a second chapter load. This branch always
                    // returns.
                    if (!JSCatch.isJustClick()) {
                        openNextChapter();
                    }
                    return;
                }
                break;
            case 2:
                HtmlDocument doc = (HtmlDocument) viewer.doc;
                // For HTML documents the end toast appears only when no next chapter could be
                // opened, and the shared tail is never reached.
                if (!doc.onCmd_NextChapter()) {
                    ToastHelper.show(viewer.getActivity(), R.string.tips_end_of_file, 3000);
                    endOfDlg(viewer.getActivity());
                }
                return;
        }
        if (viewer.setting.txtSetting.autoNextFile) {
            // With autoNextFile on, the viewer gets command 121 for CHM formats and command 106
            // for all others.
            viewer.onViewerCmd(viewer.isChmFormat() ? 121 : 106);
        } else {
            ToastHelper.show(viewer.getActivity(), R.string.tips_end_of_file, 3000);
            endOfDlg(viewer.getActivity());
        }
    }

    public void openNextChapter() {
        // Queued with zero delay ahead of the decision runnable posted below, so on the same
        // handler it runs first. It logs in when the network is up and the user is not logged in,
        // then shows a cancelable wait dialog unless one already exists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Context mContext = viewer.getActivity();

                if (AndroidHardware.networkIsAvailable(mContext) && !ApplicationInfo.nbsApi.isLogin()) {
                    ApplicationInfo.logined(mContext);
                }

                if (progressDlg == null) {
                    CharSequence str = mContext.getText(R.string.please_wait);
                    progressDlg = ProgressDialog.show(mContext,
                            null, str);
                    progressDlg.getWindow().clearFlags(6);
                    progressDlg.setCancelable(true);
                }
            }
        }, 0);
        // The chapter context is captured now, on the calling thread, before either runnable runs.
        // The casts require a TextDocument backed by a KJTextFileKot and throw ClassCastException
        // otherwise.
        final String userId = ApplicationInfo.nbsApi.getUserName();
        final TextDocument txtDoc = (TextDocument) viewer.doc;
        final KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
        final OnlineResource res = kotFile.getOnlineResource();
        // getNextInnerFile can return null; that case is handled after the offline checks.
        final OnlineResourceItem nextChapter = (OnlineResourceItem) kotFile.getNextInnerFile();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Context mContext = viewer.getActivity();

                boolean offChapter = false;
                // Computed before the null check below. It is true only when the current chapter
                // is neither first nor last and KOCFileUtil reports the next chapter as the limit
                // of offline reading.
                boolean isofflineLast = isLastOutnetChapter(mContext, kotFile, res, true);
                if (nextChapter != null) {
                    // offChapter ends up true only when the next chapter is downloaded and either
                    // res.cprs is not 1 or BookCacheUtil confirms the chapter can be read offline.
                    final boolean isDownload = KOCFileUtil.canOfflineRead(mContext, userId,
                            res.name, res.id, nextChapter.index);//判断是否离线
                    if (isDownload) {
                        //已缓存文本，cprs为1时再判断章节是否可离线阅读
                        if (res.cprs == 1) {
                            offChapter = BookCacheUtil.isOffChapter(mContext, nextChapter);
                        } else {
                            offChapter = true;
                        }
                    }
                }
                // No next chapter object means the dialog is hidden and only a message, a prompt
                // or the end page follows; nothing is opened.
                if (nextChapter == null) {
                    HideDialog();
                    if (kotFile.isLastInnerFile()) {
                        String userId = ApplicationInfo.nbsApi.getUserName();
                        // res.id must parse as a long, or Long.parseLong throws
                        // NumberFormatException.
                        BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userId, Long.parseLong(res.id));
                        // A stored bookmark with cprs 2 sends the reader to EndPageActivity,
                        // carrying the book id, cover, name and composite file path.
                        if (bookNetMark != null && bookNetMark.cprs == 2) {
                            Intent intent = new Intent(mContext, EndPageActivity.class);
                            intent.putExtra("id", res.id);
                            intent.putExtra("coverUrl", res.coverUrl);
                            intent.putExtra("name", res.name);
                            intent.putExtra("filepath", kotFile.getCompositeFilePath());
                            mContext.startActivity(intent);
                        } else if (!isInReading()){
                            ToastHelper.show(mContext, R.string.tips_end_of_chapter, 3000);
                        }

                    } else if (!AndroidHardware.networkIsAvailable(mContext)) {

                        // isInReading returns false in this class, so here the branch always asks
                        // the user to turn on the network.
                        if (isInReading()) {
                            if (!viewer.isFormat("TXT")) {
                                AndroidKJFileViewFrame frame = viewer.getFrame();
                                if (frame != null) {
                                    frame.getReadSetBar().showSetNetDlg(true, true);
                                    frame.setSelectSpeakViewOnTouchListener(false);
                                }
                            }
                        } else {
                            ApplicationInfo.youNeedToOpenNet(mContext);
                        }
                    } else if (AndroidHardware.networkIsAvailable(mContext)) {
                        if (!isInReading()) {
                            int index = kotFile.getCurOpenInnerFileIndex();
                            int size = res.getItemCount();
                            // With 10 items and current index 9, 9 >= 9 and the end-of-chapter
                            // toast shows; at index 8 nothing is shown.
                            if (index >= size-1) {
                                ToastHelper.show(mContext, R.string.tips_end_of_chapter, 3000);
                            }
                        }
                    } else if (ApplicationInfo.logined(mContext)) {

                    }
                    return;
                }
                // Temporary-online mode takes priority for any book whose cprs is not 3. The batch
                // download callback clears that mode once it finishes.
                if (ApplicationInfo.tempOnlineState && res.cprs != 3) {
                    HideDialog();
                    OnlineReadTip(mContext, res, txtDoc, nextChapter, true, ApplicationInfo.tempOnlineState);
                    return;
                }
                // A free chapter (unless cprs is 3) or a chapter that already holds a key opens
                // straight from cache when offChapter is set. Otherwise a key is fetched with
                // iscache true.
                if ((nextChapter.isFree() && res.cprs != 3) || nextChapter.hasKey()) {
                    HideDialog();
                    if (offChapter) {
                        txtDoc.openNextInnerFile();
                    } else {
                        chargingJudgment(txtDoc, res, nextChapter, true, true, 106);
                    }
                } else {
                    // At the offline-reading limit, a bookmark with cprs 2 decides between loading
                    // the chapter and showing the end page. Any other case goes to the charge
                    // flow.
                    if (isofflineLast && res.cprs != 3) {
                        HideDialog();
                        String userId = ApplicationInfo.nbsApi.getUserName();
                        BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userId, Long.parseLong(res.id));
                        if (bookNetMark != null && bookNetMark.cprs == 2) {
                            // Worked example: with downCount 20, chapter index 19 is loaded
                            // through ChapterLoadUtil, while index 20 opens the end page.
                            if (nextChapter.index < bookNetMark.downCount) {
                                ChapterLoadUtil chapterLoad = new ChapterLoadUtil(nextChapter, bookNetMark, txtDoc, mContext);
                                chapterLoad.startLoad();
                            } else {
                                Intent intent = new Intent(mContext, EndPageActivity.class);
                                intent.putExtra("id", res.id);
                                intent.putExtra("coverUrl", res.coverUrl);
                                intent.putExtra("name", res.name);
                                intent.putExtra("filepath", kotFile.getCompositeFilePath());
                                mContext.startActivity(intent);
                            }

                        } else {
                            chargingJudgment(txtDoc, res, nextChapter, true, true, 106);
                        }
                    } else {
                        // For cprs 3 without a key, the wait dialog is not hidden here; it is
                        // handed to the reader manager along with the viewer.
                        if (res.cprs == 3 && !nextChapter.hasKey()/*第三方阅读器*/) {
                            readerThreeParty(txtDoc, res, nextChapter, true);
                        } else {
                            HideDialog();
                            String userId = ApplicationInfo.nbsApi.getUserName();
                            BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userId, Long.parseLong(res.id));
                            if (bookNetMark != null && bookNetMark.cprs == 2) {
                                if (nextChapter.index < bookNetMark.downCount) {
                                    ChapterLoadUtil chapterLoad = new ChapterLoadUtil(nextChapter, bookNetMark, txtDoc, mContext);
                                    chapterLoad.startLoad();
                                } else {
                                    Intent intent = new Intent(mContext, EndPageActivity.class);
                                    intent.putExtra("id", res.id);
                                    intent.putExtra("coverUrl", res.coverUrl);
                                    intent.putExtra("name", res.name);
                                    intent.putExtra("filepath", kotFile.getCompositeFilePath());
                                    mContext.startActivity(intent);
                                }

                            } else {
                                // This is the only charge call from openNextChapter that passes
                                // iscache false, so no cache title is set on the subscribe info.
                                chargingJudgment(txtDoc, res, nextChapter, true, false, 106);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Follows the same shape as openNextChapter, and cmdId is forwarded to openPrevInnerFile. It
     * has no temporary-online or offline-limit step. A paid previous chapter with a cprs-2
     * bookmark goes to the end page whatever its index.
     */
    public void openPrevChapter(final int cmdId) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Context mContext = viewer.getActivity();
                if (AndroidHardware.networkIsAvailable(mContext) && !ApplicationInfo.nbsApi.isLogin()) {
                    ApplicationInfo.logined(mContext);
                }
                if (progressDlg == null) {
                    CharSequence str = mContext.getText(R.string.please_wait);
                    progressDlg = ProgressDialog.show(mContext, null, str);
                    progressDlg.getWindow().clearFlags(6);
                    progressDlg.setCancelable(true);
                }
            }
        }, 0);

        final String userId = ApplicationInfo.nbsApi.getUserName();
        final TextDocument txtDoc = (TextDocument) viewer.doc;
        final KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
        final OnlineResource res = kotFile.getOnlineResource();
        // getPrevInnerFile can return null, which is handled after the offline checks.
        final OnlineResourceItem prevChapter = (OnlineResourceItem) kotFile.getPrevInnerFile();

        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean offChapter = false;
                Context mContext = viewer.getActivity();
                if (prevChapter != null) {
                    final boolean isDownload = KOCFileUtil.canOfflineRead(mContext, userId, res.name, res.id, prevChapter.index);//判断是否离线
                    if (isDownload) {
                        //已缓存文本，cprs为1时再判断章节是否可离线阅读
                        if (res.cprs == 1) {
                            offChapter = BookCacheUtil.isOffChapter(mContext, prevChapter);
                        } else {
                            offChapter = true;
                        }
                    }
                }
                if (prevChapter == null) {
                    HideDialog();
                    // At the first inner file the begin-of-file toast shows. Otherwise a missing
                    // chapter while offline prompts the user to open the network.
                    if (kotFile.isFirstInnerFile()) {
                        ToastHelper.show(mContext, R.string.tips_begin_of_file, 3000);
                    } else if (!AndroidHardware.networkIsAvailable(mContext)) {
                        ApplicationInfo.youNeedToOpenNet(mContext);
                    } else if (ApplicationInfo.logined(mContext)) {
                    }
                    return;
                }
                // This mirrors the free-or-keyed rule of openNextChapter: a cached chapter opens
                // directly, and any other chapter fetches a key with iscache true.
                if ((prevChapter.isFree() && res.cprs != 3) || prevChapter.hasKey()) {
                    HideDialog();
                    if (offChapter) {
                        txtDoc.openPrevInnerFile(true, cmdId);
                    } else {
                        chargingJudgment(txtDoc, res, prevChapter, false, true, cmdId);
                    }
                } else {
                    if (res.cprs == 3 && !prevChapter.hasKey()) {

                        readerThreeParty(txtDoc, res, prevChapter, false);

                    } else {
                        HideDialog();
                        final String userId = ApplicationInfo.nbsApi.getUserName();
                        BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userId, Long.parseLong(res.id));
                        if (bookNetMark != null && bookNetMark.cprs == 2) {
                            Intent intent = new Intent(mContext, EndPageActivity.class);
                            intent.putExtra("id", res.id);
                            intent.putExtra("coverUrl", res.coverUrl);
                            intent.putExtra("name", res.name);
                            intent.putExtra("filepath", kotFile.getCompositeFilePath());
                            mContext.startActivity(intent);
                        } else {
                            chargingJudgment(txtDoc, res, prevChapter, false, false, cmdId);
                        }
                    }
                }

            }
        });

    }


    /**
     * ThridPartyStaticManger.getReaderFlag() chooses the reader: 1 selects the Wo manager, and any
     * other value selects the He manager. Exceptions are printed and swallowed, so a failure
     * leaves the current chapter and the wait dialog as they were.
     */
    private void readerThreeParty(TextDocument txtDoc, OnlineResource res, OnlineResourceItem nextChapter, boolean next) {
        try {
            if (ThridPartyStaticManger.getReaderFlag() == 1) {
                ChareCenterWoReaderManger.getInstance().getWoContent(txtDoc, res, nextChapter, next, viewer, progressDlg);
            } else {
                ChareCenterHeReaderManger.getInstance().getHeReaderBookContent(txtDoc, res, nextChapter, next, viewer, progressDlg);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog and drops the reference so the next chapter call builds a new one. It
     * does nothing when no dialog is held.
     */
    public void HideDialog() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    //  养成习惯，程序运行结束前应禁用handler
    public void release() {
        // Call this last. Afterwards the handler is null and exitFlag stops pending callbacks, so
        // openNextChapter or openPrevChapter must not be called again.
        MLog.d("RESOURCE", "******AndroidKJFileViewerEventListener release");
        exitFlag = true;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    //根据缓存的情况判断是否需要去请求服务器 next:true为下一章，false为上一章
    private void chargingJudgment(final TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem nextChapter, final boolean next, final boolean iscache, final int cmdId) {
        // Resets the timer that the open step logs under "chargingJudgment" once the chapter is
        // opened.
        TimeLogUtil.reset();
        ChapterKeyCharge downKey = new ChapterKeyCharge(viewer.getActivity());
        NBSApiCallback callback = new NBSApiCallback() {
            public void onFinished(Object ret) {
                // The callback can arrive after release; exitFlag makes it stop before touching
                // the viewer.
                if (exitFlag)
                    return;
                // A null result only turns full screen on. It then falls through to the final
                // else, so the chapter is still opened.
                if (ret == null) {
                    if (viewer instanceof AndroidKJViewer) {
                        viewer.setFullScreen(true);
                    }
                }
                if (ret != null && ret instanceof KeyInfo) {
                    KeyInfo cacheKeyModel = (KeyInfo) ret;
                    String str = cacheKeyModel.getVok();
                    // setCacheInfo must run before the copies below, since it sets the cacheflag
                    // and dateTime fields they read.
                    setCacheInfo(cacheKeyModel);
                    nextChapter.flag = cacheflag;
                    nextChapter.dateTime = dateTime;
                    int index = str.indexOf("money");
                    // A key without the word "money" is stored as is, and a background thread
                    // marks the chapter in StorageService when both the user id and the book id
                    // are non-empty.
                    if (index < 0) {
                        nextChapter.setKey(str);
                        new Thread() {
                            @Override
                            public void run() {
                                String userId = ApplicationInfo.nbsApi.getUserName();
                                if (!StringUtil.isEmpty(userId) && !StringUtil.isEmpty(res.id)) {
                                    StorageService.instance().updateChapterIscp(res.id, userId, nextChapter.index, false);
                                }
                            }
                        }.start();
                    } else {
                        // substring(5) drops the first five characters, the length of "money", so
                        // the key is assumed to follow that word at the very start.
                        str = str.substring(5);
                        nextChapter.setKey(str);

                        final String fullPath = (String) viewer.doc.getFullPath();
                        final BookUrl bookUrl = new BookUrl(fullPath);
                        bookUrl.lastReadBmc = viewer.doc.getBookmark();
                        bookUrl.initTime();
                        // The book is added to the cloud history on a background thread only when
                        // cloudHistory holds no entry for this path.
                        BookUrl oldUrl = ApplicationInfo.cloudHistory
                                .find(bookUrl);
                        if (oldUrl == null) {
                            TextDocument txtDoc = (TextDocument) viewer.doc;
                            KJTextFileKot kotFile = (KJTextFileKot) txtDoc
                                    .getITextFile();
                            final OnlineResource res = kotFile
                                    .getOnlineResource();
                            new Thread() {
                                public void run() {
                                    if (viewer != null) {
                                        SyncUtil.addCloudBook(bookUrl, res,
                                                viewer.getActivity(), false);
                                    }
                                }
                            }.start();
                        }
                    }

                }
                if (ret != null && ret instanceof ReadingStopReason) {
                    if (isInReading()) {
                        ReadingStopReason pReason = (ReadingStopReason) ret;
                        // Only stop reason id 3 shows the network dialog, and only while
                        // isInReading is true; any stop reason prevents the chapter from opening.
                        if (pReason.getId() != 1 && pReason.getId() == 3) {
                            if (viewer instanceof AndroidKJViewer) {
                                AndroidKJFileViewFrame frame = viewer.getFrame();
                                if (frame != null) {
                                    frame.getReadSetBar().showSetNetDlg(true, true);
                                    frame.setSelectSpeakViewOnTouchListener(false);
                                }
                            }
                        }
                    }

                } else {
                    if (isInReading()) {
                    }
                    // Every result that is not a ReadingStopReason, including null, a key or an
                    // unknown object, opens the next or previous inner file through the handler.
                    if (handler != null)
                        handler.post(new Runnable() {
                            public void run() {
                                TimeLogUtil.Log("chargingJudgment");
                                if (next)
                                    txtDoc.openNextInnerFile();
                                else
                                    txtDoc.openPrevInnerFile(true, cmdId);
                            }

                        });
                }
            }
        };
        // The subscribe info uses the chapter's index, id and title plus the book id and name, and
        // it is capped at the book's item count.
        SubscribeChapterInfo info = new SubscribeChapterInfo(nextChapter.index, res.id, res.name, nextChapter.id, nextChapter.title);
        info.setMaxCount(res.getItemCount());
        if (next) {
            // Buy-chapter state 3 is set only when moving forward.
            info.setBuyChapterState(3);
        }
        if (iscache) {
            // The cache title uses the flag the chapter already holds; the callback replaces it
            // only later.
            info.setShowCacheTitle(nextChapter.flag);
        }
        downKey.setSubscribeInfo(info);
        // Dismissing the charge dialog calls onDlgDismiss on this listener.
        downKey.setDlgDismissListener(this);
        downKey.downloadCacheKey(callback, false);
    }

    /**
     * Sets cacheflag and dateTime from a key. Whenever ifl is 1 the flag is 3, and the date is
     * ifld, or the default string when ifld is null. Otherwise the flag is 2, with the member
     * expiry time, only when ivippay is not 1 and the user has vipday above 0. All other cases,
     * and any exception, give flag 1 with the default string. Example: ivippay 0, vipday 5, ifl 0
     * gives flag 2. A null keyInfo leaves both fields unchanged.
     */
    public void setCacheInfo(KeyInfo keyInfo) {
        if (keyInfo != null) {
            try {
                boolean isVipPay =
                        false;
                if (keyInfo.getIvippay() == 1) {
                    isVipPay = true;
                }
                if (!isVipPay) {
                    if (AppManager.getInstance().getUserInfo() != null && AppManager.getInstance().getUserInfo().vipday > 0) {
                        if (keyInfo.getIfl() == 1) {
                            cacheflag = 3;
                            dateTime = keyInfo.getIfld() == null ? "3000-01-01" : keyInfo.getIfld();
                        } else {
                            cacheflag = 2;
                            dateTime = AppManager.getInstance().getUserInfo().memberUnuselessTime;
                        }
                    } else {
                        if (keyInfo.getIfl() == 1) {
                            cacheflag = 3;
                            dateTime = keyInfo.getIfld() == null ? "3000-01-01" : keyInfo.getIfld();
                        } else {
                            cacheflag = 1;
                            dateTime = "3000-01-01";
                        }
                    }
                } else {
                    if (keyInfo.getIfl() == 1) {
                        cacheflag = 3;
                        dateTime = keyInfo.getIfld() == null ? "3000-01-01" : keyInfo.getIfld();
                    } else {
                        cacheflag = 1;
                        dateTime = "3000-01-01";
                    }
                }

            } catch (Exception e) {
                cacheflag = 1;
                dateTime = "3000-01-01";
            }
        }
    }

    @Override
    public void onBeginOfFile(KJViewerEventArgs ev) {
        // Type 2 falls through to case 1 when the document is null or has no previous HTML
        // chapter, so the format checks below also apply to HTML documents.
        switch (viewer.getDocType()) {
            case 2:
                HtmlDocument doc = (HtmlDocument) viewer.doc;
                if (doc != null && doc.onCmd_PrevChapter()) {
                    return;
                }
                // 继续按文本文档的情况处理
            case 1:
                if (viewer.isFormat("EPUB2") || viewer.isFormat("ZIP") || viewer.isFormat("RAR")) {
                    TextDocument txtDoc = (TextDocument) viewer.doc;
                    // Command 105 is passed on, so opening a previous inner file here is tagged
                    // with the same id as openPrevChapter(105).
                    if (txtDoc.openPrevInnerFile(true, 105)) {
                        return;
                    }
                    break;
                } else if (viewer.isFormat("KOT")) {
                    if (!JSCatch.isJustClick()) {
                        openPrevChapter(105);
                    }
                    return;
                }
                break;
        }
        // Reached when no earlier inner file or chapter could be opened, or when the format
        // matches none of the checks.
        ToastHelper.show(viewer.getActivity(), R.string.tips_begin_of_file);

    }

    @Override
    public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs ev) {
        // Refreshes the info area and background just as onChangeFile does, then marks the open
        // status through the viewer.
        viewer.updateInfoArea(true, true);
        onChangeTheme(null);

        opFileFailed();
    }

    /**
     * Passes true to the viewer's changeOpenFileStatus; this is the only step that
     * onOpenFileFailed adds over onChangeFile.
     */
    private void opFileFailed() {
        viewer.changeOpenFileStatus(true);
    }

    @Override
    public void onNavigationFailed(KJViewerEventArgs ev) {
        // A shake animation on the active view, plus a toast, signals that navigation failed.
        Animation shakeAnim = AnimationUtils.loadAnimation(viewer.getActivity(),
                R.anim.shake);
        viewer.getActiveView().startAnimation(shakeAnim);
        ToastHelper.show(viewer.getActivity(), R.string.tips_navigation_failed);
    }

    @Override
    public void onChangeTheme(KJViewerEventArgs ev) {
        // Re-applies the background to the active view only.
        viewer.changeViewBkg(viewer.getActiveView(), true);
    }

    // isNextChapter :true是下一章，false是上一章
    private boolean isLastOutnetChapter(Context mContext, KJTextFileKot kotFile, OnlineResource res, boolean isNextChapter) {
        if (kotFile.isLastInnerFile() || kotFile.isFirstInnerFile()) {
            //当前章节就是最后一章的时候，不需要再往下看了。第一章就不需要再往上翻了
            return false;
        }
        OnlineResourceItem curChapter = (OnlineResourceItem) kotFile.getCurOpenInnerFile();
        boolean isLastChapter = false;
        if (!ValueUtil.isEmpty(curChapter)) {
            final String userId = ApplicationInfo.nbsApi.getUserName();
            int curOid = curChapter.index;
            int oid = isNextChapter ? curOid + 1 : curOid - 1;
            isLastChapter = KOCFileUtil.isLastOfflineRead(mContext, userId, res.name, res.id, curOid, oid);//判断是否离线
        }
        return isLastChapter;
    }

    /*
     * res 书本信息
     * boolean isend:    true是下一章，false是上一章
     */
    private void OnlineReadTip(Context ctx, OnlineResource res, TextDocument txtDoc, OnlineResourceItem nextChapter, boolean isend, boolean isTempOnlie) {
        batchChapterDown(ctx, res, txtDoc, nextChapter, isend, isTempOnlie, 106);
    }

    // 在线书读完后的处理，暂为空
    private void endOfDlg(Context ctxt) {
    }

    /**
     * Builds the callback for batch and temporary-online downloads. Whatever the result, it clears
     * tempOnlineState and then opens the next or previous inner file. A String result containing
     * "money" also adds the book to the cloud history when it is missing there.
     */
    private NBSApiCallback createBatchChapterDownCallBk(final TextDocument txtDoc, final boolean isend, final int cmdId) {
        NBSApiCallback callback = new NBSApiCallback() {

            public void onFinished(Object ret) {
                // exitFlag is checked first, so after release neither the flag is cleared nor a
                // chapter opened.
                if (exitFlag)
                    return;
                ApplicationInfo.tempOnlineState = false;
                if (ret != null && ret instanceof String) {
                    String str = (String) ret;
                    if ((str).indexOf("money") > -1) {
                        final String fullPath = (String) viewer.doc.getFullPath();
                        final BookUrl bookUrl = new BookUrl(fullPath);
                        bookUrl.lastReadBmc = viewer.doc.getBookmark();
                        bookUrl.initTime();
                        BookUrl oldUrl = ApplicationInfo.cloudHistory
                                .find(bookUrl);
                        if (oldUrl == null) {
                            TextDocument txtDoc = (TextDocument) viewer.doc;
                            KJTextFileKot kotFile = (KJTextFileKot) txtDoc
                                    .getITextFile();
                            final OnlineResource res = kotFile
                                    .getOnlineResource();
                            new Thread() {
                                public void run() {
                                    if (viewer != null) {
                                        SyncUtil.addCloudBook(bookUrl, res,
                                                viewer.getActivity(), false);
                                    }
                                }
                            }.start();
                        }
                    }
                }
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            TimeLogUtil.Log("chargingJudgment");
                            if (isend)
                                txtDoc.openNextInnerFile();
                            else
                                txtDoc.openPrevInnerFile(true, cmdId);
                        }

                    });

            }
        };
        return callback;
    }

    //isend为true是下一章，false是上一章
    private void batchChapterDown(Context ctx, final OnlineResource res, final TextDocument txtDoc, OnlineResourceItem nextChapter, boolean isend, boolean isTempOnlie, int cmdId) {
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else if (ApplicationInfo.logined(ctx)) {
            KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
            int oid = kotFile.getCurOpenInnerFileIndex();
            // Example: with 10 items, index 9 meets 9 >= 9 and the method returns after the toast.
            if (oid >= res.getItemCount() - 1) {//本书是否读完
                ToastHelper.show(ctx, R.string.tips_end_of_chapter, 3000);
                return;
            }
            res.getItem(oid);
            String bid = res.id;
            String bn = res.name;
            String svid = nextChapter.id;
            String svn = nextChapter.title;
            int soid = nextChapter.index;
            int count = res.getItemCount();
            NBSApiCallback callback = createBatchChapterDownCallBk(txtDoc, isend, cmdId);
            if (isTempOnlie) {
                final TempOnlineCharge tempCharge = new TempOnlineCharge(ctx);
                NBSApiCallback dCallback = new NBSApiCallback() {

                    @Override
                    public void onFinished(Object ret) {
                        if (exitFlag)
                            return;
                        // The result is cast straight to ChargeRemember; a count of 0 or less
                        // becomes 30, and that count is both the default number and the subscribe
                        // cap.
                        ChargeRemember rm = (ChargeRemember) ret;
                        if (rm.num <= 0)
                            rm.num = 30;
                        tempCharge.setDefaultNum((int) rm.num);
                        SubscribeChapterInfo info = new SubscribeChapterInfo(soid, bid, bn, svid, svn);
                        info.setMaxCount((int) rm.num);
                        tempCharge.setSubscribeInfo(info);
                        tempCharge.onTempOnlineCharge(callback);
                    }
                };
                // The wait dialog is shown before the default-number request and is passed to it.
                WaitDialog waitDialog = new WaitDialog(ctx, true);
                waitDialog.show();
                tempCharge.readDefaultDownloadNumber(bid, dCallback, waitDialog);
            } else {
                SubscribeChapterInfo info = new SubscribeChapterInfo(soid,
                        bid, bn, svid, svn);
                // In the batch path the cap is the book's total item count, not a remembered
                // number.
                info.setMaxCount(count);
                BatchDownMenuCharge batchCharge = new BatchDownMenuCharge(ctx);
                batchCharge.setSubscribeInfo(info);
                batchCharge.onClickBatchDownMenu(callback);
            }
        }
    }

    /**
     * Always returns false in this class, so every isInReading() check here takes its not-reading
     * branch.
     */
    public boolean isInReading() {
        return false;
    }

    @Override
    public void onDlgDismiss(boolean isCancel) {
        try {
            if (isCancel && isInReading()) {
            }
            // Scrolling is stopped whenever the viewer is not in normal mode, whether the dialog
            // was cancelled or not.
            if (!viewer.isNormalMode()) {
                // 强制停止滚动
                viewer.doc.stopScroll();
            }
            // Exceptions from the viewer or document are swallowed, so a failed stop never escapes
            // the dialog callback.
            if (isCancel) {
                // 取消时清除滚动到下一章的标记
                TextDocument.scrollToNextChapter = false;
            }
        } catch (Exception e) {
        }
    }

}
