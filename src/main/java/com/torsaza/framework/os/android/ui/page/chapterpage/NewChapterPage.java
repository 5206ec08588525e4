/*
 * Shows an online book's chapter list in pages of PAGE_COUNT chapters. Each page is first read
 * from the local database and fetched from the network only when the stored page is incomplete.
 * Pulling up appends the next page, and a range drop-down jumps to any page. Clicking a chapter
 * resolves its key, offline or online, before the chosen chapter is handed to the listener and
 * later read back by setResult. setInputParam must run first, since it sets bookId, the chapter
 * count and the page position fields that every load reads; UI updates from callbacks and loads
 * are posted through handler.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineBookDataReqUtil;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.DropDownListView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

import java.util.ArrayList;

/**
 * Implements three listeners: pull-up loads the next page, an item click opens a chapter, and a
 * drop-down selection reloads from the chosen page.
 */
public class NewChapterPage extends LinearLayout  implements PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,DropDownListView.OnSelectListener{
	private DropDownListView dropDownListView;
    protected TextView tv_chapters;
    protected PullToRefreshListView listView;
    protected NBSBookVolumeSet volList;
    protected String bookId,bookName;
    protected int mCount;  //书的章节总数
    protected int curSelIndex;  //当前选中的章节索引
    protected Context mContext;
    protected int mBookType;
    /**
     * All paging maps a 1-based chapter number n to its page start with
     * ((n-1)/PAGE_COUNT)*PAGE_COUNT+1, for example 450 -> 401 and 200 -> 1.
     */
    public static final int PAGE_COUNT=200;
    protected InnerFileInfo selFile;
    protected int startIndex;  //卷列表开始章节
    protected int startTemp;  //通过下拉框改变后的章节
    protected int firstStartIndex;  //firstStartIndex是为了刷新的时候用
    protected OnChapterListener chapterListener;
    protected NewOnlinePageAdapter adapter;

    public final static String OUTPUT_PARAM_CHAPTERS="OP_CHAPTERS";
    final public static String OUTPUT_PARAM_CHOOSE="OP_CHOOSE";
    protected Handler handler=new Handler();
    /**
     * Read once when the view is created; onItemClick uses this value, while the load paths call
     * getUserName() again.
     */
    String userId=ApplicationInfo.nbsApi.getUserName();
	/**
	 * Set by setCacheInfo to 1, 2 or 3, and copied with dateTime onto the clicked chapter's
	 * resource item.
	 */
	public int cacheflag;
	public String dateTime;
	
	public NewChapterPage(Context context) {
        super(context);
        mContext=context;
        initUI();
    }

