/*
 * Keeps one process-wide registry of online books being read, tracking a data-load state and a
 * viewer state for each book, and drives each requested chapter from a local file, through a
 * charge check, to a background download. saveBookInfo registers or updates a book and makes it
 * current. preLoadData then tries a local chapter file and otherwise runs the charge check; its
 * callback starts loadContentInBackground, and every outcome lands in setDataLoadStatus.
 * setDataLoadStatus and setViewStatus meet in checkViewStatus and checkDataLoadStatus, so
 * whichever of data and viewer arrives second triggers the viewer callback (waitting, needPay,
 * updateView or dataLoadFailed). The book list, the current book, cprs, mContext, the shared
 * CacheFileUtil and the cache fields are used from the caller's thread, from spawned download
 * threads and from a background HandlerThread that runs the retries posted by retry.
 */
package com.torsaza.framework.model.file.format.online;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.CacheFileUtil;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/** 书籍信息管理类 **/
public class BookInfoManager{

    /**
     * Data-load states are stored per book in OnlineBookData. setDataLoadStatus accepts only
     * values from INIT up to DATA_LOAD_STATE_MAX, so a new state above 6 would be dropped unless
     * MAX is raised with it.
     */
    public static final int DATA_LOAD_STATE_INIT = 0;   //初始化时的值,或者整章加载完毕
    public static final int DATA_LOAD_STATE_REQUESTING = 1; //发送网络请求获取内容
    public static final int DATA_LOAD_STATE_NEED_PAY = 2;   //需要支付的时候,点击确定支付调用预加载方法
    public static final int DATA_LOAD_STATE_LOADED = 3; //数据获取完毕
    public static final int DATA_LOAD_STATE_FAILED_CHECK_CHARGE = 4;    //检查计费错误
    public static final int DATA_LOAD_STATE_FAILED_LOAD_DATA = 5;   //获取数据错误
    public static final int DATA_LOAD_STATE_CONFIRMING_RETRY = 6;   //正在等待业务方确定是否重试
    public static final int DATA_LOAD_STATE_MAX = 6;
    
    public static final int DATA_PRELOAD_STATE_START = 1;//开始整章下载
    public static final int DATA_PRELOAD_STATE_FINISHED = 2;//结束整章下载

	/**
	 * cacheflag and dateTime are written by setCacheInfo and copied onto the chapter item straight
	 * after, inside the charge-check callback. They hold only the latest KeyInfo's result, not one
	 * value per book.
	 */
	public int cacheflag;
	/**
	 * Cleared by initData, and by checkAndLoadData when no cloud bookmark is found; nothing in
	 * this class sets it to true.
	 */
	public boolean existInBookNetMark;
	public String dateTime;
    
    /**
     * View states are set through setViewStatus, which accepts 0 to VIEW_STATE_MAX. CLOSED lets
     * the book leave the list once no request or retry confirmation is pending.
     */
    public static final int VIEW_STATE_INIT = 0;    //初始化的时候
    public static final int VIEW_STATE_STARTING = 1;    //start状态
    public static final int VIEW_STATE_SHOWN = 2;   //已经调用过updateView
    public static final int VIEW_STATE_CLOSED = 3;
    public static final int VIEW_STATE_MAX = 3;
    
    /**
     * Message what codes posted by retry and dispatched by onHandleMsg on the handler thread.
     */
    public static final int RETRY_CHECK_CHARGE = 0;
    public static final int RETRY_LOAD_DATA = 1;
    
    
    /** 在书架中本地保存的章节数目 **/
    private static final int IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER = 5;
    
    /** 不在书架中本地保存的章节数目 **/
    private static final int NOT_IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER = 2;
    
    private static final String TAG = "BookInfoManager";
    /** 尝试重连次数 **/
    private static final int RETRY_TIMES = 5;
    
    /**
     * Created lazily by getInstance, without locking.
     */
    private static BookInfoManager instance = null;
    
    /**
     * Guards mBookDataList for adds, removals and lookups.
     */
    private Object bookDataListLock = new Object();
    private List<OnlineBookData> mBookDataList = new ArrayList<OnlineBookData>();
    
    /**
     * Book most recently made current by saveBookInfo. getOnlineBookData checks it first. It is
     * set to null when its viewer closes with nothing pending, so callers of the current-book
     * getters must handle null.
     */
    private OnlineBookData mCurrentBookData;
    
    /**
     * Passed unchanged to IViewerCallback.updateView when a chapter is ready; this class never
     * assigns it.
     */
    public static  String filePath;
    /**
     * Batch-pay terms from the last charge check that asked for payment on a book outside the
     * bookshelf. checkViewStatus hands them to needPay, and initData clears them.
     */
    private NBSChapterBatchPayInfo mBookPayinfo;
    
    private Looper mServiceLooper;
    /**
     * Static, and replaced each time the constructor runs. retry posts onto it, so retries run on
     * the background HandlerThread instead of the caller's thread.
     */
    private static Handler handler;
    
