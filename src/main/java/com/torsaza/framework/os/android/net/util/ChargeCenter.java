/*
 * Bridges actions from book store web pages, given as JSON strings or parsed book info, to native
 * reading, download, shelf, payment and account screens. JSON becomes an NBSBookInfo through
 * parseBookInfo and is then routed. OnlineRead and openRead2 prepare BookInfoManager and launch
 * the reader on a .kot cache path. WholeRead and downBook run the chapter charge flow before a
 * whole-book download, and BookshelfOpen reopens a book from its cloud-shelf BookNetMark. Books
 * with cprs 3 pass through the third-party reader manager, whose reader flag in
 * ThridPartyStaticManger fixBookInfoVolumCount reads later. Toasts and dialogs from callbacks are
 * posted through a Handler on the context's main looper.
 */
package com.torsaza.framework.os.android.net.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Spanned;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.BookStoreDownCharge;
import com.torsaza.framework.os.android.net.charge.ChapterCategoryCharge;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.charge.CheckPromotionCharge;
import com.torsaza.framework.os.android.net.charge.OffOnlineDownloadCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.CallBackWapJSCatch;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.recharge.PaySDk;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyChareCenterManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserInfoEditActivity;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.WholeNetSearchDiaolog;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.CacheManager;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeCenter {
	/**
	 * Request code perfectComment passes to startActivityForResult when it opens the market page,
	 * so the host activity can tell that result apart.
	 */
	public static final int PERFECT_COMMENT = 8601;
	/**
	 * Set by perfectComment and also written to the "user_data" preferences. Being static, it is
	 * shared by every instance.
	 */
	public static String perfect_comment_id;
	private Context mContext;
	/**
	 * Shared subscribe helper for single-chapter reads and whole-book downloads. Each use
	 * overwrites the subscribe info and book info left by the previous call.
	 */
	private ChapterCategoryCharge charge;
	private CheckPromotionCharge promotion;
	private BookStoreDownCharge bacthDown;
	/**
	 * Bound to the main looper in the constructor, so runnables posted from network callbacks run
	 * on the UI thread.
	 */
	private Handler handler;
	/**
	 * Set through setWapListener. Most callers skip their page action while it is null.
	 */
	private WapListener wapListener;
	private ThridPartyChareCenterManger _chareCenterManger;
	/**
	 * Static flags shared across instances. openRead2 and oneChapterRead raise them when a book
	 * has no cloud-shelf entry yet; nothing here resets them.
	 */
	public static boolean isFirstReadOnlineBook = false;
	public static int firstReadOnlineBookCount = 0;
    /**
     * Chapter count from the last third-party volume set read by fixBookInfoVolumCount. openRead2
     * hands it to BookInfoManager for cprs 3 books, so it stays 0 unless fixBookInfoVolumCount has
     * already run on this instance.
     */
    private  int _chapternum;

    /**
     * Every helper shares the caller's context. Activity launches elsewhere cast mContext to
     * Activity, so it is expected to be one.
     */
    public ChargeCenter(Context context) {
		this.mContext = context;
		handler = new Handler(context.getMainLooper());
		charge = new ChapterCategoryCharge(mContext);
		promotion = new CheckPromotionCharge(mContext);
		bacthDown = new BookStoreDownCharge(mContext);
		_chareCenterManger = ThridPartyChareCenterManger.getInstance();
	}

	/**
	 * parseBookInfo returns null for empty or malformed JSON, and the overload below reads
	 * bookInfo.id straight away, so the JSON must hold a "dt" array with at least one book.
	 */
	public final void OnlineRead(String json) {
		NBSBookInfo bookInfo = parseBookInfo(json);
		OnlineRead(bookInfo);
	}

	/**
	 * Long.parseLong throws NumberFormatException when the book id is not numeric. cprs 3 books go
	 * to third-party reader selection along with their shelf mark. All other books first reset the
	 * reader flag to 0.
	 */
	public final void OnlineRead(NBSBookInfo bookInfo) {
		String userId = ApplicationInfo.nbsApi.getUserName();
		BookNetMark mark = StorageService.instance().getBookNetMark(userId, Long.parseLong(bookInfo.id));
		if (bookInfo.cprs == 3) {
			selectReaderIn(bookInfo, mark);
		} else {
			ThridPartyStaticManger.setReaderFlag(0);
			openRead2(bookInfo);
		}
	}

	@SuppressLint("NewApi")
	public void selectReaderIn(final NBSBookInfo bookInfo, final BookNetMark mark) {
		// Created before the branch but used only by the server path, where it is passed to the
		// manager and hidden by the callback.
		final WaitDialog dialog = new WaitDialog(mContext, true);
		// A mark with a nonzero readeraccess already records which reader was chosen. The flag is
		// restored and the book opens without asking the server.
		if (mark != null && mark.readeraccess != 0) {
			ThridPartyStaticManger.setReaderFlag(mark.readeraccess);
			openRead2(fixBookInfoVolumCount(bookInfo));
		} else {
			NBSApiCallback executeCallBack = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					// A null result counts as a failed server request: the dialog is hidden and a
					// toast is shown instead of opening.
					if(result == null){
						dialog.hide();
						Toast.makeText(mContext, "请求服务器失败", Toast.LENGTH_SHORT).show();
					}else{
						thirdOpenReader(bookInfo,dialog);
					}
				}
				
			};
			_chareCenterManger.selectThirdPartyReader(bookInfo, dialog,mContext, executeCallBack);
			
		}
	}
	/**
	 * Replaces the volume list with the third-party set before opening, then hides the dialog if
	 * it is still shown.
	 */
	private void thirdOpenReader(NBSBookInfo bookInfo,WaitDialog dialog){
		openRead2(fixBookInfoVolumCount(bookInfo));
		if (dialog != null && dialog.isShowing()) {
			dialog.hide();
		}
	}
	/**
	 * Shelf variant of reader selection. The manager reports its outcome to the callback, and only
	 * a BookNetMark result opens the reader through BookshelfOpenReader. The dialog is hidden
	 * whatever the result.
	 */
	@SuppressLint("NewApi")
	public void selectReaderShelfIn(Context context, final NBSBookInfo bookInfo, final BookNetMark mark, final long bid, final INBSApiCallback shelfCallback, final boolean reload,final WaitDialog dialog) {
		NBSApiCallback executeCallBack = new NBSApiCallback() {

			@Override
			public void onFinished(Object result) {
				if (result != null && result instanceof BookNetMark) {
					BookNetMark marks = (BookNetMark) result;
					BookshelfOpenReader(marks, bid, shelfCallback, reload);
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.hide();
				}
			}
			
		};
			_chareCenterManger.selectThirdPartyReaderShelf(dialog, context,bookInfo, mark, executeCallBack);
		}

	/**
	 * Two outcomes are possible. If the book already has a shelf mark and the first volume's index
	 * is 0, BookshelfOpen takes over so reading resumes at the mark. parseBookInfo turns "oid":1
	 * into index 0, so asking for chapter 1 of a shelved book resumes where the user left off.
	 * Otherwise the book info is prepared in BookInfoManager and the reader opens at the requested
	 * chapter.
	 */
	public void openRead2(NBSBookInfo bookInfo) {
		String userId = ApplicationInfo.nbsApi.getUserName();
		// vols must be non-empty; get(0) throws on an empty set.
		NBSBookVolume volume = bookInfo.vols.get(0);
		BookNetMark mark = StorageService.instance().getBookNetMark(userId, Long.parseLong(bookInfo.id));
		if (mark != null && volume.index == 0) {
			BookshelfOpen(mContext, Long.parseLong(bookInfo.id), null, false);
		}else {
			if (!BookInfoManager.getInstance().existInBookNetMark) {
				isFirstReadOnlineBook = true;
				firstReadOnlineBookCount++;
			}
			BookInfoManager bookInfoManage = BookInfoManager.getInstance();
			NBSBookInfo preloadBookInfo = bookInfoManage.getCurrentBookInfo();
			// The book is saved and preloaded again when no book is current or a different id is
			// current. It is also reloaded when fixBookInfoVolumCount has set hasCorrecVolumName,
			// so the corrected third-party volumes replace the preloaded ones.
			if (preloadBookInfo == null || !preloadBookInfo.id.equalsIgnoreCase(bookInfo.id) || bookInfo.hasCorrecVolumName) {
				BookInfoManager.getInstance().saveBookInfo(bookInfo);
				BookInfoManager.getInstance().preLoadData(mContext, bookInfo);
			}
			BookInfoManager.getInstance().setViewStatus(bookInfo, 1);
			if(bookInfo.cprs == 3){
				// _chapternum comes from fixBookInfoVolumCount on this instance. It is 0 if that
				// method has not run.
				BookInfoManager.getInstance().SetWoReadermaxChargeNum(_chapternum);
			}			openTorsaZaApp(userId, bookInfo, volume);
		}
	}

	/**
	 * A first volume of type "cmp" goes to the whole-book path, which parses the JSON again. Any
	 * other type registers a pay callback with BookInfoManager and preloads; the reader opens only
	 * when that callback finishes. onFailed only calls super, so a failed preload opens nothing.
	 */
	public final void VolumeRead(String json) {
		MLog.v(json);
		NBSBookInfo bookInfo = parseBookInfo(json);
		if (bookInfo == null || bookInfo.vols == null || bookInfo.vols.size() <= 0) {
			return;
		}
		NBSBookVolume volume = bookInfo.vols.get(0);
		if ("cmp".equalsIgnoreCase(volume.bookVolumeType)) {
			WholeRead(json);
		} else {
			NBSApiCallback callback = new NBSApiCallback() {

				@Override
				public void onFinished(Object result) {
					openRead2(bookInfo);
				}

				@Override
				public void onFailed(NBSError err) {

					super.onFailed(err);
				}

			};
			// The callback is registered before preLoadData starts, so it is in place by the time
			// preloading reports back.
			BookInfoManager.getInstance().saveBookInfo(bookInfo);
			BookInfoManager.getInstance().setPayCallBack(bookInfo, callback);
			BookInfoManager.getInstance().preLoadData(mContext, bookInfo);
		}
	}

	/**
	 * Reads one chapter. A cached chapter opens after an 800 ms delay; otherwise the charge flow
	 * runs and its callback caches the chapter before opening it. Nothing happens while nbsApi is
	 * null.
	 */
	public final void oneChapterRead(NBSBookInfo bookInfo) {
		if (bookInfo == null || bookInfo.vols == null || bookInfo.vols.size() <= 0) {
			showTips(R.string.json_error_txt);
			return;
		}
		final NBSBookVolume volume = bookInfo.vols.get(0);
		// 判断云书架是否存在，如果不在则创建
		if (ApplicationInfo.nbsApi != null) {
			final String userId = ApplicationInfo.nbsApi.getUserName();
			BookNetMark temp = StorageService.instance().getBookNetMark(userId, Long.parseLong(bookInfo.id));
			// No shelf mark means this is the user's first read of the book, so the static
			// first-read counters are raised before the mark is created.
			if (temp == null) {
				isFirstReadOnlineBook = true;
				firstReadOnlineBookCount++;
				MLog.v("云书架不存在该书");
				bookInfo.createBookMarkFromBookInfo(mContext, bookInfo, userId, null);
			}
			NBSApiCallback callback = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					// The cache path contains the user id, so an empty id ends the flow quietly.
					// Missing external storage shows a toast instead.
					if (AndroidHardware.getExternalStoragePath() != null) {
						if (StringUtil.isEmpty(userId)) {
							return;
						}
						OnlineResource onlineRes = OnlineResourceFactory.getOnlineResource(bookInfo);
						CacheManager.getInstance().setOnlineResouce(onlineRes);
						// The reader opens only when the cached item's download state is 2. Other
						// states and a null item leave it closed.
						CacheManager.getInstance().startCache(volume.index, new NBSApiCallback() {

							@Override
							public void onFailed(NBSError err) {
								super.onFailed(err);
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToastHelper.show(mContext, "加载失败，请重试");
									}
								});
							}

							@Override
							public void onFinished(Object result) {
								super.onFinished(result);
								OnlineResourceItem item = (OnlineResourceItem) result;
								if (item != null && item.getDownLoadState() == 2) {
									openTorsaZaApp(userId, bookInfo, volume);
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
									}
								});
							}
						});
					} else {
						showTips(R.string.no_sdcard_txt);
					}
				}
			};
			// If the volume id is not numeric, the exception is swallowed before vname is
			// assigned. vid stays 0 and vname stays null, so the subscribe info carries "0" and no
			// name.
			long vid = 0;
			String vname = null;
			try {
				vid = Long.parseLong(volume.id);
				vname = volume.name;
			} catch (Exception e) {
			}
			// Offline availability is checked per user, book name, book id and chapter index.
			if (KOCFileUtil.canOfflineRead(mContext, userId, bookInfo.name, bookInfo.id, volume.index)) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						openTorsaZaApp(userId, bookInfo, volume);
					}
				}, 800);
			} else {
				// Overwrites whatever subscribe info and book info the shared charge helper held
				// from an earlier call.
				SubscribeChapterInfo info = new SubscribeChapterInfo(volume.index, bookInfo.id, bookInfo.name, String.valueOf(vid), vname);
				info.setMaxCount(bookInfo.volumeCount);
				charge.setSubscribeInfo(info);
				charge.setBookInfo(bookInfo);
				charge.onClickChapterCategory(callback);
			}
		}
	}

	/**
	 * Builds <onlineCacheDir>/<userId>/<bookName>.kot and adds the chapter index with
	 * KJFileUrl.makePath. For example, user "u1", book "Tale" and index 4 give
	 * makePath(".../u1/Tale.kot", "4"). The reader is launched with the numeric book id and
	 * request code 102.
	 */
	private void openTorsaZaApp(String userId, NBSBookInfo bookInfo, NBSBookVolume volume) {
		String path = StorageService.getOnlineCacheDir() + "/" + userId + "/" + bookInfo.name + ".kot";
		path = KJFileUrl.makePath(path, Long.toString(volume.index));
		TorsaZaLauncher.launch((Activity) mContext, path, Long.parseLong(bookInfo.id), 102);
	}

	/**
	 * Only the epub, kea, keb and cbz extensions go on, compared case-insensitively. Any
	 * exception, such as a null parse or an empty volume set, is swallowed and nothing happens.
	 */
	public final void WholeRead(String json) {
		MLog.v(json);
		try {
			NBSBookInfo bookInfo = parseBookInfo(json);
			String extName = bookInfo.vols.get(0).extName;
			if ("epub".equalsIgnoreCase(extName) || "kea".equalsIgnoreCase(extName) || "keb".equalsIgnoreCase(extName) || "cbz".equalsIgnoreCase(extName)) {
				checkBookInfo(bookInfo, extName);
			}
		} catch (Exception e) {
		}
	}

	private void checkBookInfo(final NBSBookInfo bookInfo, final String extName) {
		final String savePath = StorageService.instance().getBookShelfDir();
		File saveDir = new File(savePath);
		// If the bookshelf directory does not exist, nothing happens: no download and no dialog.
		if (saveDir.exists()) {
			// The local file name is the cleaned book name plus the extension; if such a file
			// exists the user chooses between opening it and downloading again.
			// Named as NBSApi.downloadBookVol saves it (first volume's name, lower-case
			// extension), so a downloaded book is found.
			final String dir = savePath + "/" + formatFileNameStr(bookInfo.vols.get(0).name) + "." + extName.toLowerCase();
			File file = new File(dir);
			if (file.exists()) {
				// Posted so the choice dialog is built on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						setOpenChoiceDialog(mContext, bookInfo, dir);
					}
				});
			} else {
				// checkAndUpdateBookInfo runs first so downBook subscribes with the normalized
				// name and the resume index.
				checkAndUpdateBookInfo(bookInfo);
				downBook(bookInfo);
			}
		}
	}

	/**
	 * The positive button opens the existing file with book id -1, not linked to an online book.
	 * The negative button downloads again through the same charge path as a fresh download.
	 */
	public void setOpenChoiceDialog(Context ctx, final NBSBookInfo bookInfo, final String bookPath) {
		UIFactory.showConfirmDlg((Activity) ctx,
		// 设置整本下载标题
				R.string.dialog_txt_whole_book_title,
				// 设置消息内容
				R.string.dialog_txt_whole_book_content,
				// 确定按钮文字
				R.string.dialog_txt_open_directly,
				// 取消按钮文字
				R.string.dialog_txt_re_download,
				// 确定按钮处理函数
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						TorsaZaLauncher.launch((Activity) mContext, bookPath, -1, 102);
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						checkAndUpdateBookInfo(bookInfo);
						downBook(bookInfo);
					}
				});
	}

	/**
	 * Unlike the JSON overload, this skips the extension filter and the check for an existing
	 * local file.
	 */
	public final void WholeRead(NBSBookInfo bookInfo) {
		checkAndUpdateBookInfo(bookInfo);
		downBook(bookInfo);
	}

	private final String formatFileNameStr(String filename) {
		// "\\\\" matches a backslash, so backslash and slash are both stripped, as in NBSApi.
		String s = filename.replaceAll("('|\\.|\\\\|/|:|\\*|\\?|\"|<|>|\\||\\s)", "");
		// For example, "My Book: Vol.1" becomes "MyBookVol1". Results longer than 255 characters
		// keep the first 255.
		return s.length() > 255 ? s.substring(0, 255) : s;
	}

	/**
	 * Mutates and returns the same object. The name is normalized, and the first volume's index is
	 * taken from the shelf mark's oid so a download resumes at the user's chapter. A non-numeric
	 * oid gives index 0, an empty oid leaves the index as parsed, and a book with no mark gets
	 * index 0.
	 */
	private NBSBookInfo checkAndUpdateBookInfo(NBSBookInfo bookInfo) {
		if (bookInfo == null || bookInfo.vols == null || bookInfo.vols.size() <= 0) {
			return bookInfo;
		}
		String userId = ApplicationInfo.nbsApi.getUserName();
		bookInfo.name = OnlineResourceFactory.checkBookName(bookInfo.name);
		BookNetMark mark = StorageService.instance().getBookNetMark(userId, Long.parseLong(bookInfo.id));
		if (mark != null) {
			if (!StringUtil.isEmpty(mark.oid)) {
				int oid = 0;
				try {
					oid = Integer.parseInt(mark.oid);
				} catch (Exception e) {
				}
				bookInfo.vols.get(0).index = oid;
			}
		} else {
			bookInfo.vols.get(0).index = 0;
		}
		return bookInfo;
	}

	/**
	 * Subscribes with chapter index -1, the whole-book request. Only a String result equal to
	 * "ok", ignoring case, starts downloadBookVol, posted to the main thread. Any other result
	 * downloads nothing, and a book with no volumes gets the JSON error toast.
	 */
	private void downBook(final NBSBookInfo bookInfo) {
		if (bookInfo != null && bookInfo.vols != null && bookInfo.vols.size() > 0) {
			final NBSBookVolume volume = bookInfo.vols.get(0);
			NBSApiCallback callback = new NBSApiCallback() {
				@Override
				public void onFinished(final Object result) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (result instanceof String && "ok".equalsIgnoreCase((String) result)) {
								ApplicationInfo.nbsApi.downloadBookVol(mContext, bookInfo, volume);
							}
						}
					});
				}
			};
			// As in oneChapterRead, a non-numeric volume id leaves vid 0 and vname null.
			long vid = 0;
			String vname = null;
			try {
				vid = Long.parseLong(volume.id);
				vname = volume.name;
			} catch (Exception e) {
			}
			SubscribeChapterInfo info = new SubscribeChapterInfo(-1, bookInfo.id, bookInfo.name, String.valueOf(vid), vname);
			info.setMaxCount(bookInfo.volumeCount);
			charge.setSubscribeInfo(info);
			charge.setBookInfo(bookInfo);
			charge.onClickChapterCategory(callback);
		} else {
			showTips(R.string.json_error_txt);
		}
	}

	/**
	 * Adds a book to the cloud shelf. Most failed guards return silently; only bad JSON and an
	 * already-shelved book show a toast. Long.parseLong throws when the id is not numeric.
	 */
	public final void CollectBook(String json) {
		MLog.v(json);
		final NBSBookInfo bookInfo = parseBookInfo(json);
		if (bookInfo == null || bookInfo.vols == null || bookInfo.vols.size() <= 0) {
			showTips(R.string.json_error_txt);
			return;
		}
		if (ValueUtil.isEmpty(ApplicationInfo.nbsApi)) {
			return;
		}
		String userId = ApplicationInfo.nbsApi.getUserName();
		if (StringUtil.isEmpty(bookInfo.id)) {
			return;
		}
		// 判断收藏的书是否已经存在书架
		if (StorageService.instance() == null) {
			return;
		}
		BookNetMark mark = StorageService.instance().getBookNetMark(userId, Long.parseLong(bookInfo.id));
		if (mark != null) {
			showTips("已收藏，可在书架中阅读");
			return;
		}
		if (AndroidHardware.getExternalStoragePath() == null) {
			return;
		}
		final OnlineResource res = OnlineResourceFactory.getOnlineResource(bookInfo);
		if (StringUtil.isEmpty(userId)) {
			return;
		}
		// Shelf entries start at chapter "0", with an empty last-read bookmark and a fresh time on
		// the BookUrl.
		String path = KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + userId + "/" + bookInfo.name + ".kot", "0");
		BookUrl bookUrl = new BookUrl(path);
		bookUrl.lastReadBmc = new BookmarkWithContent();
		bookUrl.initTime();
		final WaitDialog dialog = new WaitDialog(mContext, true);
		dialog.setMessage("收藏中...");
		dialog.show();
		// 1 -- 收藏成功
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				// On success, a sync refresh is requested. Ordinary books are preloaded, while
				// cprs 3 books get their volumes from fixBookInfoVolumCount and are flagged
				// fromCollectBook. In both cases the info is marked as on the shelf and saved. The
				// wait dialog is hidden whatever the result.
				if ("1".equals(result)) {
					SyncUtil.getInstance().setIsNeedRefresh(true);
					showTips("收藏成功，可在书架中阅读");
					NBSBookInfo newBookInfo = bookInfo;
					if (res.cprs != 3) {
						BookInfoManager.getInstance().preLoadData(mContext, bookInfo);
					} else {
						newBookInfo = fixBookInfoVolumCount(bookInfo);
						newBookInfo.fromCollectBook=true;
					}
					newBookInfo.isInBookShelf = true;
					BookInfoManager.getInstance().saveBookInfo(newBookInfo);
				}
				dialog.hide();
			}
		};
		// The reader flag is reset to 0 before the cloud add. cprs 3 books also have their first
		// charge cached through the third-party manager.
		ThridPartyStaticManger.setReaderFlag(0);
		if (bookInfo.cprs == 3) {
			_chareCenterManger.cacheThirdPartyFristCharge(bookInfo);
		}
		SyncUtil.addCloudBook("cll", bookUrl, res, mContext, true, callback, bookInfo.cv, bookInfo.coid, bookInfo.rwy);
	}
	/**
	 * Reopens a shelved book by id; a book with no mark does nothing. For cprs 2 with downCount 0,
	 * the download page opens unless a download is already running. For cprs 3, the offline check
	 * runs first, then the recorded reader is restored or a reader is chosen. Every other book
	 * opens directly.
	 */
	public void BookshelfOpen(Context context, final long bid, final INBSApiCallback shelfCallback, final boolean reload) {
		MLog.v("云书架打开 bid=" + bid + " 的图书");
		String userId = ApplicationInfo.nbsApi.getUserName();
		BookNetMark mark = StorageService.instance().getBookNetMark(userId, bid);
		// Used only when a cprs 3 book has no recorded reader and goes through
		// selectReaderShelfIn.
		final WaitDialog dialog = new WaitDialog(context, true);
		if (mark != null) {
			MLog.v("找到该书的记录");
			ThridPartyStaticManger.setReaderFlag(mark.readeraccess);
			if (mark.cprs == 2 && mark.downCount == 0) {
				if (ChapterDownloadUtil.bookIsDownloading(String.valueOf(bid))) {
					Toast.makeText(context, R.string.book_in_download, Toast.LENGTH_LONG).show();
				} else {
					ThridPartyStaticManger.setReaderFlag(0);
					openDownloadBookPage(context, mark);
				}
			} else if (mark.cprs == 3) {
				// Offline, a cprs 3 book opens only if its chapter at the mark's oid is cached;
				// otherwise the user is asked to connect. A null oid is treated as chapter "0".
				if (!AndroidHardware.networkIsAvailable(context)) {
					if (mark.oid == null) {
						mark.oid = "0";
					}
					// Integer.parseInt throws when oid is not numeric.
					boolean isDownload = KOCFileUtil.canOfflineRead(context, userId, mark.book_name, String.valueOf(mark.book_identity), Integer.parseInt(mark.oid));
					if (!isDownload) {
						ApplicationInfo.youNeedToOpenNet(context);
						return;
					}
				}
				final NBSBookInfo info = mark.creatNBSBookInfo();
				if (mark.readeraccess != 0) {
					ThridPartyStaticManger.setReaderFlag(mark.readeraccess);
					// For reader flag 2, the SMS login request runs before opening. Its callback
					// opens the book without looking at the result.
					if (ThridPartyStaticManger.getReaderFlag() == 2) {
						ChareCenterHeReaderManger.getInstance().sendSmsLongin(mContext, null, new NBSApiCallback() {
							
							@Override
							public void onFinished(Object result) {
								BookshelfOpenReader(mark, bid, shelfCallback, reload);
							}
						});
					}else{
						BookshelfOpenReader(mark, bid, shelfCallback, reload);
					}
				} else {
					selectReaderShelfIn(context, info, mark, bid, shelfCallback, reload, dialog);
				}
			} else {
				BookshelfOpenReader(mark, bid, shelfCallback, reload);
			}
		}
	}

	/**
	 * The same offline check as BookshelfOpen guards against missing cached chapters. The path is
	 * the .kot cache file plus the mark's oid; for example, oid "7" gives
	 * makePath(".../u1/Tale.kot", "7"). shelfCallback is not called when the offline check fails,
	 * or when reload is false and the user id is empty.
	 */
	public void BookshelfOpenReader(BookNetMark mark, long bid, INBSApiCallback shelfCallback, boolean reload) {
		String userId = ApplicationInfo.nbsApi.getUserName();
		if (!AndroidHardware.networkIsAvailable(mContext)) {
			if (mark.oid == null) {
				mark.oid = "0";
			}
			boolean isDownload = KOCFileUtil.canOfflineRead(mContext, userId, mark.book_name, String.valueOf(mark.book_identity), Integer.parseInt(mark.oid));
			if (!isDownload) {
				ApplicationInfo.youNeedToOpenNet(mContext);
				return;
			}
		}
		StringBuilder pathBuilder = new StringBuilder(StorageService.getOnlineCacheDir()).append("/").append(userId).append("/").append(mark.book_name).append(".kot");
		String path = pathBuilder.toString();
		NBSBookInfo bookInfo = mark.creatNBSBookInfo();
		bookInfo = fixBookInfoVolumCount(bookInfo);
		if (bookInfo != null) {
			bookInfo.isInBookShelf = true;
		}
		// BookInfoManager.filePath is static, so this replaces the path for every reader of that
		// field.
		BookInfoManager.filePath = KJFileUrl.makePath(path, mark.oid);
		BookInfoManager.getInstance().saveBookInfo(bookInfo);
		BookInfoManager.getInstance().preLoadData(mContext, bookInfo);
		// With reload true, the info is refreshed without launching another reader.
		if (!reload) {
			if (StringUtil.isEmpty(userId)) {
				return;
			}
			TorsaZaLauncher.launch((Activity) mContext, BookInfoManager.filePath, bid, 102);
		}
		if (shelfCallback != null) {
			shelfCallback.onFinished(null);
		}
	}

	/**
	 * Opens SearchWapActivity with a search URL built from the book's name and id, and hands it
	 * the book info. Integer.parseInt on mark.vct throws when that value is not numeric.
	 */
	public static void openDownloadBookPage(Context context, BookNetMark mark) {
		NBSBookInfo info = mark.creatNBSBookInfo();
		Intent intent = new Intent(context, SearchWapActivity.class);
		String mSelectUrl = "http://m.baidu.com/s?word=" + info.name;
		mSelectUrl += "&bid=" + info.id;
		intent.putExtra("IP_WAP_URL", mSelectUrl);
		info.volumeCount = Integer.parseInt(mark.vct);
		SearchWapActivity.setBookInfo(info);
		context.startActivity(intent);
		AppManager.getInstance().isNeedFinishBookView = true;
	}

	/**
	 * Identical to FastSubmitPomotion except for the final flag passed to getPromotion: false
	 * here, true there.
	 */
	public final void SubmitPomotion(int atid, int pmid, String name) {
		promotion.getPromotion(atid, pmid, name, false);
	}

	public final void FastSubmitPomotion(int atid, int pmid, String name) {
		promotion.getPromotion(atid, pmid, name, true);
	}

	/**
	 * The callback is stored on the shared promotion helper before getVip. It refreshes the web
	 * page when the VIP request finishes.
	 */
	public final void SubmitVip(int atid, int pmid, String name) {
		INBSApiCallback callBack = new NBSApiCallback() {

			@Override
			public void onFinished(Object result) {
				if (wapListener != null) {
					wapListener.refreshWap();
				}
			}
		};
		promotion.setCallBack(callBack);
		promotion.getVip(atid, pmid, name);
	}

	public final void SubmitTrade() {// 充值
		recharge(mContext);
	}

	/**
	 * Payment details come from the page's script bridge.
	 */
	public final void jsCatchRecharge(PayInfo info) {
		pay(mContext, info);
	}

	/**
	 * Dispatches on channalId: 2 uses the Alipay SDK with the callback, 5, 6 and 7 use SZFPay
	 * without it, and 14 posts WXPay to the main thread. Any other id does nothing. Payment needs
	 * a positive channel id and a non-empty channel name.
	 */
	private final void pay(Context ctx, final PayInfo info) {
		if (info == null) {
			ToastHelper.show(ctx, "json错误");
		}
		if (info != null && info.channalId > 0 && !StringUtil.isEmpty(info.channal)) {
			final NBSApiCallback callback = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {// 充值成功后，关闭充值页面
					// The recharge page closes only when atid, dpd and dtm are all present.
					if (info.atid != null && info.dpd != null && info.dtm != null) {
						OnlineBookStoreActivity.sendCloseRechargeWap(mContext);
					}
				}
			};
			PaySDk Sdk = new PaySDk(ctx);
			switch (info.channalId) {
			case 2:
				Sdk.AlipaySDKPay(info,callback);
				break;
			case 5:
				Sdk.SZFPay(info);
				break;
			case 6:
				Sdk.SZFPay(info);
				break;
			case 7:
				Sdk.SZFPay(info);
				break;
			// 微信支付
			case 14:
				handler.post(new Runnable() {
					@Override
					public void run() {
						Sdk.WXPay(info, callback);
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/* 余额充值 */

	public final static void recharge(Context ctx) {
		// A user who is not logged in goes to the login screen. Otherwise the CallBackWapJSCatch
		// state is reset and the pay URL opens in the store activity with request code 10000.
		if (!ApplicationInfo.nbsApi.isLogin()) {
			userLogin(ctx);
		} else {
			CallBackWapJSCatch.reset();
			String url = ApplicationInfo.nbsApi.getPayWay(ctx);
			OnlineBookStoreActivity.open((Activity) ctx, url, null, null, 10000);
		}

	}

	/**
	 * Reads the notice fields: "f" equal to 1 marks fast pay, "pcid" is the channel (default 0)
	 * and "tid" is the transaction. "pscid" and "tpcid" are sent only when positive, otherwise
	 * null. For example, {"f":1,"pcid":14,"pscid":0} submits fast pay, channel "14" and pscid
	 * null. A JSON error skips the submit.
	 */
	public final void fastPayNotify(String json) {
		if (!StringUtil.isEmpty(json)) {
			try {
				boolean isfastPay = false;
				if (!StringUtil.isEmpty(json)) {
					JSONObject obj = new JSONObject(json);
					if (obj.has("f")) {
						if (1 == obj.getInt("f")) {
							isfastPay = true;
						} else {
							isfastPay = false;
						}
					}
					int channalId = 0;
					if (obj.has("pcid")) {
						channalId = obj.getInt("pcid");
					}
					String tid = null;
					if (obj.has("tid")) {
						tid = obj.getString("tid");
					}

					int tpcid = 0;
					if (obj.has("tpcid")) {
						tpcid = obj.getInt("tpcid");
					}
					int pscid = 0;
					if (obj.has("pscid")) {
						pscid = obj.getInt("pscid");
					}

					String str_pscid = pscid > 0 ? Integer.toString(pscid) : null;
					String str_tpcid = tpcid > 0 ? Integer.toString(tpcid) : null;
					String ppcid = null;
					String pgcid = null;

					// The declared form takes a callback and a feedback UI after the two ids;
					// ppcid and pgcid are never sent, and this notice needs no answer.
					ApplicationInfo.nbsApi.SubmitFastPayInfo(mContext, isfastPay, Integer.toString(channalId), tid, str_pscid, str_tpcid, null, null);

				}
			} catch (Exception ex) {
			}
			// Outside the try, so the stored callback gets the stored PayInfo even when parsing
			// failed. State is reset afterwards so it is delivered once.
			INBSApiCallback fastpaycallback = CallBackWapJSCatch.getCallBack();
			PayInfo info = CallBackWapJSCatch.getPayInfo();
			if (fastpaycallback != null) {
				fastpaycallback.onFinished(info);
			}
			CallBackWapJSCatch.reset();
		}
	}

	/* 充值完成 关闭充值页面 */
	public void payClose() {
		if (wapListener != null) {
			wapListener.closeWap();
		}
	}

	/**
	 * Amounts below 1 are ignored. Otherwise the value is converted with StringUtil.toYuan and
	 * passed to the page, if a listener is set.
	 */
	public final void inputMoney() {
		UIFactory.showInputMoney(mContext, new UIFactory.OnInputMoneyListener() {
			@Override
			public void OnInput(long bookmoney) {
				if (bookmoney >= 1) {
					if (wapListener != null) {
						String yun = StringUtil.toYuan(bookmoney);
						wapListener.wapInput(yun);
					}
				}
			}
		});
	}

	/* 用户登入 */
	public final static void userLogin(Context ctx) {

		// Opens the login screen for a result with request code 21147. ctx must be an Activity for
		// the cast to succeed.
		Intent intent = new Intent(ctx, UserInfoEditActivity.class);
		if (intent != null) {
			((Activity) ctx).startActivityForResult(intent, 21147);
		}
	}

	/**
	 * Logging out leads to the same login screen as logging in.
	 */
	public final void UserLoginOut() {
		UserLogin();
	}

	public final void UserLogin() {
		userLogin(mContext);
	}

	public final void ChangePassword() {
		// Checks isAccountLogin, not isLogin. A user without an account login is sent to log in
		// instead of opening UserOSActivity page 2.
		if (!ApplicationInfo.nbsApi.isAccountLogin()) {
			UserLogin();
		} else {
			Intent intent = UserOSActivity.getPageIntent(mContext, 2);
			if (intent != null) {
				mContext.startActivity(intent);
			}
		}
	}

	public final void ShowMessage(String message) {
		showTips(message);
	}

	public final void UserSign() {
		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object result) {
				// A non-null result is shown as a toast and the page is refreshed. A null result
				// or a failure shows the generic error.
				if (result != null) {
					showTips((String) result);
					if (wapListener != null) {
						wapListener.refreshWap();
					}
				} else {
					showTips(R.string.js_all_error);
				}
			}

			public void onFailed(NBSError err) {
				showTips(R.string.js_all_error);
			}
		};
		WaitDialog wv = new WaitDialog(mContext, true);
		ApplicationInfo.nbsApi.submitUserSign(mContext, callback, wv);
	}

	public final void OpenNetSeting() {
		mContext.startActivity(IntentActionUtil.getNetSetting());
	}

	public final void setWapListener(WapListener listener) {
		this.wapListener = listener;
	}

	/**
	 * Posted, so it can be called from any thread.
	 */
	private void showTips(final int mesg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastHelper.show(mContext, mesg);
			}
		});

	}

	private void showTips(final String mesg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastHelper.show(mContext, mesg);
			}
		});
	}

	/**
	 * Only the first element of "dt" is read. An empty json string, an empty array or any JSON
	 * error returns null, and missing keys keep the defaults. A single volume is built from the
	 * same object. "oid" is 1-based and becomes a 0-based index, and purchaseType is "isc" plus 1.
	 * For example, "oid":3 with "isc":0 gives index 2 and purchaseType 1.
	 */
	private NBSBookInfo parseBookInfo(String json) {
		NBSBookInfo book = null;
		try {
			if (!StringUtil.isEmpty(json)) {
				book = new NBSBookInfo();
				JSONArray ary = new JSONObject(json).getJSONArray("dt");
				if (ary.length() < 1) {
					book = null;
				} else {
					JSONObject r = ary.getJSONObject(0);
					if (r.has("bn")) { // 书名
						book.name = r.getString("bn");
						// Characters not allowed in file names are swapped for full-width
						// look-alikes, since the name later forms cache paths.
						book.name = checkBookName(book.name);
					}
					if (r.has("bid")) { // 书id
						book.id = r.getString("bid");
					}
					if (r.has("iswr")) { // 是否整本
						// Only the value 1 enables entire download; other values leave the
						// default.
						int s = r.getInt("iswr");
						if (s == 1) {
							book.supportEntireDownload = true;
						}
					}
					if (r.has("wrvd")) {
						// Stored as a string; readingDownLoadBook later passes it to
						// getBookVolumeRecord.
						book.wrvd = Integer.toString(r.getInt("wrvd"));
					}
					if (r.has("vct")) { // 总共多少章
						book.volumeCount = r.getInt("vct");
					}
					if (r.has("vlut")) {
						book.itemTimestamp = r.getString("vlut");
					}
					if (r.has("fm")) {
						book.coverUrl = r.getString("fm");
					}
					if (r.has("uat")) {
						book.UnitAmountType = r.getString("uat");
					}
					if (r.has("cv")) {
						book.cv = r.getString("cv");
					}
					if (r.has("coid")) {
						book.coid = r.getString("coid");
					}
					if (r.has("rwy")) {
						book.rwy = r.getString("rwy");
					}
					if (r.has("woid")) {
						book.woid = r.getString("woid");
					}
					if (r.has("heid")) {
						book.heid = r.getString("heid");
					}
					if (r.has("cheid")) {
						book.cheid = r.getString("cheid");
					}
					if (r.has("cwoid")) {
						book.cwoid = r.getString("cwoid");
					}
					if (r.has("cwochid")) {
						book.cwochid = r.getString("cwochid");
					}
					if (r.has("cprs")) {
						book.cprs = r.getInt("cprs");
					}
					book.vols = new NBSBookVolumeSet();
					NBSBookVolume volume = new NBSBookVolume();
					if (r.has("bvt")) {
						volume.bookVolumeType = r.getString("bvt");
					}
					if (r.has("vn")) { // 章名
						volume.name = r.getString("vn");
					}
					if (r.has("ext")) { // 扩展名
						volume.extName = r.getString("ext");
					}
					if (r.has("vid")) { // 章id
						volume.id = r.getString("vid");
					}
					if (r.has("oid")) { // 章序
						volume.index = r.getInt("oid") - 1;
					}
					if (r.has("isc")) {
						volume.purchaseType = r.getInt("isc") + 1;
					}
					book.vols.add(volume);
				}
			}
		} catch (Exception e) {
			book = null;
		}
		return book;
	}

	/**
	 * Each character in regEx is replaced by the character at the same position in newchar, so the
	 * two arrays must keep the same length and order. For example, "a/b?c" becomes "a／b？c".
	 */
	private String checkBookName(String name) {
		char[] regEx = { '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };
		char[] newchar = { '＼', '／', '：', '＊', '？', '〃', '〈', '〉', '｜' };
		for (int i = 0; i < regEx.length; i++) {
			if (isFindChar(regEx[i], name)) {
				name = name.replace(regEx[i], newchar[i]);
			}
		}
		return name;
	}

	private boolean isFindChar(char reg, String str) {
		return str.indexOf("" + reg) > -1;
	}

	// 书支持整本下载时，获取章节记录并下载相应的章节
	public void readingDownLoadBook(OnlineResource res, final int index) {
		if (res == null) {
			return;
		}
		final NBSBookInfo bookInfo = OnlineResourceFactory.creatNBSBookInfo(res);
		if (bookInfo != null && bookInfo.supportEntireDownload) {
			bookInfo.vols.clear();
			bookInfo.name = OnlineResourceFactory.checkBookName(bookInfo.name);
			NBSApiCallback callback = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					if (result != null && result instanceof NBSBookVolumeSet) {
						final NBSBookVolumeSet volList = (NBSBookVolumeSet) result;
						int size = volList.size();
						if (size > 0) {
							volList.get(0).index = index;
							volList.get(0).name = bookInfo.name;
							bookInfo.vols.add(volList.get(0));
							downBook(bookInfo);
						} else {
							// An empty set shows the error toast, but the code below still stores
							// the (empty) set as bought chapters.
							showTips(R.string.js_all_error);
						}
						String userId = ApplicationInfo.nbsApi.getUserName();
						if (bookInfo.id != null && userId != null) {
							// The bought-chapter insert runs on a new thread so the database write
							// stays off the callback's thread.
							new Thread() {
								@Override
								public void run() {
									StorageService.instance().insertBoughtChapters(bookInfo.id, userId, volList, false);
								}
							}.start();
						}
					} else {
						showTips(R.string.js_all_error);
					}
				}

				@Override
				public void onFailed(final NBSError err) {
					// Errors are shown on the main thread through showErr.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showErr(mContext, err);
						}
					});
				}
			};
			WaitDialog wv = new WaitDialog(mContext, true);
			ApplicationInfo.nbsApi.getBookVolumeRecord(mContext, bookInfo.wrvd, callback, wv);
		}
	}

	/**
	 * The message is rendered from HTML, with title 0. Both buttons report to wapListener, 1 for
	 * positive and 0 for negative, so a listener must be set before the user taps.
	 */
	public void showDlg(final String method, String mesg) {
		Spanned msg = android.text.Html.fromHtml(mesg);
		UIFactory.showConfirmDlg((Activity) mContext, 0, // title
				msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						wapListener.onDlg(method, 1);

					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						wapListener.onDlg(method, 0);

					};
				});
	}

	public void BatchChapterDownload(String json) {

	}

	public void BacthChapterFree(String json) {
		NBSBookInfo bookInfo = parseBookInfo(json);
		if (bookInfo == null || bookInfo.vols == null || bookInfo.vols.size() <= 0) {
			showTips(R.string.json_error_txt);
			return;
		}
		// The %s placeholders are filled in order with 0, the book id, the URL-encoded name, 0,
		// cv, coid and rwy. The count and isFree values are fixed in the template.
		String inJson = "{\"oid\":%s,\"bid\":%s,\"bn\":%s,\"count\":\"0\",\"isFree\":2,\"svid\":%s,\"cv\":\"%s\",\"coid\":\"%s\",\"rwy\":\"%s\"}";
		inJson = String.format(inJson, 0, bookInfo.id, URLEncoder.encode(bookInfo.name), 0, bookInfo.cv, bookInfo.coid, bookInfo.rwy);
		if (bacthDown != null) {
			bacthDown.onBookStoreBKDetailDown(inJson, bookInfo);
		}
	}

	/**
	 * setBookInfos must run first so the helper has the count and book name before the download
	 * starts.
	 */
	public void batchWithoutCopyrightChapter(NBSBookInfo bookInfo, int downCount, int start, boolean fromReadDownload, NBSApiCallback callback) {
		if (bacthDown != null) {
			setBookInfos(downCount, start, bookInfo.name, bookInfo.id);
			bacthDown.withoutCopyRightChapterDownload(start, downCount, bookInfo,fromReadDownload,callback);
		}
	}

	/**
	 * Passes the count and book name to the batch helper. orderId and bookId are not used.
	 */
	public void setBookInfos(int downCount, int orderId, String bookName, String bookId) {
		bacthDown.setDefaultNum(downCount);
		bacthDown.setBookName(bookName);
	}

	public final void refreshUserInfo() {
		// Updates only when a current profile exists.
		if (UserProfileManageService.currentUserProfile() != null) {
			UserProfileManageService.updateProfile(mContext, true);
		}
	}

	/**
	 * This center is handed over as the tool, and the channel values cv, coid and rwy are set
	 * before the book is opened.
	 */
	public final void immediatelyRead(String bid, String cv, String coid, String rwy) {
		FenTuiBookUtil util = new FenTuiBookUtil(mContext);
		util.setTool(this);
		util.setChannl(cv, coid, rwy);
		util.openFentuiBook(bid);
	}

	// 静默下载
	public void invisibleDownloadChapter(int oid, OnlineResourceItem nextChapter, OnlineResource res) {

		final Context ctx = mContext;
		// 检测网络是否都联网
		if (!AndroidHardware.networkIsAvailable(ctx) || !ApplicationInfo.logined(ctx)) {
			return;
		}
		if (oid < res.getItemCount() - 1) {
			res.getItem(oid);
			final String bid = res.id;
			final String bn = res.name;
			final String svid = nextChapter.id;
			final String svn = nextChapter.title;
			final int soid = nextChapter.index;
			final int count = res.getItemCount();
			final OffOnlineDownloadCharge charge = new OffOnlineDownloadCharge(ctx);
			NBSApiCallback callback = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					ChargeRemember rm = (ChargeRemember) result;
					// Subscribes only when the remembered default count is above 1 and remembering
					// is on. The count becomes the helper's default number.
					if (rm.num > 1 && rm.remember > 0) {
						SubscribeChapterInfo info = new SubscribeChapterInfo(soid, bid, bn, svid, svn);
						info.setMaxCount(count);
						charge.setSubscribeInfo(info);
						charge.setDefaultNum((int) rm.num);
						charge.onOffOnlineReadDown(null);
					}
				}
			};
			// 请求到默认缓存数量
			charge.readDefaultDownloadNumber(bid, callback, null);
		}

	}

	public final void notifySignOk() {

	}

	/**
	 * A context that is not an Activity fails the cast; the exception is swallowed and nothing
	 * happens.
	 */
	public final void Close() {
		try {
			Activity activity = (Activity) mContext;
			activity.finish();
		} catch (Exception e) {
		}
	}

	public final void focusWeiXin() {
		// Registers the app with the WeChat SDK, then opens WeChat if it is installed or shows a
		// toast if not.
		IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		if (api.isWXAppInstalled()) {
			api.openWXApp();
		} else {
			ToastHelper.show(mContext, R.string.focus_weixin_txt1);
		}
	}

	/**
	 * The id is stored both statically and in preferences before the market details page opens for
	 * result PERFECT_COMMENT. Any Exception or Error, such as a missing store app, is swallowed.
	 */
	public final void perfectComment(String id) {
		// 要去跳转去的id
		perfect_comment_id = id;
		StorageService.writePreferences(mContext, "user_data", "perfect_comment_id", id);
		try {
			Uri uri = Uri.parse("market://details?id=com.torsaza.framework");
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(uri);
			((Activity)mContext).startActivityForResult(intent, PERFECT_COMMENT);
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * The json argument is ignored. The chapter list opens for result 111.
	 */
	public final void openBookVolume(String json) {
		// 打开章列表
		Activity act = (Activity) mContext;
		Intent intent = new Intent(act, ChapterAcitvity.class);
		act.startActivityForResult(intent, 111);
	}

	public final void wholeNetSearch(String json) {
		// Needs a parsed book with a non-empty name; otherwise nothing is shown.
		NBSBookInfo book = parseBookInfo(json);
		if (book == null || StringUtil.isEmpty(book.name)) {
			return;
		}
		// 全网搜索
		WholeNetSearchDiaolog dialog = new WholeNetSearchDiaolog(mContext);
		dialog.setBookInfo(book);
		dialog.show();

	}

	public final void OpenNativalVolume(String jsons) {

	}
	/**
	 * Acts only on cprs 3 books and returns the same object, with null passed through. Reader flag
	 * 1 reads volumes by woid; any other flag reads them by heid. _chapternum is set whenever a
	 * set is found, but vols, volumeCount and hasCorrecVolumName change only when its list is
	 * non-empty. For example, 5 volumes with num 120 give vols of 5 and volumeCount 120.
	 */
	public NBSBookInfo fixBookInfoVolumCount(NBSBookInfo bookInfo){
		if (bookInfo!=null) {
			if (bookInfo.cprs==3) {
				ThridPartyBookVolumeSet volumeSet=null;
				if (ThridPartyStaticManger.getReaderFlag()==1) {
					volumeSet = ThridPartyStaticManger.GetWoBookVolums(bookInfo.woid);
				}else {
					volumeSet = ThridPartyStaticManger.getHeBookVolumLists(bookInfo.heid);
				}
				if (volumeSet!=null) {
				NBSBookVolumeSet bookVolumList=	volumeSet.getBookVolumList();
				_chapternum=volumeSet.getNum();
				if (bookVolumList!=null &&bookVolumList.size()>0) {
					bookInfo.hasCorrecVolumName=true;
					bookInfo.vols=bookVolumList;
					bookInfo.volumeCount=_chapternum;
				}
				}
			}
		}
		return bookInfo;
	}
	//会员申请
	public void applyMember(){
		// Opens the web page that nbsApi maps to the "VipBuySdk" key.
		String buyVipUrl = ApplicationInfo.nbsApi.getWapUrl(mContext, "VipBuySdk");
		WAPActivity.openWAP(mContext, buyVipUrl, "", "");
	}
	public void goToOneShareDetail(String siteid,String title){
		// Adds user type, app id and user id as query parameters. A null siteid is passed on
		// unchanged.
		if (siteid!=null) {
			siteid=siteid+"?utype=1&appid=4&uid="+ApplicationInfo.nbsApi.getUserID();
		}
		// Stored in a static field that the list activity reads as its title, so it is set before
		// open.
		WebBookListActivity.oneShareSiteTitle = title;
		WebBookListActivity.open((Activity) mContext, siteid, null, null, R.string.recent_page_book_store);
	}
	public void goToOneShareScoreDetail(){
		String url = ApplicationInfo.nbsApi.getScoreAddInfoUrl(mContext);
		WebBookListActivity.open((Activity) mContext, url, null, null, R.string.recent_page_book_store);
	}
	public void returnToHome(boolean toShelf){
		// Acts only when the host is a WebBookListActivity. It sets result 2004 for the shelf or
		// 2005 for the store, then finishes; any other host does nothing.
		if (mContext instanceof WebBookListActivity) {
			WebBookListActivity activity = (WebBookListActivity)mContext;
			if (toShelf) {//回到书架
				activity.setResult(2004);
			}else{//回到书城
				activity.setResult(2005);
			}
			activity.finish();
		}
	}
}
