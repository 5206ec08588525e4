/*
 * Tracks the chain of online book detail pages a user walks through, so that going back can
 * restore the previous book. initUrl parses a page URL into a book id. When moving forward, it
 * pushes the id, URL and scroll offset onto three parallel stacks and starts an asynchronous
 * detail fetch, whose callback pushes the fetched book info onto a fourth stack. popBookPage
 * unwinds one level and reinitialises from the newly exposed top without pushing or fetching. The
 * getCurrent methods fall back to the stack tops when the current fields are empty, and popAll
 * resets everything.
 */
package com.torsaza.framework.model.file.format.online;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.Map;
import java.util.Stack;

public class OnlineBookPageManager {
	
	//本书详细页返回来源
	public static final int TYPE_VIEW_FEEDBACK = 0; // 意见反馈
	public static final int TYPE_VIEW_OFFLINE = 1; // 缓存本书
	public static final int TYPE_VIEW_THIRD_PARTY = 3;//第三方书架
	
	//当前页,由外面点击进入的
	private String mBookId;
	
	public String mBookName;
	
	/**
	 * Last book info returned by getCurrentBookInfo; it is reused only while its id matches the
	 * current book id.
	 */
	private NBSBookInfo mCurrentInfo;
	
	//书ID数组
	private Stack<String> mBookIdStack = null;
	
	//书URL数组
	private Stack<String> mBookUrlStack = null;
	
	//书info数组
	private Stack<NBSBookInfo> mBookInfoStack = null;
	
	//纵向滚动条高度
	private Stack<Integer> mScrollYStack = null;
	
	private String mBookUrl;
	
	private int mScrollY = 0;
	
	//当前用户名
	private String mUserId;
	
	/**
	 * Shared instance created lazily by getInstance; the constructor stays public, so separate
	 * instances with their own stacks can still be made.
	 */
	public static OnlineBookPageManager mInstance;
	
	public static OnlineBookPageManager getInstance() {
		if (mInstance == null) {
			mInstance = new OnlineBookPageManager();
		}
		return mInstance;
	}
	
	public OnlineBookPageManager() {
		// The fields are still null when the constructor runs, so each of these always creates a
		// fresh empty stack.
		mBookIdStack = (mBookIdStack == null) ? new Stack<String>()
				: mBookIdStack;
		mBookUrlStack = (mBookUrlStack == null) ? new Stack<String>()
				: mBookUrlStack;
		mScrollYStack = (mScrollYStack == null) ? new Stack<Integer>()
				: mScrollYStack;
		mBookInfoStack = (mBookInfoStack == null) ? new Stack<NBSBookInfo>()
				: mBookInfoStack;
		// The user name is read once here, so hasBook checks ownership against the user who was
		// signed in when this instance was built.
		mUserId = ApplicationInfo.nbsApi.getUserName();
	}

	public void setCurrentBookId(String bookId) {
		this.mBookId = bookId;
	}
	
	/**
	 * Only URLs containing "BookDetail/Index" count as book detail pages; any other URL, including
	 * an empty one, switches to a fixed id and asks the callback for the feedback view. With
	 * isForward false the fields are only reset, so popBookPage can reuse this to restore a page
	 * without pushing it again or refetching details.
	 */
	public void initUrl(Context context, String bookUrl,  IOnlineViewerCallback callback,
			boolean needCache, boolean isForward, int scrollY) {
		mBookUrl = bookUrl;
		mScrollY = scrollY;
		if (!StringUtil.isEmpty(bookUrl) && bookUrl.contains("BookDetail/Index")) {
			Map<String, String> bookParams = AndroidUtil.getUrlParams(bookUrl);
			if (bookParams != null) {
				// When the parameter map exists but has no "id" key, this sets the id to null,
				// which triggers the path-based fallback below.
				mBookId = bookParams.get("id");
			}
			// 如果没有获取到，则从url截取
			if (mBookId == null) {
				// Takes the text between "BookDetail/Index/" and ".chtml", e.g.
				// ".../BookDetail/Index/123.chtml" gives "123"; if ".chtml" is absent the
				// substring call throws, the exception is swallowed and the id stays null.
				try {
					mBookId = bookUrl.substring(bookUrl.indexOf("BookDetail/Index/")
							+ "BookDetail/Index/".length(), bookUrl.indexOf(".chtml"));
				} catch (Exception e) {

				}
			}

			// 进入书籍详细页面
			if (isForward) {
				// Ownership is looked up synchronously before the fetch starts; the fetch itself
				// only fills the info stack later, from its callback.
				getBookDetails(context, hasBook(context), needCache);
			}
		} else {
			mBookId = "10086";
			int type = TYPE_VIEW_FEEDBACK;
			// type is fixed to feedback here, so the second argument is always false.
			if (callback != null) 
				callback.updateView(type, type == TYPE_VIEW_OFFLINE);
		}
		// The id, URL and scroll stacks grow together, one entry per forward navigation, while the
		// info stack grows only when a fetch succeeds, so it can hold fewer entries.
		if (isForward) {
			mBookIdStack.push(mBookId);
			mBookUrlStack.push(mBookUrl);
			mScrollYStack.push(mScrollY);
		}
	}
	
