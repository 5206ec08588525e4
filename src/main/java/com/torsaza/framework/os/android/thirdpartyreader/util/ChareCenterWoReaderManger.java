/*
 * Fetches book details and chapter text from the Wo reading service, keeps each book's chapter
 * list in an in-memory cache and in storage, and saves downloaded chapters as local split files
 * through ThridPartyStaticManger. getBookVolums fills the chapter cache from storage when it can;
 * otherwise GetBookInfo replies are turned into NBSBookVolume lists by getVols. Content requests
 * go through RuqestUtlisWoReader, asynchronously or, in getWoBufferContent, synchronously. A reply
 * with code 9999 and inner code 1004 or 1008 sends the user to the WoWebWap page. The shared
 * _WoWebWapBack flag lets the next reply tell a fresh request apart from a return from that page.
 * The singleton's _firstvolume field carries the first chapter from getVols to the shelf download
 * thread.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookContent;
import com.torsaza.framework.os.android.model.data.BookDetailModel;
import com.torsaza.framework.os.android.model.data.ChapterLstModel;
import com.torsaza.framework.os.android.model.data.CharpterInfoModel;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.net.util.WoReaderBorderCast;
import com.torsaza.framework.os.android.ui.activity.WoWebWap;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

import java.util.List;

public class ChareCenterWoReaderManger extends AbstractChareCenterReaderManger {

    /**
     * Lazily created in the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static ChareCenterWoReaderManger _instance;
    /**
     * Set by each getVols call to the first chapter of the most recently parsed book, and read
     * later on a background thread by doBookDetailedInfo. It is shared by every book handled
     * through this singleton.
     */
    private NBSBookVolume _firstvolume = null;

    private ChareCenterWoReaderManger() {

    }

    public synchronized static ChareCenterWoReaderManger getInstance() {
        if (_instance == null)
            _instance = new ChareCenterWoReaderManger();
        return _instance;
    }

    // <editor-fold defaultstate="collapsed" desc="沃阅读服务器相关的调用">
    public void getWoBookDetail(final NBSBookInfo bookInfo, final boolean isAddShelft, final NBSApiCallback executeCallBack) {
        // A true result means the chapter list is already in the in-memory cache (possibly just
        // loaded from storage), so the network call is skipped and the callback gets 0 at once.
        boolean bookVolums = getBookVolums(bookInfo.woid);
        if (bookVolums) {
            if (executeCallBack != null)
                executeCallBack.onFinished(0);
        } else {
            // Asynchronous: getResult runs when the detail reply arrives, and doBookDetailedInfo
            // receives the raw result object.
            RuqestUtlisWoReader.GetBookInfo(bookInfo.woid, bookInfo.cwoid,
                    new IRequestCallBack() {
                        @SuppressLint("NewApi")
                        @Override
                        public void getResult(Object info) {
                            doBookDetailedInfo(bookInfo, isAddShelft, executeCallBack, info);
                        }
                    });
        }
    }

    private void doBookDetailedInfo(final NBSBookInfo bookInfo, final boolean isAddShelft,
            final NBSApiCallback executeCallBack, Object info) {
        // The request utility returns a BookDetailModel or null, and null is reported to the
        // callback as a failure.
        BookDetailModel bookDetailModel = (BookDetailModel) info;
        if (bookDetailModel != null) {
            // createBookInfo reads the first entry of the first chapter group, so it runs only
            // inside the size-guarded block below.
            int _chapternum = bookDetailModel.getChapternum();
            List<ChapterLstModel> chapterLst = bookDetailModel.getChapterLst();
            // The chapter count is recorded on the NBSBookInfo even when the chapter list turns
            // out to be empty.
            bookInfo.volumeCount = _chapternum;
            if (chapterLst != null && chapterLst.size() > 0) {
                createBookInfo(bookDetailModel);
                getVols(chapterLst, bookInfo.woid, _chapternum, bookInfo.id,
                        bookDetailModel.getBeginchapter());
            }
            // When adding to the shelf, the maximum chapter number is stored and the first chapter
            // is downloaded. On this path executeCallBack is not invoked here, and
            // downWoReaderFirstBook receives a null callback.
            if (isAddShelft) {
                String userId = ApplicationInfo.nbsApi.getUserName();
                // Long.parseLong throws NumberFormatException if bookInfo.id is not a decimal
                // number, which would abort this reply handler.
                StorageService.instance().setBookMaxNum(userId,
                        Long.parseLong(bookInfo.id), _chapternum);

                // The download runs on a new thread, and _firstvolume is read only when run
                // executes, after getVols above has set it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (_firstvolume != null) {
                            downWoReaderFirstBook(0, bookInfo, _firstvolume, null);
                        }
                    }
                }).start();
            } else {
                if (executeCallBack != null)
                    executeCallBack.onFinished(0);
            }
        } else {
            if (executeCallBack != null)
                executeCallBack.onFinished(null);
        }
    }

    /**
     * Asynchronous chapter fetch for the page-charge flow. goWapPage is called with isPageCharge
     * true, so no payment broadcast receiver is registered and the caller learns of the redirect
     * through the "gowap" result. mContext must be an Activity because goWapPage uses
     * startActivityForResult here.
     */
    public void getWoBufferedContent(NBSBookVolume vol, final NBSApiCallback inCallback,
            final int position, final Context mContext, String cwoid, final InnerFileInfo selFile) {

        RuqestUtlisWoReader.GetBookContent(vol.cntindex, vol.chapterallindex, vol.volumeallindex,
                "" + vol.chapterseno, cwoid, new IRequestCallBack() {
                    @Override
                    public void getResult(Object info) {
                        BookContent bookContent = (BookContent) info;
                        if (bookContent != null) {
                            // Each special branch needs both codes. For example, code 9999 with
                            // inner code 1004 takes the first branch, and 9999 with any other
                            // inner code except 1008 falls through to the save branch.
                            String code = bookContent.getCode();
                            String Innercode = bookContent.getInnercode();
                            // 未绑定
                            if (code.equals("9999") && Innercode.equals("1004")) {
                                // If the flag is not set, this reply is a first attempt and the
                                // WoWebWap page opens with flag 1. If it is set, the user has come
                                // back from that page, so the flag is cleared and a toast is shown
                                // instead of reopening it.
                                if (!ThridPartyStaticManger.is_WoWebWapBack()) {
                                    goWapPage(mContext, null, vol, 1,
                                            false, true);
                                    inCallback.onFinished("gowap");
                                } else {
                                    ThridPartyStaticManger.set_WoWebWapBack(false);
                                    Toast.makeText(mContext, "手机绑定失败", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            // 包月
                            else if (code.equals("9999") && Innercode.equals("1008")) {
                                // Same pattern as above, but WoWebWap is opened with flag 0, which
                                // leads to request code 6 in goWapPage.
                                if (!ThridPartyStaticManger.is_WoWebWapBack()) {
                                    goWapPage(mContext, null, vol, 0,
                                            false, true);
                                    inCallback.onFinished("gowap");
                                } else {
                                    ThridPartyStaticManger.set_WoWebWapBack(false);
                                    Toast.makeText(mContext, "支付未成功", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Any other code is treated as readable content; the flag is
                                // cleared first so later requests start fresh.
                                ThridPartyStaticManger.set_WoWebWapBack(false);
                                saveChargeRequestContent(vol, inCallback, position, selFile,
                                        bookContent);
                            }
                        } else {
                            ThridPartyStaticManger.set_WoWebWapBack(false);
                            Toast.makeText(mContext, "获取内容失败", Toast.LENGTH_SHORT).show();
                            inCallback.onFinished("error");
                        }
                    }
                });
    }

    /**
     * 沃阅读章节缓存内容
     */
    private void saveChargeRequestContent(NBSBookVolume vol, final NBSApiCallback inCallback,
            final int position, final InnerFileInfo selFile, BookContent bookContent) {
        // Requires ApplicationInfo.doc to be a TextDocument whose text file is a KJTextFileKot;
        // any other type makes the casts below throw ClassCastException.
        String content = ThridPartyHelper.RegexContent(bookContent.getMessage());

        String userId = ApplicationInfo.nbsApi.getUserName();
        TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
        KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
        OnlineResource res = kotFile.getOnlineResource();

        OnlineResourceItem item = new OnlineResourceItem();
        item.id = vol.volumeallindex;
        item.innerFilePath = selFile.innerFilePath;
        item.title = selFile.title;
        item.nodeLevel = selFile.nodeLevel;
        // position is zero-based, while the split-file existence check below uses index + 1. For
        // example, position 0 checks split file 1.
        item.index = position;
        // String.getBytes() encodes with the platform default charset, which is UTF-8 on Android.
        item.setCache(content.getBytes());
        item.key = "key" + vol.volumeallindex;
        // 如果拆分文件未保存就保存到本地
        boolean singleKocExist = KOCFileUtil.isSingleKocExist(ApplicationInfo.appContext, userId,
                res.name, item.index + 1);
        if (!singleKocExist) {
            // The item is written only when its split file is missing, but the callback below is
            // notified either way.
            ThridPartyStaticManger.firstItemSave(item, res.name, res.id);
        }
        inCallback.onFinished(null);
    }

    /**
     * Reads the first entry of the first chapter group, so it needs at least one group with at
     * least one entry; its only caller checks just the group count.
     */
    private void createBookInfo(BookDetailModel bookInfo) {
        // The chapter index is parsed to long and turned back into text, which normalises it (for
        // example "007" becomes "7") and throws NumberFormatException if it is not numeric.
        long chapterAllIndexValue = Long.parseLong(bookInfo.getChapterLst().get(0)
                .getCharpterinfo().get(0).getChapterallindex());
        String cntIndex = bookInfo.getCntindex();
        String chapterallindex = "" + chapterAllIndexValue;
        String volumeallindex = "" + bookInfo.getChapterLst().get(0).getCharpterinfo().get(0)
                .getVolumeallindex();
        long chapterseno = bookInfo.getChapterLst().get(0).getCharpterinfo().get(0).getChapterseno();
        int beginchapter = bookInfo.getBeginchapter();

        WoReaderDBModel woReaderBook = new WoReaderDBModel(cntIndex, chapterallindex,
                volumeallindex, chapterseno, beginchapter);
        // Stores the model through the shared static manager, so it replaces whatever book model
        // was stored there before.
        ThridPartyStaticManger.setWoReaderDBModel(woReaderBook);
    }

    /**
     * 用户沃阅读书籍时获取内容
     */
    @SuppressLint("NewApi")
    public byte[] getWoBufferContent(int index, String woid, String cwoid,
            final INBSApiCallback paymentComplete) {
        // Stays null unless real content arrives. The result is also null when there is no cached
        // chapter list or no reply, and in both redirect branches.
        byte[] bufferedContent = null;
        final Context ctx = ApplicationInfo.torsazaApp;
        // Only the in-memory cache is consulted here; callers should have filled it, for example
        // via getBookVolums, or the method returns null.
        ThridPartyBookVolumeSet woBookVolums = ThridPartyStaticManger.GetWoBookVolums(woid);
        NBSBookVolumeSet bookVolumList = null;
        if (woBookVolums != null) {
            bookVolumList = woBookVolums.getBookVolumList();
        }
        if (bookVolumList != null) {
            final NBSBookVolume volume = bookVolumList.get(index);
            // Blocking request, unlike GetBookContent, so the calling thread waits for the reply
            // before the byte array is returned.
            BookContent bookContent = RuqestUtlisWoReader.GetSynBookContent(volume.cntindex,
                    volume.chapterallindex, volume.volumeallindex,
                    "" + volume.chapterseno, cwoid);
            if (bookContent != null) {
                String code = bookContent.getCode();
                String Innercode = bookContent.getInnercode();
                // 未绑定
                if (code.equals("9999") && Innercode.equals("1004")) {
                    if (!ThridPartyStaticManger.is_WoWebWapBack()) {
                        // The fail flag marks that this synchronous read produced no content.
                        // Together with the redirect, it lets other code react after the payment
                        // page.
                        ThridPartyStaticManger.setWoFailFlag(true);
                        // Uses the application context with isActivityForResult true, which makes
                        // goWapPage call startActivity instead of casting the context to Activity.
                        // isPageCharge false registers WoReaderBorderCast with paymentComplete.
                        goWapPage(ctx, paymentComplete, volume, 1,
                                true, false);
                    } else {
                        ThridPartyStaticManger.set_WoWebWapBack(false);
                        ThridPartyStaticManger.setWoFailFlag(true);
                        bufferedContent = null;
                    }
                }
                // 包月
                else if (code.equals("9999") && Innercode.equals("1008")) {
                    if (!ThridPartyStaticManger.is_WoWebWapBack()) {
                        ThridPartyStaticManger.setWoFailFlag(true);
                        // Same call as the branch above, including flag 1.
                        goWapPage(ctx, paymentComplete, volume, 1,
                                true, false);
                    } else {
                        ThridPartyStaticManger.set_WoWebWapBack(false);
                        ThridPartyStaticManger.setWoFailFlag(true);
                        bufferedContent = null;
                    }
                } else {
                    ThridPartyStaticManger.set_WoWebWapBack(false);
                    String regexContent = ThridPartyHelper.RegexContent(bookContent.getMessage());
                    // Only this branch produces content; the regex-cleaned message is encoded with
                    // the platform default charset.
                    bufferedContent = regexContent.getBytes();
                }
            }
        }
        return bufferedContent;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="沃阅读书架上书籍的下载">
    /**
     * 沃阅读书下载
     */
    public void downWoReaderFirstBook(final int index, final NBSBookInfo bookInfo,
            final NBSBookVolume nbsBookVolume, final NBSApiCallback downFinishCallBack) {
        // A null volume makes this a no-op, and the callback is then never invoked.
        if (nbsBookVolume != null) {
            String chapterallindex = nbsBookVolume.chapterallindex;
            String volumeallindex = nbsBookVolume.volumeallindex;
            String chapterseno = "" + nbsBookVolume.chapterseno;
            // getReaderResItem builds the item that the reply fills in; it is created before the
            // request so the callback can capture it.
            final OnlineResourceItem item = getReaderResItem(index, nbsBookVolume);

            IRequestCallBack callBack = new IRequestCallBack() {
                public void getResult(Object info) {
                    BookContent bookContent = (BookContent) info;
                    if (bookContent != null) {
                        String message = bookContent.getMessage();
                        String regexContent = ThridPartyHelper.RegexContent(message);
                        byte[] bufferedContent = regexContent.getBytes();
                        item.setCache(bufferedContent);
                        // The cache key is "key" followed by the item id, the same scheme
                        // loadReaderContent uses.
                        item.key = "key" + item.id;
                        // Saved under the book's name and id, so later reads of this book can find
                        // the first chapter locally.
                        ThridPartyStaticManger.firstItemSave(item, bookInfo.name, bookInfo.id);
                        if (downFinishCallBack != null)
                            downFinishCallBack.onFinished(bookContent);
                    } else {
                        if (downFinishCallBack != null)
                            downFinishCallBack.onFinished(null);
                    }

                }
            };
            // Sends bookInfo.woid where other calls send volume.cntindex. Volumes built by getVols
            // from getWoBookDetail have cntindex set to that same woid.
            RuqestUtlisWoReader.GetBookContent(bookInfo.woid, chapterallindex,
                    volumeallindex, chapterseno, bookInfo.cwoid, callBack);
        }
    }

    /**
     * 沃书架上的书下载之前初始化
     */
    public void shelfReaderBookList(final BookNetMark mark, final NBSApiCallback executeCallBack) {
        // On a cache hit, the mark is returned unchanged; its vct is updated only on the network
        // path below.
        boolean bookVolums = getBookVolums(mark.woid);
        if (bookVolums) {
            if (executeCallBack != null)
                executeCallBack.onFinished(mark);
        } else {
            // Otherwise the details are fetched, and the callback receives the mark or null from
            // that reply.
            GetWoReaderDetailed(mark, executeCallBack);
        }
    }

    // </editor-fold>

    public void GetWoReaderDetailed(final BookNetMark mark, final NBSApiCallback executeCallBack) {

        RuqestUtlisWoReader.GetBookInfo(mark.woid, mark.cwoid,
                new IRequestCallBack() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getResult(Object info) {
                        BookDetailModel bookDetailModel = (BookDetailModel) info;
                        if (bookDetailModel != null) {
                            int _chapternum = bookDetailModel.getChapternum();
                            String userId = ApplicationInfo.nbsApi.getUserName();
                            // The maximum chapter number is stored before the chapter list is
                            // checked, so it is updated even if the list is empty.
                            StorageService.instance().setBookMaxNum(userId, mark.book_identity,
                                    _chapternum);
                            List<ChapterLstModel> chapterLst = bookDetailModel.getChapterLst();
                            // With an empty chapter list, executeCallBack is called with null.
                            if (chapterLst != null && chapterLst.size() > 0) {
                                getVols(chapterLst, mark.woid, _chapternum,
                                        "" + mark.book_identity,
                                        bookDetailModel.getBeginchapter());
                                // vct holds the chapter count as text, for example 120 chapters
                                // gives "120".
                                mark.vct = "" + _chapternum;
                                if (executeCallBack != null) {
                                    executeCallBack.onFinished(mark);
                                }
                            } else if (executeCallBack != null) {
                                executeCallBack.onFinished(null);
                            }
                        } else if (executeCallBack != null) {
                            executeCallBack.onFinished(null);
                        }
                    }
                });
    }

    @SuppressLint("NewApi")
    public boolean getBookVolums(String cntindex) {
        boolean volumsIs = false;
        ThridPartyBookVolumeSet woBookVolums = ThridPartyStaticManger.GetWoBookVolums(cntindex);
        if (woBookVolums == null) {
            ThridPartyBookVolumeSet volsMOdel = StorageService.instance().GetBooklistJson(cntindex);
            if (volsMOdel != null) {
                int _chapternum = volsMOdel.getNum();
                // A new set is built from the stored one, copying only the chapter list and the
                // chapter count.
                ThridPartyBookVolumeSet WoBookVolumLists = new ThridPartyBookVolumeSet();
                WoBookVolumLists.SetBookVolumLists(volsMOdel.getBookVolumList());
                WoBookVolumLists.setNum(_chapternum);
                ThridPartyStaticManger.SetWoBookVolums(WoBookVolumLists);
                volumsIs = true;
            }
        } else {
            volumsIs = true;
        }
        return volumsIs;
    }

    /**
     * 保存书籍的所有章节信息
     */
    private void getVols(List<ChapterLstModel> chapterLst, String cntindex, int nums,
            String bookid, int beginchapter) {
        // Declared final with a fresh object, so it is never null where it is used below.
        final NBSBookVolumeSet vols = new NBSBookVolumeSet();
        ChapterLstModel chapterLstModel = chapterLst.get(0);
        if (chapterLstModel != null) {
            List<CharpterInfoModel> charpterinfo = chapterLstModel.getCharpterinfo();

            for (int i = 0; i < charpterinfo.size(); i++) {
                CharpterInfoModel charpterInfoModel = charpterinfo.get(i);
                NBSBookVolume volume = new NBSBookVolume();
                volume.name = charpterInfoModel.getChaptertitle();
                volume.id = charpterInfoModel.getChapterid();
                int chapterseno = charpterInfoModel.getChapterseno();
                // index is the position in this list, which getWoBufferContent and getWoContent
                // use to look chapters up.
                volume.index = i;
                volume.chapterallindex = charpterInfoModel.getChapterallindex();
                volume.volumeallindex = charpterInfoModel.getVolumeallindex();
                volume.cntindex = cntindex;
                volume.chapterseno = chapterseno;

                // Chapters up to and including beginchapter get purchase type 1, and later ones
                // get 2. For example, with beginchapter 20, chapter 20 gets 1 and chapter 21 gets
                // 2.
                volume.purchaseType = (chapterseno <= beginchapter ? 1 : 2);
                volume.iscp = 0;
                vols.add(volume);
            }
            if (vols != null) {
                // Needs at least one entry in the first group, since get(0) reads the first
                // chapter built above.
                _firstvolume = vols.get(0);
                // _gson comes from the superclass; the JSON written here is what getBookVolums
                // reads back through GetBooklistJson.
                String columlist = _gson.toJson(vols);
                ThridPartyBookVolumeSet WoBookVolumLists = new ThridPartyBookVolumeSet();
                WoBookVolumLists.SetBookVolumLists(vols);
                WoBookVolumLists.setNum(nums);
                ThridPartyStaticManger.SetWoBookVolums(WoBookVolumLists);
                // The list goes both to the in-memory cache above and to storage under cntindex,
                // along with the book id and chapter count.
                StorageService.instance().InsertWoReaderColumBookList(cntindex, columlist, bookid,
                        true, nums);
            }
        }

    }

    /**
     * Loads the chapter at Chapter.index and then turns the page forward or back. The in-memory
     * chapter cache for res.woid must already be filled, because its result is dereferenced
     * without a null check.
     */
    public void getWoContent(final TextDocument txtDoc, final OnlineResource res,
            final OnlineResourceItem Chapter, final boolean next, final AndroidKJViewer viewer,
            final ProgressDialog progressDlg) {
        ThridPartyBookVolumeSet woBookVolums = ThridPartyStaticManger.GetWoBookVolums(res.woid);
        NBSBookVolumeSet bookVolumList = woBookVolums.getBookVolumList();
        final NBSBookVolume volume = bookVolumList.get(Chapter.index);
        if (volume != null) {
            // Invoked when the WoWebWap flow reports back. It opens the page unless isGoback is
            // set, and in that case it only clears isGoback so the next report opens the page
            // normally.
            final INBSApiCallback paymentComplete = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    if (!ThridPartyStaticManger.isGoback) {
                        openPage(txtDoc, next);
                    } else {
                        ThridPartyStaticManger.isGoback = false;
                    }
                }
            };

            RuqestUtlisWoReader.GetBookContent(volume.cntindex, volume.chapterallindex,
                    volume.volumeallindex, "" + volume.chapterseno, res.cwoid,
                    new IRequestCallBack() {
                        public void getResult(Object info) {
                            BookContent bookContent = (BookContent) info;
                            // The progress dialog is dismissed before either outcome, so it also
                            // closes on a failed or timed-out request.
                            if (progressDlg != null) {
                                progressDlg.dismiss();
                            }
                            if (bookContent != null) {
                                doBackRelust(txtDoc, res, Chapter, next, viewer, paymentComplete,
                                        bookContent, volume);
                            } else {
                                Toast.makeText(viewer.getActivity(), "获取内容超时", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }

                    });
        }
    }

    /**
     * Runs on a non-null reply. Either it redirects to WoWebWap with a payment receiver, or it
     * caches the content and turns the page.
     */
    private void doBackRelust(TextDocument txtDoc, OnlineResource res,
            OnlineResourceItem Chapter, boolean next, AndroidKJViewer viewer,
            INBSApiCallback paymentComplete, BookContent bookContent, NBSBookVolume volume) {
        String code = bookContent.getCode();
        String Innercode = bookContent.getInnercode();
        // 未绑定
        if (code.equals("9999") && Innercode.equals("1004")) {
            if (!ThridPartyStaticManger.is_WoWebWapBack()) {
                // isActivityForResult false means the viewer's Activity starts WoWebWap for a
                // result. isPageCharge false registers the receiver that later runs
                // paymentComplete.
                goWapPage(viewer.getActivity(), paymentComplete, volume, 1,
                        false, false);
            } else {
                // 从沃阅读WebWap页面返回
                ThridPartyStaticManger.set_WoWebWapBack(false);
            }
        }
        // 包月
        else if (code.equals("9999") && Innercode.equals("1008")) {
            if (!ThridPartyStaticManger.is_WoWebWapBack()) {
                goWapPage(viewer.getActivity(), paymentComplete, volume, 0,
                        false, false);
            } else {
                // 从沃阅读WebWap页面返回
                ThridPartyStaticManger.set_WoWebWapBack(false);
            }
        } else {
            ThridPartyStaticManger.set_WoWebWapBack(false);
            // The content must be cached before the page turns, so the inner file that opens next
            // can be read.
            loadReaderContent(res, Chapter, bookContent);
            openPage(txtDoc, next);
        }
    }

    private void goWapPage(Context ctx, final INBSApiCallback paymentComplete,
            NBSBookVolume volume, int flag, boolean isActivityForResult, boolean isPageCharge) {
        Intent intent = new Intent(ctx, WoWebWap.class);
        // The flag selects the request code below: 1 gives 7, and any other value gives 6.
        intent.putExtra("flag", flag);// 0 包月 1 单章购买
        intent.putExtra("cntindex", volume.cntindex);
        intent.putExtra("chapterallindex", volume.chapterallindex);
        intent.putExtra("volumeallindex", volume.volumeallindex);
        intent.putExtra("chapterseno", "" + volume.chapterseno);
        // The receiver is created only for non-page-charge calls, tying the result of the payment
        // page to paymentComplete.
        if (!isPageCharge)
            new WoReaderBorderCast(ctx, paymentComplete);
        // When false, ctx must be an Activity, or the cast throws ClassCastException. When true, a
        // plain startActivity is used and no result comes back.
        if (!isActivityForResult)
            ((Activity) ctx).startActivityForResult(intent, flag == 1 ? 7 : 6);
        else
            ctx.startActivity(intent);
    }

    private void loadReaderContent(final OnlineResource res, final OnlineResourceItem Chapter,
            BookContent bookContent) {
        String regexContent = ThridPartyHelper.RegexContent(bookContent.getMessage());
        byte[] bufferedContent = regexContent.getBytes();
        // Overwrites the chapter's cache and key in place, with the same "key" plus id scheme as
        // downWoReaderFirstBook, before saving it.
        Chapter.setCache(bufferedContent);
        Chapter.key = "key" + Chapter.id;
        ThridPartyStaticManger.firstItemSave(Chapter, res.name, res.id);
    }

    /**
     * next true opens the following inner file, and false opens the previous one.
     */
    private void openPage(TextDocument txtDoc, boolean next) {
        if (next)
            txtDoc.openNextInnerFile();
        else
            txtDoc.openPrevInnerFile();
    }

}