    /**
     * One downloader shared by all books. loadContentInBackground replaces its completion listener
     * on each call, so any later util.start runs with the listener set by the most recent such
     * call.
     */
    CacheFileUtil util = new CacheFileUtil();
   
	/**  判断缓存到本地的章节字段 */
	private int cprs;
	/**
	 * Context from the last preLoadData call. It is used for login checks, offline-read checks and
	 * ChapterKeyCharge, and stays null until preLoadData has run.
	 */
	public Context mContext;

    
    /**
     * Per-book record holding the book info, its chapter resource, both states and the callbacks.
     * Each state has its own lock, so the viewer thread and download threads can read and write
     * them independently.
     */
    public class OnlineBookData{
        public NBSBookInfo bkInfo;
        public OnlineResource olResource;
        
        int retryTimes;
        // 下载数据状态
        private int dataLoadStatus;
        private int viewStatus;
        // 用于释放viewcall
        IViewerCallback viewCallback;
        NBSApiCallback payCallback;
        
        private Object dataStatusLock = new Object();
        private Object viewStatusLock = new Object();
        
        public int getViewStatus(){
            synchronized(viewStatusLock){
                return viewStatus;
            }
        }
        
        public void setViewStatus(int status){
            synchronized(viewStatusLock){
                viewStatus = status;
            }
        }
        
        public int getDataLoadStatus(){
            synchronized(dataStatusLock){
                return dataLoadStatus;
            }
        }
        
        public void setDataLoadStatus(int status){
            synchronized(dataStatusLock){
                dataLoadStatus = status;
            }
        }
    }
    
    /**
     * Runs on the HandlerThread looper created in the constructor and forwards every message to
     * onHandleMsg.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleMsg(msg);
        }
    }
    
    public static BookInfoManager getInstance(){
        if (null == instance) {
            instance = new BookInfoManager();
        }
        
        return instance;
    }
    
    /**
     * Replaces mCurrentBookData with a fresh record in INIT data and view state, with zero
     * retries, and resets the pay info and the bookmark flag. The caller must fill bkInfo and
     * olResource and add the record to the list.
     */
    private void initData(){
        mCurrentBookData = new OnlineBookData();
        mCurrentBookData.dataLoadStatus = DATA_LOAD_STATE_INIT;
        mCurrentBookData.viewStatus = VIEW_STATE_INIT;
        mCurrentBookData.retryTimes = 0;
        
        mBookPayinfo = null;
        existInBookNetMark = false;
    }
    
    /**
     * Registers bkInfo and makes it the current book. In the last branch, vols.get(0) of both the
     * stored and the new info is read as the requested chapter, so vols must not be empty there.
     */
    public void saveBookInfo(NBSBookInfo bkInfo){
    	
        OnlineBookData olBookData = getOnlineBookData(bkInfo.id);
        NBSBookVolume firstRequstChapter;
        int requestIndex;
        
        if(olBookData == null){
            initData();
            mCurrentBookData.bkInfo = bkInfo;
            mCurrentBookData.olResource = OnlineResourceFactory.getOnlineResource(bkInfo);

            synchronized (bookDataListLock) {
                mBookDataList.add(mCurrentBookData);
            }
        }else{
        	// When cprs is 3, a book that is either not on the shelf and whose stored info lacks
        	// hasCorrecVolumName, or opened from a collection, gets a fresh record. removeBook
        	// leaves the old record in the list if any of its chapters is still downloading.
        	if(bkInfo.cprs==3&&((!bkInfo.isInBookShelf&&!olBookData.bkInfo.hasCorrecVolumName)||bkInfo.fromCollectBook)) {
                //设置新的
            	initData();
            	mCurrentBookData.bkInfo = bkInfo;
            	mCurrentBookData.olResource = OnlineResourceFactory.getOnlineResource(bkInfo);
            	synchronized (bookDataListLock) {
            		removeBook(olBookData);
            		mBookDataList.add(mCurrentBookData);
            	}
        	}else{	
            	// When the first chapter matches, only the view state is reset. A chapter already
            	// LOADED or still REQUESTING keeps that state, and the viewer is told about it
            	// when setViewStatus runs.
            	firstRequstChapter =  olBookData.bkInfo.vols.get(0);
           	 	requestIndex = bkInfo.vols.get(0).index;
           	 	//旧的bookinfo的volume index与新加入的bookinfo已经读取的volume不同
           	 	//加入新的volume到olresource中
           	 	if (firstRequstChapter.index != requestIndex) {
           	 		insertRequestChapter(olBookData, bkInfo);
           	 		olBookData.setDataLoadStatus(DATA_LOAD_STATE_INIT);	
           	 		olBookData.setViewStatus(VIEW_STATE_INIT);
           	 	} else {
           	 		MLog.d("RESOURCE", " Book already exist, dataloadStatus:"+olBookData.getDataLoadStatus());
           	 		olBookData.setViewStatus(VIEW_STATE_INIT);
           	 	}
           	 	mCurrentBookData = olBookData;
        	}
        } 
    }
    
    public NBSBookInfo getCurrentBookInfo(){
        if(mCurrentBookData != null){
            return mCurrentBookData.bkInfo;
        }
        
        return null;
    }
    
