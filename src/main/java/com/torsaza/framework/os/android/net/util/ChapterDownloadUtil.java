/*
 * Downloads a set of book chapters into one chapter file per user and book. start() registers the
 * book in a static list of running downloads, calls downInital to copy chapters already stored
 * into a temp file, then hands each chapter not yet done to a fixed thread pool. Each DownThread
 * fetches its chapter with retries and appends it to the temp file while holding the serializer's
 * lock. A counter guarded by mnLock counts every finished chapter, and the worker whose increment
 * reaches the total calls downFinish. downFinish writes a header with the saved indices to the
 * final file, appends the temp file, deletes it and posts a shelf refresh and the completion
 * callback to the handler.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResource;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.BatchDownProgressDlg;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterDownloadUtil {
	/**
	 * Chooses how each finished chapter is reported: batch dialog messages through onDialogStep,
	 * or task-list progress through updateProgress.
	 */
	private boolean isFlowTips = true;// 是否需要弹出下载进度对话框，默认弹出
	private int tipsId = R.string.search_page_add_download_task;//没有进度对话框时显示的提示信息id
	private int mMaxProgress;
	protected String userName = ApplicationInfo.nbsApi.getUserName();
	protected String bookId;
	protected String bookName;
	protected List<OnlineResourceItem> items;
	/**
	 * Temp-file stream opened by downInital; every saveItem writes here, and downFinish flushes,
	 * closes and nulls it.
	 */
	protected OutputStream os;
	// controller
	private boolean runing = true;
	/**
	 * Serializer for the chapter format, also the lock that keeps worker writes to os from
	 * interleaving; null after downInital means the temp file could not be opened.
	 */
	protected KOCResourceSerializer KOCHelp;
	protected INBSApiCallback completeDownCallback;
	private Handler handler;
	private Integer mn = new Integer(0);
	/** Guards mn; mn++ re-boxes mn, so locking on mn itself would guard nothing. */
	private final Object mnLock = new Object();
	/**
	 * Indices of chapters in the temp file, both copied from the stored file and newly downloaded;
	 * downFinish turns them into the header's index list.
	 */
	private List<Integer> downSuc = new ArrayList<Integer>();
	private KOCResource kocResource;
	//注册或未订购下载
	private boolean withoutCopyRight;
	//标志从阅读界面直接开始下载
	private boolean fromReadDownload;
	
	/**
	 * Upper bound on fetch attempts per chapter; a worker stops early once content is set.
	 */
	protected final static int MAX_RETRY_TIMES = 5;
	
	private int mProgress = 0;//逐步下载的进度
	/**
	 * Static, so it is shared by every instance; holds one entry per book id being downloaded plus
	 * any "apk" entries.
	 */
	private static ArrayList<DownStepInfo> downSteps;
	private Context mContext;
	
	public ChapterDownloadUtil() {
		
	}
	
	public ChapterDownloadUtil(Context context) {
		mContext = context;
		// The Handler binds to the constructing thread's looper; downFinish posts the shelf
		// refresh and callback there, so the no-argument constructor leaves handler null.
		handler = new Handler();
		
		BatchDownProgressDlg dlg = new BatchDownProgressDlg(mContext);
	}
	

	/**
	 * Must run before start(); the book name passes through checkBookName before it is used to
	 * build file paths.
	 */
	public void setInital(String userN, String bId, String bN, List<OnlineResourceItem> opi) {
		userName = userN;
		bookName = OnlineResourceFactory.checkBookName(bN);
		bookId = bId;
		items = opi;
	}

	/**
	 * Skips everything when there are no items; otherwise items must already be set through
	 * setInital.
	 */
	public void start() {
		if (items == null || items.size() == 0) {
			return;
		}
		
		// The total counts every item, including those skipped below, because completion fires
		// only when the counter reaches this value.
		mMaxProgress = items.size();
		
		//添加到正在下载的列表中
		addToDownBooks(mMaxProgress);
		
		if(!StringUtil.isEmpty(bookId)){
			// The last item's index picks which page of the volume list downloadChapters requests.
			int maxVol = items.get(items.size()-1).index;
			
			if (!withoutCopyRight) { 
				downloadChapters(maxVol, 200);
			} 
		}
		if(isFlowTips){//显示下载对话框
			initDialogProgress();
		}else{//没有进度提示对话框，提示正在处理信息
			if(tipsId >0&&!fromReadDownload)
				Toast.makeText(mContext, tipsId, Toast.LENGTH_LONG).show();
		}
		if (withoutCopyRight&&!fromReadDownload) {
			ActivityStack.getInstance()
					.popAllActivityUntilCls(Home2Activity.class); // 首页
			AppManager.getInstance().isFromSearchWapActivity = true; // 第四屏
		}

		// Must run before the loop: it fills downSuc, which the skip check reads, and opens os,
		// whose failure leaves KOCHelp null.
		downInital();
		
		if (KOCHelp != null) {
			ExecutorService fixedThreadPool = Executors
					.newFixedThreadPool(getAvailableProcessors());

			OnlineResourceItem item;
			for (int i = 0; i < mMaxProgress; i++) {
				try {
					item = items.get(i);
				} catch (Exception e) {
					continue;
				}
				
				// 已缓存、正在下载或已下载的章节只推进进度
				if (item == null || item.isCached() || item.getDownLoadState() == 1 || downSuc.contains(item.index)) {
					if(isFlowTips)
						onDialogStep();
					else
						updateProgress(bookId);
					// Count and check under one lock, so the finish step runs exactly once.
					synchronized (mnLock) {
						mn++;
						if (mn == mMaxProgress) {
							downFinish(true);
						}
					}
					continue;
				}

				// Marking state 1 before queueing lets the skip check treat the chapter as in
				// progress.
				item.setDownLoadState(1);
				DownThread thread = new DownThread(item, mMaxProgress);
				fixedThreadPool.execute(thread);
			}
			// Workers keep their own item references, so clearing the list after queueing does not
			// affect them.
			items.clear();
			// shutdown lets queued tasks run to the end but accepts no new ones.
			fixedThreadPool.shutdown();
		} else {
			// The temp file could not be opened: nothing is downloaded, the stored chapters stay,
			// and the book is no longer listed as downloading.
			removeFromBooks();
		}
	}
	
	/**
	 * Falls back to 1 because a fixed thread pool needs a positive size.
	 */
	protected int getAvailableProcessors(){
		/* Returns the number of processors available to the virtual machine. */
		int processors = Runtime.getRuntime().availableProcessors();
		if(processors<1)
			processors = 1;
		
		return processors;
		
	}

	/**
	 * Executed by the pool as a Runnable, so its thread is never started on its own.
	 */
	public class DownThread extends Thread {
		OnlineResourceItem mItem;
		private int mMaxCount;
		
		public DownThread(OnlineResourceItem item, int maxCount) {
			mItem = item;
			mMaxCount = maxCount;
		}
		
		public void run() {
			// Once runing is false the remaining attempts do nothing; queryResourceItemContent
			// sets content only on success.
			for (int i = 0; i < MAX_RETRY_TIMES; i++) {
				if (runing && mItem.content == null) {
					queryResourceItemContent(mItem, bookId);
					if (mItem.content != null)
						break;
				}
			}

			boolean last = false;
			synchronized (KOCHelp) {
				if (runing && mItem != null) {
					if (mItem.content != null) {
						if(isFlowTips)
							onDialogStep();
						else
							updateProgress(bookId);
						saveItem(mItem);
						addSuccess(mItem);
					} else {
						// State 6 marks a chapter whose attempts all failed; the counter still
						// advances, so the finish step runs even with failures.
						mItem.setDownLoadState(6);
					}
					synchronized (mnLock) { // mn表示的是已经完成下载的数据
						mn++;
						last = mn == mMaxCount;
					}
				}
			}

			// Only the worker whose increment makes mn equal the total triggers the finish step.
			// It is decided by this worker's own increment, not by a later re-read of mn.
			if (last) {
				downFinish(true);
			}
		}
	}
	
	public void setCompleteListener(INBSApiCallback callback) {
		completeDownCallback = callback;
	}
	
	public void setFlowTip(boolean flowTip) {
		this.isFlowTips = flowTip;
	}
	
	public void setTipsId(int id){
		tipsId = id;
	}
	
	public void setCopyRight(boolean withoutRight){
		this.withoutCopyRight = withoutRight;
	}

	public void setFromReadDownload(boolean rd){
		this.fromReadDownload = rd;
	}
	
	/**
	 * Requests the page of the volume list that contains maxVol and stores the result as bought
	 * chapters on a background thread. For maxVol 450 and count 200: cstart 449, pstart 2, gstart
	 * 400, poffset 2, so page "3" is requested, as pages are 1-based.
	 */
	private void downloadChapters(int maxVol, final int count) {
		if (!fromReadDownload) {
			NBSApiCallback httpcb = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					if (result != null && result instanceof NBSBookVolumeSet) {
						final NBSBookVolumeSet volList = (NBSBookVolumeSet) result;
						new Thread() {
							@Override
							public void run() {
								StorageService.instance()
										.insertBoughtChapters(bookId, userName,
												volList, true);
							}

						}.start();
					}
				}

				@Override
				public void onFailed(NBSError msg) {
				}
			};
			WaitDialog wv = new WaitDialog(mContext, true);

			// 增加按页加载。
			// 下标从0开始
			int cstart = (maxVol - 1); // 从0开始的章节数
			int pstart = cstart / count;// 从0开始的页码数1
			int gstart = pstart * count;// 从0开始的起始章节数目1
			int coffset = gstart; // 从0开始
			int poffset = coffset / count; // 从0开始的页码数2
			String pageindex = Integer.toString(poffset + 1);
			String pageCount = Integer.toString(count);
			ApplicationInfo.nbsApi.getBookVolumeList(mContext, bookId, null,
					pageindex, pageCount, null, null, "true", httpcb, wv);
		}
	}

	/**
	 * Exceptions are only printed; the caller learns of a failure only through KOCHelp being null.
	 */
	private void downInital() {
		downSuc.clear();
		int[] range = new int[2];
		getIndexRange(range);
		
		File temp;
		FileInputStream is = null;
		File file;

		try {
			String tempPath = KOCFileUtil.getKocTempPath(mContext, userName,
					bookName);
			temp = new File(tempPath);
			KOCHelp = new KOCResourceSerializer();
			String filepath = StorageService.getFullChapterKocFilePath(userName, bookName);
			file = new File(filepath);
			if (!file.exists()) {
				kocResource = null;
			} else {
				is = new FileInputStream(file);
				kocResource = KOCHelp.read(is);
				is.close();
			}

			// Opened with append false, so the temp file is truncated and rebuilt from the stored
			// chapters below.
			os = new FileOutputStream(temp, false);
			if (os != null) {
				if(kocResource != null && kocResource.head != null){
					List<OnlineResourceItem> list = kocResource.list;
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							OnlineResourceItem obj = list.get(i);
							if (obj != null) {
								// Stored chapters inside the requested range take flag and
								// dateTime from the matching requested item before being
								// rewritten.
								isRange(obj, range);
								saveItem(obj);
								addSuccess(obj);
							}
						}
					}
					// range[1] is the smallest requested index and range[0] the largest, so this
					// passes the span as (min, max).
					if(!kocResource.head.isContainSameChapter(range[1], range[0])){
						kocResource = null;
					}
					Log.i("yanlog", "--------------------下载初始化range："+range[0]+","+range[1]+"------------");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (os == null) {
			KOCHelp = null;
		}

	}
	
	/**
	 * Copies only from the first requested item whose index matches; items outside [range[1],
	 * range[0]] are left as read.
	 */
	private void isRange(OnlineResourceItem item, int[] range){
		if(range[1]<=item.index&&item.index<=range[0]){
			for(int i =0;i<items.size();i++){
				OnlineResourceItem tmp = items.get(i);
				if(tmp!=null&&tmp.index == item.index){
					item.flag = tmp.flag;
					item.dateTime = tmp.dateTime;
					break;
				}
			}
		}
	}

	/**
	 * Returns false without writing when the temp file could not be opened.
	 */
	protected boolean saveItem(OnlineResourceItem item) {
		if(KOCHelp!= null){
			return KOCHelp.writeItem(os, item);
		}
		return false;
	}
	private void addSuccess(OnlineResourceItem item) {
		synchronized (downSuc) {
			downSuc.add(item.index);
		}
	}

	/**
	 * Every caller in this class passes true, so the body always runs.
	 */
	private void downFinish(boolean suc) {
		if ((items != null && items.size() == 0) || suc) {
			removeFromBooks();

			// Clearing runing makes workers still queued skip fetching and saving their chapters.
			runing = false;
			kocResource = null;
			FileOutputStream stream = null;
			FileInputStream is = null;
			try {
				try {
					if (os != null) {
						os.flush();
						os.close();
						os = null;
					}
					
					// The final file is overwritten: header first, then the chapter bytes from the
					// temp file.
					String file = StorageService.getFullChapterKocFilePath(userName, bookName);
					File dest = new File(file);
					stream = new FileOutputStream(dest, false);
					
					// Builds a comma-separated index list, e.g. downSuc [0, 1, 4] gives "0,1,4";
					// an empty list gives "".
					StringBuffer sb = new StringBuffer();
					int downSize = downSuc.size();
					for (int i = 0; i < downSize; i++) {
						if (i < downSize - 1) {
							sb.append(downSuc.get(i)).append(',');
						} else {
							sb.append(downSuc.get(i));
						}
					}
					downSuc.clear();
					KOCHelp.writeHeader(stream, userName, bookId, sb.toString());

					// 头部之后追加临时文件中的章节内容
					String path = KOCFileUtil.getKocTempPath(mContext, userName, bookName);
					is = new FileInputStream(path);
					int len = 0;
					byte[] buffer = new byte[4096];
					while ((len = is.read(buffer)) > -1) {
						stream.write(buffer, 0, len);
					}
					is.close();

					// The temp file is deleted only after the copy; any exception before this line
					// leaves it on disk.
					FileSystem.deleteFile(path);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (stream != null) {
						stream.flush();
						stream.close();
						Log.i("yanlog", "-----文件流关闭成功---------");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			
			// Refresh and callback run on the handler's thread, not on the worker that finished
			// last.
			handler.post(new Runnable(){

				@Override
				public void run() {
					downFinishRefreshShelf();

					if (completeDownCallback != null
							) {
						completeDownCallback.onFinished(null);
					}
				}
			});
		}
	}
	
	/**
	 * Sends what 0 with 1-based chapter numbers of the first and last items, e.g. indices 9 and 19
	 * give 10 and 20.
	 */
	private void initDialogProgress(){
		mProgress=0;
		int size = items.size();
		int startChapterNum = items.get(0).index + 1;
		int endChapterNum = items.get(size-1).index+1;
		if(ApplicationInfo.batchChapterHandler!= null){
			Message msg = ApplicationInfo.batchChapterHandler.obtainMessage();
			msg.what =0;
			msg.arg1 = startChapterNum;
			msg.arg2 = endChapterNum;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Progress is clamped to mMaxProgress, then sent as what 1 with the count in obj.
	 */
	private boolean onDialogStep() {
		++mProgress;
		if (mProgress >= mMaxProgress) {
			mProgress = mMaxProgress;
		}
		if(ApplicationInfo.batchChapterHandler != null){
			Message msg = ApplicationInfo.batchChapterHandler.obtainMessage();
			msg.what =1;
			msg.obj = mProgress;
			msg.sendToTarget();
		}
		return true;
	}

	/**
	 * @param
	 * 		bookId:逐步下载的bookId
	 * 更新任务栏的进度
	 */
	public void updateProgress(String bookId) {
		if (downSteps == null) { 
			return;
		}

		// Starts past the end, so an unknown bookId does not overwrite slot 0.
		int found = downSteps.size();
		DownStepInfo newVersion = new DownStepInfo();
		for (int i = 0; i < downSteps.size(); i++) {
			newVersion = downSteps.get(i);
			// Only the first entry with this book id is advanced by one.
			if(newVersion.bookID.equals(bookId)){
				newVersion.progress = newVersion.progress + 1;
				found = i;
				break;
			}
		}
		if (found < this.downSteps.size()) {
			downSteps.set(found, newVersion);
            //刷新任务列表
			if(ApplicationInfo.mprogressHandler != null){
                Message msg = ApplicationInfo.mprogressHandler.obtainMessage();
                msg.obj = newVersion;
                msg.sendToTarget();
            }
		}
	}
	
	//完成后要更新书架页面
	private void downFinishRefreshShelf(){
		// 更新书架(右下角的数字)
		BookNetMark mark =  StorageService.instance().getBookNetMark(userName, Long.parseLong(bookId));
		if(mark != null){
			KOCHeader kocHeader = KOCFileUtil.readKocHeader(ApplicationInfo.nbsApi.getUserName(), bookName,
										String.valueOf(mark.book_identity));
			
			int max = 0;
			if(kocHeader != null){
				max = kocHeader.maxIndex(String.valueOf(mark.book_identity))+1 ;
				int temp = (int) (mark.vct==null||Integer.parseInt(mark.vct)<=0?mark.moid:Integer.parseInt(mark.vct));
				if(max > temp){//下载当前最大章节数大于后台返回的总章节数
					max = temp;
				}
			}
			// A zero count is never stored; without the withoutCopyRight flag only the shelf is
			// refreshed.
			if(withoutCopyRight&&max!=0){//章节数不能为零
				StorageService.instance().insertDownCounts(bookId, userName, max);
				//刷新书架,下载完成之后
				if(ApplicationInfo.nbookShelfPage != null){
					ApplicationInfo.nbookShelfPage.refresh();
				}
			}else if(ApplicationInfo.nbookShelfPage != null){
				ApplicationInfo.nbookShelfPage.refresh();
	        }
		}
	}
	/**
	 * output[0] gets the largest index, starting from 0, and output[1] the smallest, starting from
	 * 999999. Indices 5, 2, 9 give [9, 2]; an empty list leaves [0, 999999].
	 */
	private void getIndexRange(int[] output) {
		if (output == null || output.length != 2) {
			return;
		}
		int size = items.size();
		output[0] = 0;
		output[1] = 999999;
		for (int i = 0; i < size; i++) {
			OnlineResourceItem item = items.get(i);
			int index = item.index;
			output[0] = output[0] < index ? index : output[0];
			output[1] = output[1] > index ? index : output[1];
		}
	}

	/**
	 * 此处为同步执行
	 * 
	 * @param item
	 * @param bookId
	 */
	protected void queryResourceItemContent(final OnlineResourceItem item,
											final String bookId) {
		// Runs synchronously with two requests: the "book" call returns a dt array whose first
		// element carries a url, and that url is then fetched. Success sets content and state 2, a
		// failed fetch or missing dt sets 4, an exception 3, and an Error 4.
		try {
			String uri=null;
			HashMap<String, String> httpHeader = new HashMap<String, String>();
			httpHeader.put("User-Agent", "com.torsaza.framework");
			httpHeader.put("Cache-Control", "max-age=60");
			if (AndroidHardware.networkIsWifi(ApplicationInfo.appContext))
				httpHeader.put("Connection", "Close");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("vw", "nml");
			params.put("vsn", ApplicationInfo.version);
			if (ApplicationInfo.nbsApi.getToken() != null)
				params.put("tk", ApplicationInfo.nbsApi.getToken());
			// The operation name depends on the withoutCopyRight flag.
			if (withoutCopyRight)
				params.put("op", "downloadcprsVolume");
			else
				params.put("op", "downloadcacheCdn");
			//得到章节下载链接
			params.put("vid", item.id);
			params.put("ak", "tkr_android");
			// The server expects a 1-based chapter number, so index 0 is sent as "1".
			params.put("oid", Integer.toString((int) (item.index + 1)));
			params.put("bid", bookId);

			NBSApiExecuter exe = new NBSApiExecuter(
					ApplicationInfo.appContext, true);

			NBSApiExecuter.Result result = exe.executeSync("book", params,
					httpHeader);
			JSONObject obj = new JSONObject((String) result.result);
			JSONArray arr = null;
			JSONObject subObj = null;
			if (obj.has("dt")) {
				uri = null;
				arr = obj.getJSONArray("dt");
				if (arr.length() > 0) {
					Object dtObject = null;
					dtObject = arr.get(0);
					subObj = (JSONObject) dtObject;
					if (subObj.has("url")) {
						uri = subObj.getString("url");
					}
				}
				NBSApiExecuter.Result result1 = exe.getSynResultNew(uri, null,
						null);

				if (result1.isOK()) {
					item.content = result1.result;
					item.setDownLoadState(2);
				} else {
					item.setDownLoadState(4);// 网络错误
				}
			} else {
				item.setDownLoadState(4);// 网络错误
			}
		} catch (Exception e) {
			item.setDownLoadState(3);
		} catch (Error err){
			item.setDownLoadState(4);
		}
	}
	/**
	 * Adds an entry only when the book is not already listed, so a second start for the same book
	 * keeps the existing entry and its progress.
	 */
	public void addToDownBooks(int totalProgress){//将下载的任务添加到任务列表中
		if(downSteps==null){
			downSteps = new ArrayList<DownStepInfo>();
		}
		if(!bookIsDownloading(bookId)){
			DownStepInfo info = new DownStepInfo();
			info.bookID = bookId;
			info.maxProgress = totalProgress;
			downSteps.add(info);
		}
	}
	
	/**
	 * Unlike book entries, "apk" entries are added without a duplicate check.
	 */
	public static void addAdvertDownLoad(int totalProgress){
		if(downSteps==null){
			downSteps = new ArrayList<DownStepInfo>();
		}
		DownStepInfo info = new DownStepInfo();
		info.bookID = "apk";
		info.maxProgress = totalProgress;
		downSteps.add(info);
	}
	/**
	 * Removes only the first entry whose id matches this instance's bookId.
	 */
	public void removeFromBooks(){
		if(downSteps != null){
			int size = downSteps.size();
			int found = -1;
			for(int i =0;i<size;i++){
				DownStepInfo info = downSteps.get(i);
				if(info.bookID.equals(bookId)){
					found = i;
					break;
				}
			}
			if(found >-1)
				downSteps.remove(found);
		}
	}
	
	/**
	 * Removes only the first entry whose id equals the given string.
	 */
	public static void removeApkDownload(String apk){
		if(downSteps != null){
			int size = downSteps.size();
			int found = -1;
			for(int i =0;i<size;i++){
				DownStepInfo info = downSteps.get(i);
				if(info.bookID.equals(apk)){
					found = i;
					break;
				}
			}
			if(found >-1)
				downSteps.remove(found);
		}
	}
	
	/**
	 * Returns false when no download was ever registered.
	 */
	public static boolean bookIsDownloading(String bid){
		boolean result = false;
		if(downSteps!= null){
			for(DownStepInfo info:downSteps){
				if(info.bookID.equals(bid)){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the live entry, so callers see the progress that updateProgress changes later.
	 */
	public static DownStepInfo getDownLoadingInfo(String bid){
		DownStepInfo result = null;
		if(downSteps!= null){
			for(DownStepInfo info:downSteps){
				if(info.bookID.equals(bid)){
					result = info;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Counts every entry, "apk" entries included.
	 */
	public static int downBookNums(){
		int nums = 0;
		if(downSteps!= null){
			nums = downSteps.size();
		}
		
		return nums;
	}
	
	/**
	 * Returns the static list itself, or null before any entry was added.
	 */
	public static ArrayList<DownStepInfo> getDownStepInfos(){
		return downSteps;
	}
}