    public NewChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        initUI();
    }
    
    public void setOnChapeterListener(OnChapterListener listener){
    	chapterListener=listener;
    }
    
    /**
     * oid is the 1-based current chapter; oid 450 gives startIndex 401, so the first page covers
     * 401–600, clamped to count. volList is emptied before loading.
     */
    public void setInputParam(String bid,int oid,int count,String bookName) {
        bookId = bid;
        this.bookName=bookName;
        curSelIndex=oid;
        startIndex=((curSelIndex-1)/PAGE_COUNT)*PAGE_COUNT+1;
        startTemp=startIndex;
        firstStartIndex=startIndex;
        mCount = count;
        volList=new NBSBookVolumeSet();
        loadDatas();
        setTitle(count,false);
    }
    
    public void loadDatas(){
    	refeshChapterFromDB(false);
    }
    
    protected void initUI(){
        LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.chapter_page_new,NewChapterPage.this,true);
        setOrientation(LinearLayout.VERTICAL);
        tv_chapters=(TextView)view.findViewById(R.id.tv_chapters);
        listView=(PullToRefreshListView)view.findViewById(R.id.lv_chapter_list);
        dropDownListView=(DropDownListView)view.findViewById(R.id.drop_down_list_view);
        dropDownListView.setOnSelectListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getRefreshableView().setFastScrollEnabled(true);
    }
    
    public void setChapterSelectVisible(boolean visible){
    	if(visible){
    		dropDownListView.setVisibility(LinearLayout.VISIBLE);
    	}else{
    		dropDownListView.setVisibility(LinearLayout.GONE);
    	}
    }
    
    /**
     * isCurrent is true when curSelIndex lies in [startIndex, startIndex+PAGE_COUNT). mCurrent is
     * its zero-based offset within a page: 450 -> 50-1 = 49, and 400 -> pIndex 0 -> 200 -> 199.
     * The adapter is built once and later only given new data.
     */
    protected void setAdapter(boolean fromRefresh){
    	boolean isCurrent=false;
		if(curSelIndex>=startIndex&&curSelIndex<(startIndex+PAGE_COUNT))
			isCurrent=true;
		int pIndex=curSelIndex%PAGE_COUNT;
		if(pIndex==0)
			pIndex=PAGE_COUNT;
		int mCurrent=pIndex-1;
			
		if(adapter==null){
			adapter=new NewOnlinePageAdapter(mContext,volList,bookId,bookName,isCurrent,mCurrent);
			adapter.setBookType(mBookType);
			listView.setAdapter(adapter);
		}else{
			adapter.setDatas(volList, isCurrent, mCurrent);
			adapter.notifyDataSetChanged();
		}
		// A pull-up keeps the scroll position; otherwise the list jumps to the current chapter's
		// offset, for example (450-1)%200 = 49, or to the top.
		if(!fromRefresh){
			if(isCurrent){
				int scrolls=(curSelIndex-1)%PAGE_COUNT;
				setSelectionItem(scrolls);
			}else{
				setSelectionItem(0);
			}
		}
		// Runs on both paths so the pull indicator always closes after a load.
		listView.onRefreshComplete();
    }
    
    /**
     * Builds one range label per page; mCount 450 gives "1~200", "201~400", "401~450". The shown
     * label uses firstStartIndex on refresh, so after pulling from page 1 to page 2 it reads
     * "1~400". The header text uses mCount, and count only bounds the last range.
     */
    protected void setTitle(int count,boolean fromRefresh){
    	String str="共"+mCount+"章";
    	tv_chapters.setText(str);
    	int mSize=mCount/PAGE_COUNT;
    	if(mCount%PAGE_COUNT>0)
    		mSize+=1;
		ArrayList<String>chapters=new ArrayList<String>();
		String rang;
		for(int i=0;i<mSize;i++){
			if(i<(mSize-1)){
				rang=Integer.toString(i*PAGE_COUNT+1)+"~"+Integer.toString((i+1)*PAGE_COUNT);
				
			}else{
				rang=Integer.toString(i*PAGE_COUNT+1)+"~"+Integer.toString(mCount);
			}
			chapters.add(rang);
		}
		
		// startIndex 401 gives index 2, the drop-down entry selected for that page.
		int index=startIndex/PAGE_COUNT;
		if(index<chapters.size()){
			str=(fromRefresh?firstStartIndex:Integer.toString(index*PAGE_COUNT+1))+"~"+
					(index<chapters.size()-1?Integer.toString((index+1)*PAGE_COUNT):count);
		}else
			str=firstStartIndex+"~"+count;
		
		setDropListData(chapters, str, index,false);
    }
    //设置下拉窗口 chapters下拉内容 showItem显示内容 index选中内容下标
    protected void setDropListData(ArrayList<String> chapters,String showItem,int index,boolean chapterExtract){
    	if(dropDownListView != null){
    		dropDownListView.setItemsData(chapters, showItem, index,chapterExtract);
    	}
    }
    
    protected void setChapterCount(String chapterCounts){
    	if(tv_chapters!=null)
    		tv_chapters.setText(chapterCounts);
    }
    
    /**
     * 先从数据库中查，不完整时再从网络取
     * @param fromRefresh 是否为上拉加载
     */
    private void refeshChapterFromDB(final boolean fromRefresh){
		// Nothing loads until bookId is set.
		if(!StringUtil.isEmpty(bookId)){
			// Snaps startTemp to its page start, for example 250 -> 201, so database offset and
			// network page agree.
			startIndex=((startTemp-1)/PAGE_COUNT)*PAGE_COUNT+1;
			startTemp=startIndex;
			if(fromRefresh){
				//加载的章节增加
				NBSBookVolumeSet loadedVolList=ApplicationInfo.loadVolums(bookId,ApplicationInfo.nbsApi.getUserName(),startIndex - 1,PAGE_COUNT);
				int size = loadedVolList.size();
				boolean flag=getFromInternet(size);
				// Stored rows are appended only when the page is complete (flag false); otherwise
				// refeshChapter appends the network result instead, so rows are not added twice.
				for(int i=0;i<size&&!flag;i++){
					NBSBookVolume volume=loadedVolList.get(i);
					volList.add(volume);
				}
				// Upper bound for the title; startTemp 401 with mCount 450 gives 600, clamped to
				// 450.
				int count=startTemp+PAGE_COUNT-1;
				if(count>mCount)
					count=mCount;
				setTitle(count,true);
				if(flag){
					refeshChapter(fromRefresh);
				}else{
					handler.post(new Runnable() {
						@Override
						public void run() {
							setAdapter(fromRefresh);
						}
					});
				}
			}else{
				// A non-refresh load replaces volList rather than appending; if loadVolums returns
				// null nothing is shown or fetched.
				volList = ApplicationInfo.loadVolums(bookId, ApplicationInfo.nbsApi.getUserName(), startIndex - 1, PAGE_COUNT);
				if (volList!=null) {
					int size = volList.size();
					boolean flag=getFromInternet(size);
					if(flag){
						refeshChapter(fromRefresh);
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								setAdapter(fromRefresh);
							}
						});
					}
				}
			}
		}
	}
    
	/**
	 * Requests page number (startTemp-1)/PAGE_COUNT+1, for example 401 -> page 3, of size
	 * PAGE_COUNT with a wait dialog. On success it appends or replaces volList like the database
	 * path, posts setAdapter and stores the chapters on a background thread; on failure it posts
	 * the error and closes the pull indicator.
	 */
	private void refeshChapter(final boolean fromRefresh){
		NBSApiCallback callback=new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				if (result != null && result instanceof NBSBookVolumeSet) {
					if(fromRefresh){
						NBSBookVolumeSet loadedVolList=(NBSBookVolumeSet)result;
						int size=loadedVolList.size();
						// Re-normalized here because onChapterSelect or a pull-up may have moved
						// startTemp while the request ran.
						startIndex=((startTemp-1)/PAGE_COUNT)*PAGE_COUNT+1;
						startTemp=startIndex;
						for(int i=0;i<size;i++){
							NBSBookVolume volume=loadedVolList.get(i);
							volList.add(volume);
						}
						int count=startTemp+PAGE_COUNT-1;
						if(count>mCount)
							count=mCount;
						setTitle(count,true);
					}else{
						volList = (NBSBookVolumeSet) result;
						startIndex=((startTemp-1)/PAGE_COUNT)*PAGE_COUNT+1;
						startTemp=startIndex;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							setAdapter(fromRefresh);
						}
					});
					new Thread(){
						public void run() {
							if (!StringUtil.isEmpty(bookId)) {
								String userId=ApplicationInfo.nbsApi.getUserName();
								// Writes the whole of volList, which after pull-ups also holds
								// earlier pages, with the flag false; the click path passes true.
								StorageService.instance().insertBoughtChapters(bookId, userId, volList, false);
							}
						};
					}.start();
				}
			}

			@Override
			public void onFailed(final NBSError err) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showErr(mContext, err);
						listView.onRefreshComplete();
					}
				});
			}
		};
		WaitDialog wv = new WaitDialog(mContext, true);
		//当前位置下的卷集合
		startTemp=((startTemp-1)/PAGE_COUNT)*PAGE_COUNT+1;
		String nPage=Integer.toString((startTemp-1)/PAGE_COUNT+1);
		ApplicationInfo.nbsApi.getBookVolumeList(mContext,bookId, null, nPage, Integer.toString(PAGE_COUNT), null, null, null, callback, wv);
	}
	/**
     * 判断如果从数据库中获取的章节不完整的时候就要从网络去取
     */
    public boolean getFromInternet(int size){
    	boolean flag=true;
		if(size!=0){//判断一下volumes的数量是不是跟它应该有的章节一样多
			int lastPageChapters = mCount % PAGE_COUNT;
			int nPage=mCount/PAGE_COUNT;
			if(lastPageChapters!=0)
				nPage+=1;
			int page=(startTemp - 1) / PAGE_COUNT + 1;
			if ((size == PAGE_COUNT)||(page==nPage&&size==lastPageChapters)){
				flag=false;
			}
		}
    	return flag;
    }
	
	//设置ListView选择的章节
	public void setSelectionItem(int pos){
		if(pos>=0&&listView!=null)
		{
			listView.getRefreshableView().setSelection(pos);
			View focusView=listView.getRefreshableView().getChildAt(pos);
			if(focusView!=null)
				focusView.requestFocus();
		}
	}
	
	
	/**
	 * A user with vipday > 0, a key not marked VIP-paid and ifl != 1 gets flag 2 with the member
	 * expiry time. Any key with ifl == 1 gets flag 3 with ifld. Every other case, and any
	 * exception, gives flag 1 with "3000-01-01".
	 */
	public void setCacheInfo(KeyInfo keyInfo){
		if(keyInfo != null){
			try {
				boolean isVipPay= keyInfo.getIvippay() == 1;
				if(!isVipPay&&AppManager.getInstance().getUserInfo()!=null&&AppManager.getInstance().getUserInfo().vipday>0&&keyInfo.getIfl()!=1){
					cacheflag=2;
					dateTime=AppManager.getInstance().getUserInfo().memberUnuselessTime;
				}else if(keyInfo.getIfl()==1){
					cacheflag=3;
					dateTime=keyInfo.getIfld();
				}else{
					cacheflag=1;
					dateTime="3000-01-01";
				}
			} catch (Exception e) {
				cacheflag=1;
				dateTime="3000-01-01";
			}
		}
	}
	/**
	 * Public entry that sets the page start; the private overload snaps it to a page boundary.
	 */
	public void refeshChapterFromDB(int startN,boolean fromRefresh){
		startTemp=startN;
		refeshChapterFromDB(fromRefresh);
	}
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    }
    
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Start of the next page; startTemp 401 with mCount 450 gives 601, out of range, so only
		// the indicator is closed after one second.
		int index=startTemp+PAGE_COUNT;
		if(index>mCount||index<=0){
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            }, 1000);
		}else{
			refeshChapterFromDB(startTemp+PAGE_COUNT,true);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Returns at once when JSCatch.isJustClick() is true.
		if(JSCatch.isJustClick()){
			return;
		}
		// With header views present, the list position is one ahead of the volList index, so it is
		// shifted down.
		int viewCounts= listView.getRefreshableView().getHeaderViewsCount();
		if(viewCounts>0&&position>0){
			position--;
		}
		if(position>=volList.size())
			return;
		final NBSBookVolume vol=volList.get(position);
		final String strVid=vol.id;
		// Needs the open document to be a TextDocument whose file is a KJTextFileKot; that file's
		// OnlineResource supplies the book name and id for the offline check and the key request.
		final TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
		if(txtDoc==null){
			return;
		}
		final KJTextFileKot kotFile = (KJTextFileKot)txtDoc.getITextFile();
		final OnlineResource res = kotFile.getOnlineResource();
		boolean isDownload=KOCFileUtil.canOfflineRead(mContext,userId,res.name,res.id,vol.index);
		// The chapter index is stored as a string; this becomes selFile only when the callback
		// reaches its final branch.
		final InnerFileInfo curFile = new InnerFileInfo(vol.name, Integer.toString(vol.index),(short)0, true);
		// Shared by both paths. The offline path passes null, which skips key handling and selects
		// the chapter directly. A KeyInfo result first updates the cache fields and the resource
		// item, records the chapter as bought, and then selects it. NBSChapterBatchPayInfo and
		// ReadingStopReason results select nothing.
		NBSApiCallback inCallback = new NBSApiCallback() {
			@Override
			public void onFinished(final Object result) {
				try {
					if (result != null && result instanceof KeyInfo && ApplicationInfo.doc != null) {
						KeyInfo cacheKeyModel = (KeyInfo) result;
						setCacheInfo(cacheKeyModel);
						// The item is queried from the database on a separate thread, which is
						// awaited before getItem reads it below.
						if(res.getItem(vol.index) == null){
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(res, vol.index);
								}
							});
							thread.start();
							thread.join();
						}
						OnlineResourceItem item = res.getItem(vol.index);
						item.flag = cacheflag;
						item.dateTime = dateTime;
						// When the key's vok string contains "money", the volume is flagged iscp =
						// 1 and the book is added to the cloud history on a background thread if
						// it is not already there.
						if (cacheKeyModel.getVok().indexOf("money")>-1) {
							vol.iscp = 1;
							String fullPath = (String)ApplicationInfo.doc.getFullPath();
							final BookUrl bookUrl = new BookUrl(fullPath);
						    bookUrl.lastReadBmc = ApplicationInfo.doc.getBookmark();
							bookUrl.initTime();
							BookUrl oldUrl = ApplicationInfo.cloudHistory.find(bookUrl);
							if (oldUrl == null) {
								new Thread(){
									public void run() {
										SyncUtil.addCloudBook(bookUrl, res, mContext, false);
									};
								}.start(); // 同步
							}
						}
						if (!StringUtil.isEmpty(res.id)) {
							NBSBookVolumeSet volums = new NBSBookVolumeSet();
							vol.iscp = 1;
							volums.add(vol);
							// Stores just this chapter with iscp set, keyed by the resource id.
							StorageService.instance().insertBoughtChapters(res.id, userId, volums, true);
						}
					}
					if (result instanceof NBSChapterBatchPayInfo) {
					} else if(result instanceof ReadingStopReason){
					} else {
						selFile = curFile;
						chapterListener.onFinish();
					}
				} catch (Exception e) {
				}
			}
		};
		// 是否可以离线阅读
		if (isDownload) {
			boolean offChapter = true;
			OnlineResourceItem curChapter = null;
			if (res.cprs == 1) {
				curChapter = KOCFileUtil.readChapter(mContext,userId,res.name,res.id,vol.index);
				if(curChapter!=null){
					offChapter = BookCacheUtil.isOffChapter(mContext, curChapter);
				}else{
					offChapter = true;
				}
			}
			if (offChapter) {
				inCallback.onFinished(null);
			} else {
				// With no network the user is prompted and no chapter is selected.
				if (!AndroidHardware.networkIsAvailable(mContext)) {
					ApplicationInfo.youNeedToOpenNet(mContext);
				}else{  //在线阅读
					final SubscribeChapterInfo info = new SubscribeChapterInfo(
						vol.index, res.id, res.name, strVid, vol.name);
					info.setMaxCount(res.getItemCount());
					info.setShowCacheTitle(curChapter.flag);
					final ChapterKeyCharge charge = new ChapterKeyCharge(mContext);
					charge.setSubscribeInfo(info);
					charge.downloadCacheKey(inCallback, false);
				}
			}
		}else{
			if (!AndroidHardware.networkIsAvailable(mContext)) {
				ApplicationInfo.youNeedToOpenNet(mContext);
			}else{  //在线阅读
				final SubscribeChapterInfo info = new SubscribeChapterInfo(
						vol.index, res.id, res.name, strVid, vol.name);
				info.setMaxCount(res.getItemCount());
				final ChapterKeyCharge charge = new ChapterKeyCharge(mContext);
				charge.setSubscribeInfo(info);
				charge.downloadCacheKey(inCallback, false);
			}
		}
	}

	/**
	 * Returns -1 with the chosen file under OUTPUT_PARAM_CHOOSE, or 0 when none was chosen; these
	 * match Activity.RESULT_OK and RESULT_CANCELED.
	 */
	public int setResult(final Bundle backBundle) {
		int resultCode = 0;
		if (selFile != null){
			backBundle.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
			resultCode = -1;
		}
		return resultCode;
	}
	@Override
	public void onChapterSelect(int index) {
		startTemp=index*PAGE_COUNT+1;
		firstStartIndex=startTemp;
		refeshChapterFromDB(false);
	}

}