    public void setPayCallBack(NBSBookInfo bkInfo, NBSApiCallback payCallback){
        if (bkInfo == null) {
            MLog.e(TAG, "(setPayCallBack) bookInfo is null");
        }
        else {
        	OnlineBookData olBookData = getOnlineBookData(bkInfo.id);
            if(olBookData != null){
            	olBookData.payCallback = payCallback;
            }
        }
    }
    
    /**
     * Stores the context and the book's cprs for later methods, then loads the requested chapter.
     * Does nothing for a book that saveBookInfo has not registered.
     */
    public void preLoadData(Context context,NBSBookInfo bkInfo){
        mContext = context;
        OnlineBookData olBookData = getOnlineBookData(bkInfo.id);
        // cprs is shared by every book. A value of 3 skips the charge check and the bulk download,
        // and lets checkDataLoaded accept offline-readable chapters.
        cprs = bkInfo.cprs;
        
        if(olBookData != null){
            checkAndLoadData(context,olBookData,bkInfo);
        }
    }
    
    private void checkAndLoadData(Context context, OnlineBookData olBookData,NBSBookInfo bkInfo) {
        String userName = ApplicationInfo.nbsApi.getUserName();
        int requestIndex = bkInfo.vols.get(0).index;
        //预下载时判断是否有储存到云端的记录
        BookNetMark	bookNetMark = StorageService.instance().getBookNetMark(userName, Long.parseLong(mCurrentBookData.bkInfo.id));
        // The lookup uses the current book's id, not olBookData's, and that id must parse as a
        // long. When a bookmark is found, the flag is left as it was.
        if(bookNetMark == null){
        	existInBookNetMark = false;
        }
        
        // A complete local chapter needs no charge check. The state goes straight to LOADED, and
        // the pay callback gets one onFinished(null) and is then cleared, so it fires only once.
        if(tryLoadDataFromFile(olBookData,requestIndex)){
            // 更新数据状态
            setDataLoadStatus(bkInfo.id,requestIndex, DATA_LOAD_STATE_LOADED);
            //通知竖排阅读器更新view
            if(olBookData.payCallback!=null){
            	olBookData.payCallback.onFinished(null);
            }
            olBookData.payCallback = null;
        }else{
            // Without a token no request is made and the data state is left unchanged; the result
            // of the login call is not used.
            if(ApplicationInfo.nbsApi.getToken()!=null){
	            // 从文件中读取不成功,调用checkBookChargeOrLoadData去检查计费信息
	            // 如果应该不需要计费,则会在计费检查完毕后,自动启动加载数据
	            // 如果应该需要计费,则会通知阅读器显示需要计费的错误处理
	            checkBookChargeOrLoadData(context,bkInfo.id,requestIndex);
            }else{
            	//未登陆时 
            	ApplicationInfo.logined(mContext);
            }
        }
    }
    
    // 将请求的章节插入到已有书籍数据中
    private void insertRequestChapter(OnlineBookData olBookData,
                    NBSBookInfo bkInfo) {
        
        NBSBookVolume requstChapter;
        OnlineResourceItem resItem;
        int index;
        String id;
        int purchase;
        String name;
        
        // The new chapter goes to index 0 of vols because the rest of the class treats vols.get(0)
        // as the chapter currently requested. The matching item is stored in olResource under its
        // chapter index, with extName copied only when it is non-empty.
        requstChapter = bkInfo.vols.get(0);
        olBookData.bkInfo.vols.add(0, requstChapter);
        
        id = requstChapter.id;
        index =  requstChapter.index;
        purchase =  requstChapter.purchaseType;
        name =   requstChapter.name;
        resItem = new OnlineResourceItem(id, index, purchase,name);
        if(!StringUtil.isEmpty(requstChapter.extName)){
        	resItem.extName = requstChapter.extName;
        }
        
        olBookData.olResource.setItem(index, resItem);
    }