	/**
	 * 获取书籍详细信息
	 */
	public void getBookDetails(Context context, boolean hasTheBook, boolean needCache) {
		// Without a network the user is only prompted, and nothing is pushed onto the info stack.
		if (!AndroidHardware.networkIsAvailable(context)) {// 无网络
			ApplicationInfo.youNeedToOpenNet(context);
		} else {
			// 调用api获取 NBSBookInfo
			ApplicationInfo.nbsApi.getBookDetails(context, mBookId,
					new NBSApiCallback() {
						@SuppressLint("NewApi")
						@Override
						public void onFinished(Object object) {
							super.onFinished(object);							
							// Any failure while handling the result, such as a result of another
							// type failing the cast, is printed and dropped, leaving the stacks as
							// they were.
							try {
								NBSBookInfo nbsBookInfo = (NBSBookInfo) object;
								
								if(nbsBookInfo != null){
									// The name is stored even when the book has no volumes and is
									// therefore not pushed.
									mBookName = nbsBookInfo.name;
								}
								if (nbsBookInfo != null
										&& nbsBookInfo.vols != null
										&& nbsBookInfo.vols.size() > 0) {
									Log.d("BookInfoManager", "Save bookInfo:"+nbsBookInfo.name+" to BookInfoManager");

									NBSBookVolume volume = nbsBookInfo.vols
											.get(0);

									// Book info is kept only when the first volume is null or its
									// extension, compared without case, is none of epub, keb, kea,
									// cbz or epub2; books in those formats are neither cached nor
									// pushed.
									if (volume == null
											|| !("epub"
													.equalsIgnoreCase(volume.extName)
													|| "keb"
															.equalsIgnoreCase(volume.extName)
													|| "kea"
															.equalsIgnoreCase(volume.extName) || "cbz"
														.equalsIgnoreCase(volume.extName))
											&& !"epub2"
													.equalsIgnoreCase(volume.extName)) {
										// With needCache set, the info is also saved and preloaded
										// through BookInfoManager before it is pushed.
										if(needCache){
											BookInfoManager.getInstance()
											.saveBookInfo(nbsBookInfo);
											BookInfoManager.getInstance().preLoadData(
													context, nbsBookInfo);
										}
										mBookInfoStack.push(nbsBookInfo);										
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, null);
		}
	}
	
	/** 验证我的是否有该书籍 **/
	private boolean hasBook(Context context) {
		StorageService service = StorageService.startService(context);
		return service.hasTheBook(mBookId, mUserId);
	}
	
	/** 根据书Id从记录中查找 **/
	private NBSBookInfo findBookInfoFromStack(String bookId) {
		// Scans from the bottom of the stack, so if the same id was pushed twice the oldest entry
		// is returned; matching ignores case.
		if (!mBookInfoStack.isEmpty() && !StringUtil.isEmpty(bookId)) {
			for (NBSBookInfo bookInfo : mBookInfoStack) {
				if (bookInfo != null && bookInfo.id != null
						&& bookInfo.id.equalsIgnoreCase(bookId)) {
					return bookInfo;
				}
			}
		}
		return null;
	}
	
	
	/*web内部链接*/
	public boolean judgeMyApp(Context context, Intent intent) {
		// Returns true only when the intent carries a URI with a non-empty path.
		String url = null;
		Uri bookurl = intent.getData();
		if (!ValueUtil.isEmpty(bookurl)) {
			url = bookurl.getPath();
			if (url != null && !StringUtil.isEmpty(url)) {
				String result = url.trim();
				result = result.substring(result.indexOf("ebook/") + 6);
			}
		}
			return url == null || StringUtil.isEmpty(url) ? false : true;
	}

	/**
	 * 获取书ID列表
	 */
	public Stack<String> getBookIdStack() {
		return mBookIdStack == null ? null : mBookIdStack;
	}
	
	/**
	 * 获取书URL列表
	 */
	public Stack<String> getBookUrlStack() {
		return mBookUrlStack == null ? null : mBookUrlStack;
	}
	
	/**
	 * 获取滚动条纵向距离
	 */
	public Stack<Integer> getScrollYStack() {
		return mScrollYStack == null ? null : mScrollYStack;
	}
	/** 获取当前打开书ID **/
	public String getCurrentBookId() {
		// A non-empty current id wins; otherwise the top of the id stack is copied into mBookId,
		// so later calls see it directly.
		if (!StringUtil.isEmpty(mBookId)) {
			return mBookId;
		} else {
			if (!getBookIdStack().isEmpty()) {
				mBookId = mBookIdStack.lastElement();
			}
			return mBookId;
		}
	}
	
	/** 获取当前打开书Url **/
	public String getCurrentBookUrl() {
		if (!StringUtil.isEmpty(mBookUrl)) {
			return mBookUrl;
		} else {
			if (!getBookIdStack().isEmpty()) {
				mBookUrl = mBookUrlStack.lastElement();
			}
			return mBookUrl;
		}
	}
	
	/** 获取当前打开书BookInfo **/
	public NBSBookInfo getCurrentBookInfo() {
		String bookId = getCurrentBookId();
		// The cached info is reused only when its id matches the current id, ignoring case;
		// otherwise it is replaced by a stack lookup, which may be null.
		if (!ValueUtil.isEmpty(mCurrentInfo) && mCurrentInfo.id != null
				&& mCurrentInfo.id.equalsIgnoreCase(bookId)) {
			return mCurrentInfo;
		} else {
			mCurrentInfo = findBookInfoFromStack(bookId);
			return mCurrentInfo;
		}
	}
	
	/** 获取当前打开书纵向滚动高度 **/
	public int getCurrentScrollY() {
		// -1 marks an unset offset, in which case the top of the scroll stack is taken.
		if (mScrollY != -1) {
			return mScrollY;
		} else {
			if (!getBookIdStack().isEmpty()) {
				mScrollY = mScrollYStack.lastElement();
			}
			return mScrollY;
		}
	}

	/**
	 * 删除书页面
	 */
	public void popBookPage(Context context, IOnlineViewerCallback callback) {
		// The id is read before popping, so it names the page being left.
		String poppedId = getCurrentBookId();
		popBookId();
		popBookUrl();
		// The info stack can be shorter than the id stack, so its top is popped only when it
		// belongs to the page being left.
		if (!mBookInfoStack.isEmpty() && mBookInfoStack.peek() != null && poppedId != null
				&& poppedId.equalsIgnoreCase(mBookInfoStack.peek().id)) {
			popBookInfo();
		}
		// popBookId and popBookUrl have already moved mBookId and mBookUrl to the new tops;
		// initUrl then reparses that URL without pushing or fetching.
		initUrl(context, mBookUrl, callback, false, false, getCurrentScrollY());
	}

	/**
	 * 删除书Id
	 */
	private void popBookId() {
		// After a pop the field follows the new top; when nothing is left it keeps its previous
		// value, and the same holds for the URL, info and scroll pops.
		if (!mBookIdStack.isEmpty()) {
			mBookIdStack.pop();
			if (!mBookIdStack.isEmpty()) {
				mBookId = mBookIdStack.lastElement();
			}
		}

	}

	/**
	 * 删除书Url
	 */
	private void popBookUrl() {
		if (!mBookUrlStack.isEmpty()) {
			mBookUrlStack.pop();
			if (!mBookUrlStack.isEmpty()) {
				mBookUrl = mBookUrlStack.lastElement();
			}
		}

	}
	
	/**
	 * 删除书Info
	 */
	private void popBookInfo() {
		if (!mBookInfoStack.isEmpty()) {
			mBookInfoStack.pop();
			if (!mBookInfoStack.isEmpty()) {
				mCurrentInfo = mBookInfoStack.lastElement();
			}
		}

	}
	
	/**
	 * 删除滚动条高度
	 */
	public void popScrollY() {
		if (!mScrollYStack.isEmpty()) {
			mScrollYStack.pop();
			if (!mScrollYStack.isEmpty()) {
				mScrollY= mScrollYStack.lastElement();
			}
		}

	}
	
	/**
	 * 全部删除
	 */
	public void popAll() {
		popAllBookId();
		popAllBookUrl();
		popAllScrollY();
		popAllBookInfo();
		// Clearing these fields makes the next getCurrentBookId and getCurrentBookInfo calls fall
		// through to the now-empty stacks and return null.
		mCurrentInfo = null;
		mBookId = null;
		mBookUrl = null;
	}
	
	/**
	 * 清空bookId栈
	 */
	private void popAllBookId() {
		while (!mBookIdStack.isEmpty()) {
			mBookIdStack.pop();
		}
	}

	/**
	 * 清空Url栈
	 */
	private void popAllBookUrl() {
		while (!mBookUrlStack.isEmpty()) {
			mBookUrlStack.pop();
		}
	}
	
	
	/**
	 * 清空BookInfo 栈
	 */
	private void popAllBookInfo() {
		while (!mBookInfoStack.isEmpty()) {
			mBookInfoStack.pop();
		}
	}
	
	/**
	 * 清空滚动条高度
	 */
	private void popAllScrollY() {
		while (!mScrollYStack.isEmpty()) {
			mScrollYStack.pop();
		}
	}
}
