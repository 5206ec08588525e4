/*
 * Shows the chapter list of a paid third-party book and lets the user pick a chapter, fetching its
 * content first when it is not yet readable offline. Volumes come from storage or a static cache
 * (refeshChapterFromDB) or from the network on pull-up (refeshChapter). They are kept in volList
 * and mirrored one-to-one into files, and initList renders files as a flat labelled list or, when
 * node levels differ, through TreeListAdapter. A click on a leaf either finishes at once or runs
 * getBufferContent. For reader flag 1 that delegates to ChareCenterWoReaderManger; for any other
 * flag it runs a verify, login, purchase and save chain before chapterListener.onFinish. setResult
 * later returns selFile, gated by ThridPartyStaticManger.isGoback and the reader flag.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterWoReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.IHttpCallback;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisHeReader;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisWoReader;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.VerifySuccessBroadcast;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.view.HeReadChapterBuyDlg;
import com.torsaza.framework.os.android.ui.view.HeReadValidatedCodeDlg;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 描述:收费章节页面
 */
public class ThridReaderChapterPage extends BookMultiList implements AdapterView.OnItemClickListener, IHomeScreenPage, PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE"; //输出参数:选择的章节文件, 类型: InnerFileInfo
    /**
     * Page size for paged chapter requests in refeshChapter; with 450 volumes loaded it asks for
     * page 450/200+1 = 3, starting at 2*200 = 400.
     */
    public static final int PAGE_COUNT = 200;
    private TreeListAdapter adapter = null;
    /**
     * Set by parseChapter: true when every non-null entry in files shares the first entry's
     * nodeLevel.
     */
    private boolean isListMode = true;// true:列表模式,false:树模式
    private OnChapterListener chapterListener;
    private Context mContext;
    private Handler handler = new Handler();
    private ProgressDialog progressDlg;
    private ChareCenterHeReaderManger _heReaderManger = ChareCenterHeReaderManger.getInstance();
    /**
     * Treated as 1-based: initList matches it against a loop counter starting at 1 and scrolls to
     * curSelIndex - 1.
     */
    protected int curSelIndex;
    /**
     * Entry from the most recent click; copied into selFile on click and again by OnFinshAll.
     */
    InnerFileInfo curFile = null;
    /**
     * Chapter handed back by setResult under OUTPUT_PARAM_CHOOSE.
     */
    protected InnerFileInfo selFile;
    /**
     * Parallel to volList: entry i carries volume i's name as title and i as its id string;
     * initList renders nothing new while the two sizes differ.
     */
    protected ArrayList<InnerFileInfo> files;
    /**
     * Set to curSelIndex - 1 in setInputParam and compared with curSelIndex in initList.
     */
    private int startIndex;
    public String mBookId;
    /**
     * Expected total chapter count; refeshChapter only requests chapters while volList.size()
     * differs from it.
     */
    private int mCount;
    public String woid;//沃阅读bookid
    /**
     * 沃阅读阅读的参数属性
     */
    public String cwoid; //cntid
    public String heid; //和阅读bookid
    public String cheid; //和阅读cntid
    public String cwochid; //沃阅读chid
    /**
     * Volume metadata, replaced whole by refeshChapterFromDB and by refeshChapter's callback.
     */
    private NBSBookVolumeSet volList;
    /**
     * Created in setInputParam, so onItemClick and the flag-2 branch of setResult need that call
     * first; hidden, not dismissed, by hideWaitDlg so it can be shown again.
     */
    WaitDialog waitDialog;
    public int cprs;
    /**
     * selectPosition, view and adapterView store the last click so callbacks can replay
     * onItemClick after login or purchase.
     */
    int selectPosition;
    View view;
    AdapterView adapterView;
    KOCResourceSerializer KOCHelp;

    /**
     * 构造函数
     *
     * @param context context
     */
    public ThridReaderChapterPage(Context context) {
        super(context);

        mContext = context;
    }

    public ThridReaderChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    /**
     * 设置输入参数
     *
     * @param bid   BookId
     * @param oid   当前阅读章节
     * @param count 章节总数
     */
    public void setInputParam(String bid, int oid, int count, String path, String bookName) {
        // Must run after setInputWOParam, since initContentView reads woid or heid through
        // refeshChapterFromDB.
        mBookId = bid;
        curSelIndex = oid;
        startIndex = curSelIndex - 1;
        mCount = count;

        waitDialog = new WaitDialog(mContext, true);
        // Builds the list right away; everything before this line must already be set.
        initContentView();
    }

    /**
     * 沃阅读和和阅读的参数属性
     */
    public void setInputWOParam(int cprs, String woid, String cwoid, String cwochid, String heid) {
        // These ids pick the storage key and request parameters in refeshChapterFromDB,
        // refeshChapter and getBufferContent.
        this.cprs = cprs;
        this.woid = woid;
        this.cwoid = cwoid;
        this.cwochid = cwochid;
        this.heid = heid;
    }


    @Override
    public int setResult(Bundle backBundle) {
        // Returns RESULT_OK only when a chapter was chosen, isGoback is false (the login path sets
        // it true) and the reader flag allows it: flag 1 always, flag 2 only if waitDialog exists
        // and was not backed out of; any other flag cancels.
        int res = Activity.RESULT_CANCELED;
        if (selFile != null && !ThridPartyStaticManger.isGoback) {
            boolean setResult = false;
            if (ThridPartyStaticManger.getReaderFlag() == 2 && (waitDialog != null && !waitDialog.getBackToCancel())) {
                setResult = true;
            } else if (ThridPartyStaticManger.getReaderFlag() == 1) {
                setResult = true;
            }

            if (setResult) {
                backBundle.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
                res = Activity.RESULT_OK;
            }
        }
        return res;
    }

    @Override
    public void onDestroy() {
        // Drops the reference only; the dialog itself is not dismissed here.
        if (waitDialog != null) {
            waitDialog = null;
        }
    }

    private void initContentView() {
        // Fresh empty containers so initList has equal sizes (0 and 0) before data arrives.
        volList = new NBSBookVolumeSet();
        files = new ArrayList<InnerFileInfo>();
        setOnItemClickListener(this);
        initList();

        // Fills volList and files from storage, or starts a network refresh when nothing is
        // stored.
        refeshChapterFromDB();

        //上拉刷新章节列表
        getBookList().getListView().setOnRefreshListener(this);
        // Only pull-from-end is enabled, so onPullUpToRefresh is the active refresh path.
        getBookList().getListView().setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    public void setOnChapeterListener(OnChapterListener ls) {
        chapterListener = ls;
    }

    /**
     * Chooses between flat and tree rendering by nodeLevel: levels [0,0,0] give list mode, [1,2,2]
     * give tree mode. Null entries are skipped, and an empty list leaves isListMode as it was.
     */
    private void parseChapter() {
        if (files != null && files.size() > 0) {
            short level = files.get(0).nodeLevel;
            boolean flag = true;
            int cnt = files.size();
            for (int i = 1; i < cnt; i++) {
                InnerFileInfo colItem = files.get(i);
                if (colItem != null) {
                    if (colItem.nodeLevel != level) {
                        flag = false;
                        break;
                    }
                }
            }
            isListMode = flag;
        }
    }

    /**
     * Renders files in the mode chosen by parseChapter. List mode needs ApplicationInfo.doc to be
     * a TextDocument whose file is a KJTextFileKot, since it reads the online resource and its KOC
     * header for download state.
     */
    private void initList() {
        if (files != null) {
            parseChapter();
            try {
                if (isListMode) {
                    ListDataModel dm = new ListDataModel();
                    int nSize = volList.size();
                    int fSize = files.size();

                    // Returning inside the try skips the trailing steps, so progress bars and the
                    // pull-refresh indicator stay as they were until a later call with matching
                    // sizes.
                    if (nSize != fSize) {
                        return;
                    }

                    String userId = ApplicationInfo.nbsApi.getUserName();
                    TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
                    KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
                    OnlineResource res = kotFile.getOnlineResource();
                    // When a header exists, download state comes from its ranges; otherwise each
                    // chapter is checked as a single KOC file numbered volume.index + 1.
                    KOCHeader header = KOCFileUtil.readKocHeader(userId, res.name, res.id);

                    Resources resources = mContext.getResources();
                    String free = resources.getString(R.string.free_txt);
                    String ischager = resources.getString(R.string.charged_txt);
                    String downtxt = resources.getString(R.string.charged_txt);
                    // Label order: purchaseType 1 gives free_txt; otherwise iscp 1 gives
                    // charged_txt; otherwise a downloaded chapter gives the downtxt string;
                    // otherwise the empty string, which adds no label.
                    String purchase = "";
                    boolean isCurrent = false;
                    if (curSelIndex >= startIndex) {
                        isCurrent = true;
                    }
                    int mCurrent = curSelIndex;

                    // Counts from 1 so i can be compared with the 1-based curSelIndex; files and
                    // volList are read at i - 1.
                    for (int i = 1; i <= nSize; i++) {
                        InnerFileInfo info = files.get(i - 1);
                        NBSBookVolume volume = volList.get(i - 1);

                        if (info != null && volume != null) {
                            boolean isDownload;
                            if (header != null) {
                                isDownload = header.isRange(res.id, volume.index);
                            } else {
                                isDownload = KOCFileUtil.isSingleKocExist(mContext, userId, res.name, volume.index + 1);
                            }
                            String str = purchase;
                            if (volume.purchaseType == 1) {
                                str = free;
                            } else if (volume.iscp == 1) {
                                str = ischager;
                            } else if (isDownload) {
                                str = downtxt;
                            }

                            boolean isCurrentChapter = false;
                            // Only the chapter at curSelIndex is pre-checked, e.g. curSelIndex 5
                            // checks the fifth row.
                            if (isCurrent && mCurrent == i) {//默认勾上当前阅读的章节
                                isCurrentChapter = true;
                            }

                            ListItem item = new ListItem("", info.title, null, null, isCurrentChapter, 0, null);

                            // The label is drawn as HTML in one color for the current chapter and
                            // another for the rest.
                            if (!StringUtil.isEmpty(str)) {
                                if (isCurrentChapter) {
                                    item.spanDemo = Html.fromHtml("<font color=#d74738>" + str + "</font>");

                                } else {
                                    item.spanDemo = Html.fromHtml("<font color=#a6ce91>" + str + "</font>");
                                }
                            }

                            // The raw label text is also kept on the item's tag.
                            item.tag = str;
                            dm.add(item);
                        }
                    }

                    initDataModel(dm, 15, 1);

                    if (isCurrent) {
                        // Converts the 1-based index to a row: curSelIndex 5 scrolls to row 4.
                        int scrolls = curSelIndex - 1;
                        setSelectionItem(scrolls);
                    }
                } else {
                    // The adapter is built once and keeps the files list it was given; later calls
                    // only recompute visibility.
                    if (adapter == null) {
                        adapter = new TreeListAdapter(mContext, files);
                    }
                    adapter.parseVisibility();
                    getBookList().getListView().setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setTopProVisible(View.GONE);
            setBottomProVisible(View.GONE);
            // Ends any running pull-to-refresh animation, including one started by refeshChapter.
            getBookList().getListView().onRefreshComplete();
            showBookList();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        adapterView = l;
        view = v;
        // A valid item id other than the position wins, which is also how callbacks replay a click
        // by passing the same value twice.
        if (id != -1 && id != position) {
            position = (int) id;
        }
        // The view and adapter are saved above before this early return.
        if (JSCatch.isJustClick()) {
            return;
        }

        int realPos = position;
        selectPosition = position;

        if (adapter != null) {
            // In tree mode the visible row is mapped to its index in files; getRealPos returns -1
            // past the end, which the range check below rejects.
            realPos = adapter.getRealPos(position);
        }
        // Resets the back-to-cancel state that setResult checks for reader flag 2.
        waitDialog.setBackToCancel(false);

        if (realPos >= 0 && files != null && realPos < files.size()) {

            curFile = files.get(realPos);

            if (curFile != null) {
                if (curFile.isLeafNode) {

                    // The volume is read by row position; in list mode that equals realPos, so it
                    // matches curFile.
                    NBSBookVolume vol = volList.get(position);
                    String userId = ApplicationInfo.nbsApi.getUserName();
                    TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;

                    if (txtDoc != null) {
                        KJTextFileKot kotFile = (KJTextFileKot) txtDoc.getITextFile();
                        OnlineResource res = kotFile.getOnlineResource();

                        // Checks whether this chapter can be read from local KOC data without a
                        // request.
                        boolean isDownload = KOCFileUtil.canOfflineRead(mContext, userId, res.name, res.id, vol.index);

                        //监听回调处理
                        NBSApiCallback inCallback = new NBSApiCallback() {
                            @Override
                            public void onFinished(Object result) {
                                HideDialog();
                                boolean cancel = false;
                                if (result != null
                                        && (result instanceof String)) {
                                    String resultString = (String) result;
                                    if (resultString.equals("gowap")
                                            || resultString.equals("error")) {
                                        cancel = true;
                                    }
                                }
                                if (!cancel) {
                                    chapterListener.onFinish();
                                }
                            }
                        };

                        // Cleared before any request; the login branches in getHeContent set it
                        // again so setResult cancels.
                        ThridPartyStaticManger.isGoback = false;
                        // Set before the content is fetched, because the save calls in
                        // getBufferContent and getHeContent read selFile.
                        selFile = curFile;
                        if (isDownload) {
                            // A chapter already on disk finishes synchronously with no request.
                            inCallback.onFinished(null);
                        } else {
                            if (!AndroidHardware.networkIsAvailable(mContext)) {
                                ApplicationInfo.youNeedToOpenNet(mContext);

                            } else {
                                // Only resources with cprs 3 are fetched; in other cases no
                                // request is made, though selFile is already set.
                                if (res.cprs == 3) {
                                    getBufferContent(vol, inCallback, position);
                                }
                            }
                        }
                    }
                } else if (adapter != null) {
                    adapter.toggle(position);
                }
            }
        }
    }

    /**
     * Fetches one chapter's content. Flag 1 shows the progress dialog and delegates the request;
     * other flags build getContentComplete for the purchase dialogs and enter the verify and login
     * chain.
     */
    private void getBufferContent(NBSBookVolume vol, NBSApiCallback inCallback, int position) {
        if (ThridPartyStaticManger.getReaderFlag() == 1) {
            //沃阅读
            showDialog();
            ChareCenterWoReaderManger.getInstance().getWoBufferedContent(vol, inCallback, position, mContext, cwoid, selFile);
        } else {
            //和阅读
            final NBSApiCallback getContentComplete = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {

                    HideDialog();

                    // After a purchase, content is saved and the click completes; HeBookContent
                    // with null content only hides the dialog.
                    if (result instanceof HeBookContent) {
                        HeBookContent bookContent = (HeBookContent) result;

                        if (bookContent.getContent() != null) {
                            _heReaderManger.saveChapterContent(bookContent.getContent(), vol, selFile);
                            inCallback.onFinished(null);
                        }
                    } else if (adapterView != null && view != null) {
                        // Any other result replays the saved click so the flow starts again with
                        // the updated state.
                        onItemClick(adapterView, view, position, position);
                    } else {
                        Toast.makeText(mContext, "章节加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            getHeBufferContent(vol, inCallback, getContentComplete);
        }
    }

    /**
     * Shows waitDialog, then, if getVerifyStatus() is 102, waits on a VerifySuccessBroadcast: when
     * it ends, status 100 continues to getHeContent, 101 shows a toast, and any other status does
     * nothing more. Any other status at entry goes straight to getHeContent.
     */
    private void getHeBufferContent(final NBSBookVolume vol, final NBSApiCallback inCallback, final NBSApiCallback getContentComplete) {
        waitDialog.show();
        if (VerifySuccessBroadcast.getVerifyStatus() == 102) {
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    super.onFinished(result);
                    hideWaitDlg();
                    if (VerifySuccessBroadcast.getVerifyStatus() == 100) {
                        getHeContent(vol, inCallback, getContentComplete);
                    } else if (VerifySuccessBroadcast.getVerifyStatus() == 101) {
                        Toast.makeText(mContext, "和阅读登录失败，无法加载收费章节", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            new VerifySuccessBroadcast(mContext, callback);
        } else {
            getHeContent(vol, inCallback, getContentComplete);
        }
    }

    /**
     * Requests the chapter and branches on the reply: no data or content without a show name
     * starts SMS login, content is saved and finished, a show name opens the chapter purchase
     * dialog, and HeWholeBuyContent opens the whole-book code dialog. Other reply types leave
     * waitDialog showing.
     */
    private void getHeContent(final NBSBookVolume vol, final NBSApiCallback inCallback, final NBSApiCallback getContentComplete) {
        //登录回调
        INBSApiCallback loginComplete = new NBSApiCallback() {
            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
                hideWaitDlg();
                if (err != null && err.errMsg != null) {
                    Toast.makeText(mContext, err.errMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinished(Object result) {
                hideWaitDlg();

                // Login reports success with a null result, which replays the saved click so
                // content is requested again.
                if (result != null) {
                    Toast.makeText(mContext, "和阅读登录失败，无法加载收费章节", Toast.LENGTH_SHORT).show();
                } else {
                    onItemClick(adapterView, view, selectPosition, selectPosition);
                }
            }
        };

        //章节内容回调
        IHttpCallback callback = new IHttpCallback() {
            @Override
            public void onFinished(Object data) {

                if (data == null) {
                    // The wait dialog is lent to the manager for the login step before the SMS
                    // login starts.
                    _heReaderManger.setLoginProDlg(waitDialog);
                    //未登录和阅读
                    _heReaderManger.sendSmsLongin(mContext, loginComplete, null);
                    // Makes setResult cancel while the login is in progress.
                    ThridPartyStaticManger.isGoback = true;
                } else if (data instanceof HeBookContent) {
                    HeBookContent bookContent = (HeBookContent) data;
                    //已获取到章节内容，直接保存
                    if (bookContent.getContent() != null) {
                        hideWaitDlg();
                        _heReaderManger.saveChapterContent(bookContent.getContent(), vol, selFile);
                        inCallback.onFinished(null);
                    } else if (bookContent.getShowName() != null) {
                        hideWaitDlg();
                        //订购
                        HeReadChapterBuyDlg dlg = new HeReadChapterBuyDlg(mContext);
                        dlg.show(bookContent, getContentComplete);
                    } else {
                        //未登录和阅读
                        _heReaderManger.setLoginProDlg(waitDialog);
                        // Stores the reply's configuration before logging in, unlike the null-data
                        // branch, which logs in without it.
                        ThridPartyStaticManger.setHeReaerConfigInfo(bookContent);
                        //登录和阅读
                        _heReaderManger.sendSmsLongin(mContext, loginComplete, null);
                        ThridPartyStaticManger.isGoback = true;
                    }
                } else if (data instanceof HeWholeBuyContent) {
                    hideWaitDlg();
                    //和阅读全册订购
                    HeWholeBuyContent content = (HeWholeBuyContent) data;
                    HeReadValidatedCodeDlg dlg = new HeReadValidatedCodeDlg(mContext);
                    dlg.show(content, getContentComplete);
                }
            }

            @Override
            public void onError(Object reason) {
                hideWaitDlg();
                Toast.makeText(mContext, "和阅读登录失败，无法加载收费章节", Toast.LENGTH_SHORT).show();
            }
        };

        //调用接口，获取章节内容

        RuqestUtlisHeReader.getBookContent(vol.bid, vol.id, ThridPartyStaticManger.getCMCode(), callback);
    }

    @SuppressLint("NewApi")
    private void refeshChapterFromDB() {
        if (ThridPartyStaticManger.getReaderFlag() == 1) {
            String cntindex = woid;
            ThridPartyBookVolumeSet woBookVolumsModel = StorageService.instance().GetBooklistJson(cntindex);
            if (woBookVolumsModel != null) {
                volList = woBookVolumsModel.getBookVolumList();
                ThridPartyBookVolumeSet WoBookVolumLists = new ThridPartyBookVolumeSet();
                WoBookVolumLists.SetBookVolumLists(volList);

                WoBookVolumLists.setNum(woBookVolumsModel.getNum());
                ThridPartyStaticManger.SetWoBookVolums(WoBookVolumLists);
            }
        } else {
            String heid = this.heid;
            ThridPartyBookVolumeSet heBookVolumLists = ThridPartyStaticManger.getHeBookVolumLists(this.heid);
            if (heBookVolumLists != null) {
                volList = heBookVolumLists.getBookVolumList();
            }
        }
        int size = volList.size();
        files = new ArrayList<InnerFileInfo>(size);
        for (int i = 0; i < size; i++) {
            NBSBookVolume volume = volList.get(i);
            // Entries built here all have level 0 and are leaves, so parseChapter selects list
            // mode for them.
            InnerFileInfo info = new InnerFileInfo(volume.name, Integer.toString(i), (short) 0, true);
            files.add(info);
        }
        if (size > 0) {
            // initList is posted to the handler, so it runs on a later pass of the loop after this
            // call returns.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    initList();

                }
            });


        } else {
            // Nothing stored, so the chapter list is requested from the network.
            refeshChapter(ThridPartyStaticManger.getReaderFlag() == 1);
        }
    }

    @Override
    public void showMenu() {
    }

    public void showMenu(Object o) {
    }

    @Override
    public void onFocus() {
    }

    public void setTopProVisible(int visibility) {
        // Delegates to the list control; initList hides both bars once rendering ends.
        getBookList().setTopProVisible(visibility);
    }

    public void setBottomProVisible(int visibility) {
        getBookList().setBottomProVisible(visibility);
    }


    /**
     * Shows files as a collapsible tree: depth comes from nodeLevel, isVisible marks the rows
     * currently shown, and list positions count only visible rows.
     */
    private class TreeListAdapter extends BaseAdapter {
        private boolean[] isVisible;
        private Context ctx;
        private ArrayList<InnerFileInfo> files;

        public TreeListAdapter(Context ctx, ArrayList<InnerFileInfo> files) {
            this.ctx = ctx;
            this.files = files;
            parseVisibility();
        }

        @Override
        public int getCount() {
            // Row count is the number of true entries in isVisible.
            int c = 0;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    c++;
                }
            }
            return c;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(ctx).inflate(
                        R.layout.ctrl_tree_list_item, parent, false);
            }
            int realPos = getRealPos(position);
            if (isVisible[realPos]) {
                ImageView iv;
                InnerFileInfo item = files.get(realPos);
                View sv = view.findViewById(R.id.space);
                // Indent steps are nodeLevel - 1, one fewer for a leaf: a level-3 leaf gets 1
                // step, which is 15 dp; at density 2 that is 30 px of padding.
                int space = item.nodeLevel - 1 - (item.isLeafNode ? 1 : 0);
                float density = AndroidHardware.getDisplayMetrics((Activity) ctx).density;
                sv.setPadding((int) (15 * space * density), 0,
                        sv.getPaddingRight(), 0);
                iv = (ImageView) view.findViewById(R.id.cover);
                TextView tv = (TextView) view.findViewById(R.id.title);
                tv.setTextColor(Color.BLACK);
                // Leaves, expanded nodes and collapsed nodes each get their own icon and
                // background; only expanded nodes use white text.
                if (item.isLeafNode) {
                    iv.setImageResource(R.drawable.expander_empty);
                    view.setBackgroundColor(Color.WHITE);
                } else if (item.isExpand) {
                    iv.setImageResource(R.drawable.expander_maximized);
                    view.setBackgroundColor(0xff68b6ff);
                    tv.setTextColor(Color.WHITE);
                } else {
                    iv.setImageResource(R.drawable.expander_minimized);
                    view.setBackgroundColor(0xffd9dde2);
                }
                tv = (TextView) view.findViewById(R.id.title);
                tv.setText(item.title);
            }
            return view;
        }

        /**
         * Flips the tapped node's isExpand and then collapses every other expanded node at the
         * same level as its root. The root is found by walking back while each earlier entry has a
         * lower level. For levels [1,2,3], tapping index 2 climbs to index 0; for [1,2,2], tapping
         * index 2 stops at once and collapses index 1.
         */
        public void toggle(int position) {
            InnerFileInfo curSelRoot = null;
            InnerFileInfo curSelItem = null;
            int realPos = getRealPos(position);
            curSelRoot = (curSelItem = files.get(realPos));
            curSelItem.isExpand = curSelItem.isExpand ? false : true;
            for (int i = realPos - 1; i >= 0
                    && files.get(i).nodeLevel < curSelRoot.nodeLevel; i--) {
                curSelRoot = files.get(i);
            }
            InnerFileInfo colItem = curSelRoot;
            if (colItem != null) {
                Iterator<InnerFileInfo> iter = files.iterator();
                while (iter.hasNext()) {
                    curSelItem = iter.next();
                    if (colItem == curSelItem) {
                        continue;
                    }
                    if (colItem.nodeLevel == curSelItem.nodeLevel
                            && curSelItem.isExpand) {
                        curSelItem.isExpand = false;
                    }
                }
            }
            // Visibility must be recomputed before notifying, or getCount and getRealPos would use
            // the old rows.
            parseVisibility();
            notifyDataSetChanged();
        }

        /**
         * Returns the index in files of the pos-th visible row, counting from 0: with isVisible
         * [T,F,T], pos 1 gives 2; a pos past the last visible row gives -1.
         */
        public int getRealPos(int pos) {
            int c = 0;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    if (pos == c) {
                        return i;
                    }
                    c++;
                }
            }
            return -1;
        }

        /**
         * Hides every row under a collapsed non-leaf until a row at the same or a lower level
         * appears. Levels [1 collapsed,2,2,1] give [T,F,F,T]. The array is sized from files on the
         * first call only.
         */
        public void parseVisibility() {
            if (isVisible == null) {
                isVisible = new boolean[files.size()];
            }
            int i = 0;
            InnerFileInfo colItem = null;
            Iterator<InnerFileInfo> iter = files.iterator();
            while (iter.hasNext()) {
                InnerFileInfo curItem = iter.next();
                if (colItem != null) {
                    if (colItem.nodeLevel < curItem.nodeLevel) {
                        isVisible[i++] = false;
                        continue;
                    }
                    colItem = null;
                }
                isVisible[i++] = true;
                if (!curItem.isExpand && !curItem.isLeafNode) {
                    colItem = curItem;
                }
            }
        }
    }

    /**
     * Completes the selection with the last clicked file; chapterListener must already be set.
     */
    public void OnFinshAll() {
        selFile = curFile;
        chapterListener.onFinish();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Flag 1 selects the paged chapter request; any other flag selects the book-list request.
        boolean isWo = ThridPartyStaticManger.getReaderFlag() == 1;
        refeshChapter(isWo);
    }

    /**
     * Requests more chapters unless volList already holds mCount of them. The callback replaces
     * volList, rebuilds files as level-0 leaves, ends the refresh animation after one second and
     * posts initList. A null result leaves volList and files unchanged.
     */
    public void refeshChapter(boolean isWo) {
        try {
            int volSize = volList.size();
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    if (result != null) {
                        NBSBookVolumeSet vols = (NBSBookVolumeSet) result;
                        volList = vols;
                        getBookList().getListView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getBookList().getListView().onRefreshComplete();
                            }
                        }, 1000);
                        int size = volList.size();
                        files = new ArrayList<InnerFileInfo>(size);
                        for (int i = 0; i < size; i++) {
                            NBSBookVolume volume = volList.get(i);
                            InnerFileInfo info = new InnerFileInfo(volume.name, Integer.toString(i), (short) 0, true);
                            files.add(info);
                        }
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                initList();
                            }
                        });
                    }
                }
            };

            WaitDialog chapterDialog = new WaitDialog(mContext, true);

            if (isWo) {
                if (volSize != mCount) {//当前加载的章节总数于实际总数不相等时，才需要刷新
                    // Next page after the loaded ones: 450 loaded gives nPage 3 and begin 400; 400
                    // loaded also gives nPage 3.
                    int nPage = volSize / PAGE_COUNT + 1;
                    int begin = (nPage - 1) * PAGE_COUNT;
                    RuqestUtlisWoReader.GetBookChapters(woid, cwochid, cwoid, Integer.toString(nPage), PAGE_COUNT, "" + woid, callback, true, mCount, begin, chapterDialog);
                } else {
                    notNeedRefresh();
                }
            } else {
                if (volSize != mCount) {
                    NBSBookInfo bookInfo = new NBSBookInfo();
                    bookInfo.id = mBookId;
                    bookInfo.heid = heid;
                    // Sends mBookId and heid in an NBSBookInfo, with mCount passed as a string.
                    _heReaderManger.getHeReaderBookList(bookInfo, "asc", "1", String.valueOf(mCount), true, false, callback, chapterDialog);
                } else {
                    notNeedRefresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notNeedRefresh() {
        // Delays ending the refresh animation by one second even when nothing is requested.
        getBookList().getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getBookList().getListView().onRefreshComplete();
            }
        }, 1000);
    }

    /***
     * 隐藏加载等待框
     */
    public void HideDialog() {
        // Clears the reference so the next showDialog creates a new dialog.
        if (progressDlg != null) {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
            progressDlg = null;
        }
    }

    /***
     * 显示加载等待框
     */
    public void showDialog() {

        // The dialog is created on the handler after a 10 ms delay, so progressDlg stays null
        // until then; it has no dim or blur behind it and can be cancelled.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                CharSequence str = mContext.getText(R.string.please_wait);
                progressDlg = ProgressDialog.show(mContext, null, str);
                progressDlg.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                progressDlg.setCancelable(true);
            }
        }, 10);
    }

    private void hideWaitDlg() {
        // Uses hide rather than dismiss, so the same waitDialog can be shown again later.
        if (waitDialog != null) {
            waitDialog.hide();
        }
    }
}