    /**
     * True when the book's data state is LOADED or, only when cprs is 3, when its first chapter
     * can be read offline. False for an unknown book.
     */
    public boolean checkDataLoaded(String bookId){
        OnlineBookData olBookData = findBookDataFromList(bookId);
        
        if(olBookData != null){
            if(olBookData.getDataLoadStatus() == DATA_LOAD_STATE_LOADED){
                return true;
            }else if(cprs == 3 && olBookData.bkInfo.vols.size() > 0){
                int iIndex = olBookData.bkInfo.vols.get(0).index;
                
                String username = ApplicationInfo.nbsApi.getUserName();
                
                if(KOCFileUtil.canOfflineRead( mContext,  username,  
                        olBookData.olResource.name,olBookData.olResource.id, iIndex)){
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Checks the current book first to skip the locked list scan. Ids are compared without regard
     * to case. A null id falls through to the list search, which then finds no match and returns
     * null.
     */
    public OnlineBookData getOnlineBookData(String bookId){
        OnlineBookData olBookData = null;
        // 先尝试当前值
        if(mCurrentBookData != null && bookId != null && bookId.equalsIgnoreCase(mCurrentBookData.bkInfo.id)){
            olBookData = mCurrentBookData;
        }else{
            // 从列表中查找
            olBookData = findBookDataFromList(bookId);
        }
        
        return olBookData;
    }
    
    /**
     * Returns the first case-insensitive match, so if two records share an id the earlier one
     * wins.
     */
    public OnlineBookData findBookDataFromList(String bookId){
        synchronized(bookDataListLock){
            int listSize = mBookDataList.size();
            
            for(int i = 0;i < listSize;i++){
                OnlineBookData data = mBookDataList.get(i);
    
                if(data.bkInfo.id.equalsIgnoreCase(bookId)){
                    return data;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Succeeds only for a chapter file that exists, is valid and is complete. That item then
     * replaces the resource entry, with innerFilePath set to its index in decimal; for example,
     * index 12 gives "12".
     */
    private boolean tryLoadDataFromFile(OnlineBookData olBookData,int requestIndex){
        boolean result = false;
        OnlineResourceItem resItem = null;
        String userName = ApplicationInfo.nbsApi.getUserName();
        
        resItem = KOCFileUtil.readChapter(ApplicationInfo.appContext, userName,  olBookData.olResource.name, 
                olBookData.olResource.id, requestIndex);
        
        if(resItem == null || resItem.isInvalid() || !resItem.hasFull()){
            result = false;
        }else{
            result = true;
            resItem.innerFilePath = Integer.toString(resItem.index);
            olBookData.olResource.setItem(requestIndex, resItem);
        }
        
        return result;
    }
    

    /**
     * Asks the server for the chapter's key or payment terms, then starts the download. Does
     * nothing when cprs is 3 or the book is unknown. The state moves to REQUESTING before the
     * request; the callback then sets NEED_PAY or FAILED_CHECK_CHARGE, or hands off to
     * loadContentInBackground.
     */
    private void checkBookChargeOrLoadData(final Context context,
			final String bookId, final int requestIndex) {
    	
		if (cprs != 3) {
				final OnlineBookData olBookData = getOnlineBookData(bookId);
				if (null != olBookData) {
							final NBSBookInfo bookInfo = olBookData.bkInfo;
							NBSApiCallback completeListener = new NBSApiCallback() {
								
								@Override
								public void onFinished(Object result) {
									// Read when the callback runs, not when the request is sent,
									// so it reflects any setItem made for this index in between.
									OnlineResourceItem resItem = olBookData.olResource.getItem(requestIndex);
									// A null result means no payment is needed. Chapters with
									// purchaseType 2 get the key "key" plus their id before
									// downloading.
									if (null == result) {
										if (olBookData.payCallback != null){
											olBookData.payCallback.onFinished(result);
										}
										// 需要下载该章节
										if (resItem != null
												&& resItem.purchaseType == 2) {
											resItem.setKey("key"+ resItem.id);
										}

										loadContentInBackground(bookId,requestIndex);
										
									} else {
										// 整本购买
										if (result instanceof NBSChapterBatchPayInfo) {
	
											// 如果是书架跳转到对应的章节，获取计费信息后直接下载显示出来
											if (bookInfo.isInBookShelf) {
												if (resItem != null
														&& resItem.purchaseType == 2) {
													resItem.setKey("key"+ resItem.id);
												}
												// 获取key的时候，同时获取内容
												loadContentInBackground(bookId,requestIndex);
											} else {
												
												// 非自动订阅,弹出订阅界面
												mBookPayinfo = (NBSChapterBatchPayInfo) result;
												
												//直接调用setDataLoadStatus方法去记录状态
												setDataLoadStatus(bookId, requestIndex, DATA_LOAD_STATE_NEED_PAY);
												
											}
										} else if (result instanceof KeyInfo) {
											// KeyInfo 这个返回的是单章
											KeyInfo cacheKeyModel = (KeyInfo) result;
											String strkey = cacheKeyModel.getVok(); 
	
											// Must run before the item update below, because it
											// writes the shared cacheflag and dateTime fields that
											// update reads.
											setCacheInfo(cacheKeyModel);
											if (resItem != null) {
												resItem.flag = cacheflag;
												resItem.dateTime = dateTime;
											}
	
											// The download continues only when the key text
											// contains "money" or StringUtil reports it non-empty.
											// Otherwise the state stays REQUESTING and no viewer
											// callback fires.
											if (strkey.indexOf("money") > -1
													|| !StringUtil
															.isEmpty(strkey)) {
	
												if (olBookData.payCallback != null){
													olBookData.payCallback.onFinished(result);
												}

												// 需要下载该章节
												if (resItem != null
														&& resItem.purchaseType == 2) {
													resItem.setKey("key"+ resItem.id);
												}

												loadContentInBackground(bookId,requestIndex);
	
											}
	
										}
									}
								}

								@Override
								public void onFailed(NBSError err) {
									MLog.d(TAG,"----CheckBookCharge failed------");
									// Recorded so that the viewer can offer a retry. A retry
									// re-enters this method through retry and onHandleMsg.
									setDataLoadStatus(bookId, requestIndex,DATA_LOAD_STATE_FAILED_CHECK_CHARGE);
								}
							};

							// The request is built from vols.get(0), the chapter saveBookInfo
							// placed there, with volumeCount passed as the maximum count.
							final NBSBookVolume firstChapter = bookInfo.vols.get(0);

							if (null == firstChapter) {
								return;
							}else{
								// Set before the request, so a viewer shown in the meantime gets
								// waitting from checkDataLoadStatus.
								setDataLoadStatus(bookInfo.id,requestIndex, DATA_LOAD_STATE_REQUESTING);
								SubscribeChapterInfo model = new SubscribeChapterInfo(firstChapter.index,bookInfo.id, bookInfo.name, firstChapter.id, firstChapter.name);
								model.setMaxCount(bookInfo.volumeCount);
								model.setInBookShelf(bookInfo.isInBookShelf);
								
								final ChapterKeyCharge downloadCharterContent = new ChapterKeyCharge(mContext);
								downloadCharterContent.setSubscribeInfo(model);
	
								downloadCharterContent.downloadCacheKey(completeListener, true);
							}
				}
		}
	}
    /**
     * Maps a KeyInfo to a cache flag and an expiry date in the shared fields; a null KeyInfo
     * leaves both unchanged. Examples: ivippay 0, user vipday 30 and ifl 0 give flag 2 with the
     * member expiry; ifl 1 with no ifld gives flag 3 and "3000-01-01"; ivippay 1 with ifl 0 gives
     * flag 1 and "3000-01-01".
     */
    public void setCacheInfo(KeyInfo keyInfo) {
    	if (null != keyInfo) {
    		try {
    			boolean ivipPay;
    			if (keyInfo.getIvippay() == 1) {
    				ivipPay = true;
    			} else {
    				ivipPay = false;
    			}
    			
    			//判断按月订阅的会员是否到期
				if (!ivipPay && AppManager.getInstance().getUserInfo() != null
						&& AppManager.getInstance().getUserInfo().vipday > 0
						&& keyInfo.getIfl() != 1) {
					cacheflag = 2;
					dateTime = AppManager.getInstance().getUserInfo().memberUnuselessTime;
				} else if (keyInfo.getIfl() == 1) {
					cacheflag = 3;
					if (keyInfo.getIfld() == null) {
						dateTime = "3000-01-01";
					} else {
						dateTime = keyInfo.getIfld();
					}
				} else {
					cacheflag = 1;
					dateTime = "3000-01-01";
				} 
    			
			} catch (Exception e) {
				// Any exception falls back to flag 1 with the far date.
				cacheflag = 1;
				dateTime = "3000-01-01";
			}
    	}
    }

    
    public OnlineResource getCurrentOnlineResource(){
        if(mCurrentBookData != null){
            return mCurrentBookData.olResource;
        }
        
        return null;
    }

    /**
     * Downloads one chapter on a new thread and maps the outcome to LOADED or FAILED_LOAD_DATA. An
     * unknown book, or a failed login check, starts nothing and leaves the state as it is.
     */
    public void loadContentInBackground(final String bookId,final int requestIndex){
        final OnlineBookData olBookData = getOnlineBookData(bookId);
        
        if(olBookData != null){
        	final String strBookname = olBookData.olResource.name;
        	//completeListener
        	util.setCompleteListener(new NBSApiCallback() {
				
				@Override
				public void onFinished(Object result) {
					// 设置状态
					if(result != null){
						// A null result counts as neither success nor failure, so the state stays
						// where it was.
						setDataLoadStatus(bookId, requestIndex, DATA_LOAD_STATE_LOADED);
					}
				}
				
				@Override
				public void onFailed(NBSError err) {
					setDataLoadStatus(bookId, requestIndex, DATA_LOAD_STATE_FAILED_LOAD_DATA);
				}
			});
        	if(ApplicationInfo.logined(mContext)) {
        		Thread thread = new Thread(){
        			public void run() {
        				downChapterList(olBookData.olResource, bookId, strBookname, 1, requestIndex);
        			}
        		};
        		thread.start();
        	}
        }
    }
    
    
    public void setDataLoadStatus(String bookId, int chapterIndex, int state) {
    	OnlineBookData olBookData = getOnlineBookData(bookId);
    	if (null == olBookData) {
    		MLog.e(TAG, "(setDataLoadStatus) olBookData is null");
    		return;
    	}
    	if (!(state >= DATA_LOAD_STATE_INIT && state <= DATA_LOAD_STATE_MAX)) {
    		return;
    	}
    	//控制键对话框的弹出
        if (checkViewStatus(olBookData, chapterIndex,state)) {
        	// checkViewStatus may notify the viewer and decides whether the state is stored. It
        	// refuses a chapter other than the current one, and after reporting a failure it
        	// refuses the failure too, having already replaced it with CONFIRMING_RETRY.
        	olBookData.setDataLoadStatus(state);
        }
    }

    /**
     * Records the viewer state and replays the stored data state to the viewer; also refreshes the
     * shared cprs from bkInfo. The book must already be registered, and an out-of-range state
     * changes nothing.
     */
    public void setViewStatus(NBSBookInfo bkInfo, int state) {
    	if (null == bkInfo) {
    		MLog.e(TAG, "(setViewStatus) bookInfo is null");
    		return;
    	}
    	cprs = bkInfo.cprs;
    	OnlineBookData olBookData = getOnlineBookData(bkInfo.id);
    	
    	if(state >= VIEW_STATE_INIT && state <= VIEW_STATE_MAX){
    		olBookData.setViewStatus(state);
    		MLog.d(TAG, "Set book:"+bkInfo.name + " viewstatus to:" + state + "(dataloadstatus:"+olBookData.getDataLoadStatus()+")");
    		// 检测数据加载情况,会在合适的状态下自动调用viewer的对应函数
    		checkDataLoadStatus(olBookData,state);
    	}
        
    }



    /**
     * The book must already be registered. checkViewStatus and checkDataLoadStatus call this
     * callback.
     */
    public void setViewCallback(NBSBookInfo bookInfo,IViewerCallback viewCallback){
    	if (null == bookInfo) {
    		MLog.e(TAG, "(setViewCallback) bookInfo is null");
    		return;
    	}
    	
        OnlineBookData olBookData = getOnlineBookData(bookInfo.id);
        olBookData.viewCallback = viewCallback;
    }
    
    /**
     * A book with any chapter still downloading stays in the list and keeps both of its states.
     */
    public void removeBook(OnlineBookData olBookData){
    	boolean dl = olBookData.olResource.hasItemInDownloading();
        if(!dl){
        	synchronized(bookDataListLock){
        		MLog.d("RESOURCE", "----------------remove book:"+olBookData.bkInfo.name+" from list, set to null -------------");
                mBookDataList.remove(olBookData);
           }
        }
    }

    
    //加载服务器内容
    public void downChapterList(final String bookId,final String bookName,final int requestIndex) {
    	// Prefetches chapters from requestIndex onward on a new thread: 5 for a shelf book and 2
    	// otherwise. It runs only while the viewer is open or the book is on the shelf, and only
    	// if cprs, read when the thread runs, is not 3. It sets no listener on util, so completion
    	// goes to whichever listener loadContentInBackground set last.
    	if(ApplicationInfo.logined(mContext)){
	    	Thread thread = new Thread() {
	    		public void run() {
			    		final	OnlineBookData olBookData = getOnlineBookData(bookId);
			    		if(olBookData != null) {
			    			if (olBookData.getViewStatus()!= BookInfoManager.VIEW_STATE_CLOSED || olBookData.bkInfo.isInBookShelf) {	//阅读器未关闭或书在书架中才下载
			    				int downloadChapterCount;
			    				if(olBookData.bkInfo.isInBookShelf) {
			    					downloadChapterCount = IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER;
			    				}else {
			    					downloadChapterCount = NOT_IN_BOOKSHELF_CACHE_CHAPTERS_NUMBER;
			    				}
								if (cprs != 3) {
									downChapterList(olBookData.olResource,
											bookId, bookName, downloadChapterCount, requestIndex);
								}
							}
			    		}
	    		}
	    	};
			thread.start();
    	}
    }

    private void downChapterList(OnlineResource onlineRes,
    					String bookId, String strBookname, int nCount, int requestIndex) {
    	// Used only in the log line; for example, requestIndex 10 with count 5 gives 10~14.
    	int maxindex = requestIndex + nCount - 1;
		MLog.d("DOWNCHAPTERS", "----- start downChapterList("+requestIndex + "~" + maxindex + ")----------------");
    	ArrayList<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
    	
    	// A true result with an empty list means nothing new needs fetching, so the chapter is
    	// marked LOADED.
    	if(loadAndCheckList(onlineRes, nCount, requestIndex, list)) {
    		if(list.size() > 0) {
    			String userName = ApplicationInfo.nbsApi.getUserName();
   			 	util.setInital(userName,bookId, strBookname,list);
   			 	util.start();
    		}else {//不需要下载了
    			setDataLoadStatus(bookId, requestIndex, DATA_LOAD_STATE_LOADED);
    		}
    	}else { //没有获取到item的信息,先从数据库查询章节信息
    		// Item info may be missing from olResource. The database query fills it in and the
    		// check runs again. A second true result with an empty list sets no state.
    		OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(onlineRes, requestIndex);
    		if(loadAndCheckList(onlineRes, nCount, requestIndex, list)) {
    			if(list.size() > 0) {
    				String userName = ApplicationInfo.nbsApi.getUserName();
    				util.setInital(userName, bookId, strBookname, list);
    				util.start();
    			}
    		}else {
    			// False means every item in the range is absent or already readable offline, so
    			// the chapter counts as loaded.
    			setDataLoadStatus(bookId, requestIndex, DATA_LOAD_STATE_LOADED);
    		}
    	}
    }
 /**
  * @param number 传入需要加载的章数
  */
    private boolean loadAndCheckList(OnlineResource onlineRes, int number, int index, List<OnlineResourceItem> list){
		// Collects into list the items that need a download. Returns true when at least one
		// existing item was skipped or added; absent items do not affect the result. Items are
		// skipped when invalid, cached, paid without a key, or in download state 1. Example with
		// index 10 and count 2: item 10 cached and item 11 absent returns true with an empty list.
		boolean bGet = true;
        for(int i = 0; i < number; i++) {
			OnlineResourceItem itemData = onlineRes.getItem(index + i);
			if (null == itemData || itemData.isInvalid() || itemData.isCached()
					|| !itemData.isFree() && !itemData.hasKey()
					|| itemData.getDownLoadState()== 1){
				if (null != itemData) {
					MLog.d("DOWNCHAPTERS", "----- item is null, can not add to list----------------");
					bGet = false;
				}
                continue;
            }
            String username = ApplicationInfo.nbsApi.getUserName();
            // Offline-readable items are neither added nor counted, so a range holding only such
            // items returns false.
            if( !KOCFileUtil.canOfflineRead(mContext, username, onlineRes.name, onlineRes.id, index + i)){
                MLog.d("DOWNCHAPTERS", "----- add item("+itemData.index+")----------------");
                list.add(itemData);
                bGet = false;
            }
        }
        return !bGet;
   }
    
    /**
     * Runs on the handler thread. arg1 holds the numeric book id, turned back into its decimal
     * string, and arg2 holds the chapter index. Unknown books and other what codes are ignored.
     */
    private void onHandleMsg(Message msg) {
    	String bookId = msg.arg1 + "";
    	int requestIndex = msg.arg2;
    	
        BookInfoManager manager = BookInfoManager.getInstance();
        OnlineBookData olBookData = manager.getOnlineBookData(bookId);
        if(olBookData != null){
        	switch(msg.what){
        	case RETRY_CHECK_CHARGE:
        		checkBookChargeOrLoadData(ApplicationInfo.torsazaApp,bookId,requestIndex);
        		break;
        	case RETRY_LOAD_DATA:
        		loadContentInBackground(bookId,requestIndex);
        		break;
        	}
        	
        }
        
    } 
    
    
    /**
     * Changes only the current book and is ignored when no book is current.
     */
    public void SetWoReadermaxChargeNum(int number){
    	if (null != mCurrentBookData) {
    		mCurrentBookData.bkInfo.volumeCount = number;
    		mCurrentBookData.olResource.setItemCount(number);
		}
	}
	/**
	 * Posts a retry for a failed state to the background handler; any other state is ignored.
	 * Example: retry(1024, 7, 4) posts RETRY_CHECK_CHARGE with arg1 1024 and arg2 7, which reruns
	 * the charge check for book "1024", chapter 7. Book ids must fit in an int.
	 */
	public void retry(int bookid, int requestIndex, int state){
    	int chapterIndex = requestIndex;
    	Message msg;
    	
    	switch(state){
    	case DATA_LOAD_STATE_FAILED_CHECK_CHARGE:
    		msg = handler.obtainMessage(RETRY_CHECK_CHARGE,bookid,chapterIndex);
    		handler.sendMessage(msg);
    		break;
    	case DATA_LOAD_STATE_FAILED_LOAD_DATA:
    		msg = handler.obtainMessage(RETRY_LOAD_DATA,bookid,chapterIndex);
    		handler.sendMessage(msg);
    		break;
    	}
    }
    
    /**
     * Returns whether the new data state should be stored and, for the current book, notifies the
     * viewer. States for other books are always stored. A state for a chapter other than the
     * current book's vols.get(0) is refused.
     */
    private boolean checkViewStatus(OnlineBookData olBookData, int chapterIndex,int state ) {
    	MLog.d(TAG, "******start checkViewStatus(chapter:"+chapterIndex+")***************");
    	if (mCurrentBookData == null || olBookData != mCurrentBookData) {
    		return true;
    	}
 
    	if (null != mCurrentBookData && chapterIndex != mCurrentBookData.bkInfo.vols.get(0).index){
    		return false;
    	}
    	// While the viewer is in INIT or STARTING the state is only stored; checkDataLoadStatus
    	// reports it once the viewer becomes SHOWN.
    	switch (olBookData.getViewStatus()) {
		case VIEW_STATE_INIT:
			MLog.d(TAG, "-----View state is VIEW_STATE_INIT ------");
			break;
		case VIEW_STATE_STARTING:
			MLog.d(TAG, "-----View state is VIEW_STATE_STARTING ------");
			break;
		case VIEW_STATE_CLOSED:
			// While a request or a retry confirmation is pending, the closed book is kept so that
			// the pending result still finds its record. Any other state removes the book and
			// clears the current book.
			if (state == DATA_LOAD_STATE_REQUESTING || state == DATA_LOAD_STATE_CONFIRMING_RETRY) {
				// 请求中或等待重试时不移除
			} else {
				MLog.d("RESOURCE", "-----------View has closed remove");
	            removeBook(olBookData);
	            if (olBookData != null) {
	            	if(olBookData.bkInfo.id.equalsIgnoreCase(mCurrentBookData.bkInfo.id)){
	            		mCurrentBookData = null;
	            		MLog.d("RESOURCE", "-----------------Set mCurrentBookData to null-----------");
	            	}
				}
			}
			return true;
		case VIEW_STATE_SHOWN:
			if (state == DATA_LOAD_STATE_REQUESTING) {	//数据获取中可以显示等待对话框
				 MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN show waitting dialog ------");
				olBookData.viewCallback.waitting();
			} else if (state == DATA_LOAD_STATE_NEED_PAY) {
				olBookData.viewCallback.needPay(olBookData.bkInfo, mBookPayinfo);
			} else if (state == DATA_LOAD_STATE_LOADED) {
				if (olBookData.viewCallback != null) {
					olBookData.viewCallback.updateView(filePath);
				}
			} else if (state == DATA_LOAD_STATE_FAILED_CHECK_CHARGE) {
				MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN, data load state is DATA_LOAD_STATE_FAILED_CHECK_CHARGE call dataLoadFailed ------");
				olBookData.viewCallback.dataLoadFailed(
						olBookData.bkInfo,
						DATA_LOAD_STATE_FAILED_CHECK_CHARGE);
				// The failure is reported once and replaced by CONFIRMING_RETRY. Returning false
				// stops the caller from overwriting that with the failure state.
				olBookData.setDataLoadStatus(DATA_LOAD_STATE_CONFIRMING_RETRY);//需要确定是否重试
				return false;
			} else if (state == DATA_LOAD_STATE_FAILED_LOAD_DATA) {
				MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN, data load state is DATA_LOAD_STATE_FAILED_LOAD_DATA call dataLoadFailed ------");
				olBookData.viewCallback.dataLoadFailed(
						olBookData.bkInfo,
						DATA_LOAD_STATE_FAILED_LOAD_DATA);
				olBookData.setDataLoadStatus(DATA_LOAD_STATE_CONFIRMING_RETRY);//需要确定是否重试
				return false;
			}
			break;
		}
    	return true;
    }
    
    /**
     * Called after a view state change. When the new state is SHOWN and a callback is set, it
     * replays REQUESTING, LOADED or either failure to the viewer; NEED_PAY is not replayed here.
     */
    private void checkDataLoadStatus(OnlineBookData olBookData, int state) {

    	MLog.d(TAG, "******start checkDataLoadStatus ***************");
		if (null != olBookData) {
			
			switch (olBookData.getDataLoadStatus()) {
			case DATA_LOAD_STATE_FAILED_CHECK_CHARGE:
				if (state == VIEW_STATE_SHOWN && null != olBookData.viewCallback) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN, data load state is DATA_LOAD_STATE_FAILED_CHECK_CHARGE call dataLoadFailed ------");
					olBookData.viewCallback
							.dataLoadFailed(
									olBookData.bkInfo,
									DATA_LOAD_STATE_FAILED_CHECK_CHARGE);
				}
				break;
			case DATA_LOAD_STATE_FAILED_LOAD_DATA:
				if (state == VIEW_STATE_SHOWN && null != olBookData.viewCallback) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN1, data load state is DATA_LOAD_STATE_FAILED_LOAD_DATA call dataLoadFailed ------");
					olBookData.viewCallback
							.dataLoadFailed(
									olBookData.bkInfo,
									DATA_LOAD_STATE_FAILED_LOAD_DATA);
				}
				break;
			case DATA_LOAD_STATE_LOADED:
				
				if (state == VIEW_STATE_SHOWN
						&& null != olBookData.viewCallback) {
				
					olBookData.viewCallback.updateView(filePath);
				}
				break;
			case DATA_LOAD_STATE_REQUESTING:
				if (state == VIEW_STATE_SHOWN
						&& null != olBookData.viewCallback) {
					
					olBookData.viewCallback.waitting();
				}
				break;
			default:

				break;
			}
			
			// A closed viewer drops the book unless a request or retry confirmation is pending. In
			// that case, a later data state for the current chapter lets checkViewStatus remove
			// it.
			if ((olBookData.getDataLoadStatus() != DATA_LOAD_STATE_REQUESTING && olBookData.getDataLoadStatus() != DATA_LOAD_STATE_CONFIRMING_RETRY) 
					&& state == VIEW_STATE_CLOSED) {
				
					removeBook(olBookData);
					MLog.d(TAG, "after remove list size:"+mBookDataList.size());
					if (mCurrentBookData != null && olBookData.bkInfo.id
							.equalsIgnoreCase(mCurrentBookData.bkInfo.id)) {
						mCurrentBookData = null;
						MLog.d(TAG,"-----------------Set mCurrentBookData to null-----------");
					}
				}
		}
	}
    
    /**
     * Private, so instances come only from getInstance. Starts a background-priority HandlerThread
     * whose looper backs the static handler that retry uses.
     */
    private BookInfoManager(){
    	
        HandlerThread thread = new HandlerThread("BookInfoManagerHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        mServiceLooper = thread.getLooper();
        handler = new MyHandler(mServiceLooper);
    }

}
