/*
 * Shows the user's books as a list or a grid, built from the cloud and local read histories, and
 * sends taps to readers, plugins, dialogs and the book store. init sets up a ListDataModel, the
 * AllBookShelfOperation helper and the sync listener before inflating the layout. Each refresh
 * rebuilds the model from the ApplicationInfo histories, sorts it with the most recently read
 * first, and hands it to one AllBookShelfAdapter that both views share. Download progress comes in
 * through an observer that is registered while the shelf is attached, is turned into handler
 * messages, and redraws only the visible row or cell. A recommend panel in a DragTopLayout opens
 * on scroll-to-top or a title tap and closes itself after a delay.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ReadHistoryData;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.IDownloadTaskObserver;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.DownStepInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.SearchPageActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.AdvertDialog;
import com.torsaza.framework.os.android.ui.view.BookShelfGridView;
import com.torsaza.framework.os.android.ui.view.BookShelfListView;
import com.torsaza.framework.os.android.ui.view.DragTopLayout;
import com.torsaza.framework.os.android.ui.view.Titlebar;
import com.torsaza.framework.os.android.util.BookShelfScrollListener;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.ImageUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllBookShelfRefactor extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, AllBookShelfOperation.RefreshCallBack,
		GuideViewNew.OnRefreshCommend {
	private static final String TAG = AllBookShelfRefactor.class.getSimpleName();
	/** 默认封面ID */
	public final static int COVER_ID = R.drawable.shelf_cover_defalt;
	/**
	 * Message codes for progressHandler: a book's step info in obj, an APK percentage in arg1, or
	 * an APK failure that triggers a full refresh.
	 */
	private static final int DOWNLOAD_BOOK = 0, DOWNLOAD_APK = 1,
			DOWNLOAD_APK_FAILED = 2;
	/**
	 * Replaced by a new instance on each refresh and also published as ApplicationInfo.listModel,
	 * so code holding an earlier reference keeps the previous items.
	 */
	public ListDataModel dataModel;


	Context mContext;


	private GuideViewNew guideView;
	private GuideSignView signView;
	private DragTopLayout dragLayout;

	private BookShelfListView listView;

	private AllBookShelfAdapter adapter;

	private BookShelfGridView gridView;

	private Titlebar titleBar;


	/**
	 * True for the list layout and false for the grid; read from StorageService at init with true
	 * as the default, and changed by refreshStyle.
	 */
	public boolean isList;

	private LinearLayout emptyBookshelfLayout;
	private Button addMoreBook;
	/**
	 * Compared case-insensitively with a record's url to find the PDF plugin entry, which installs
	 * the plugin instead of opening a reader.
	 */
	private String pdfPath = "/开卷PDF插件.apk";
	/**
	 * Resolved on each data load from the NBS API, falling back to the stored login info; KOT
	 * offline checks and cover URLs are skipped while it is empty.
	 */
	private String userName;

	public AllBookShelfOperation bookShelfOperation;

	private LinearLayout bookshelfView;

	/**
	 * Picks which history the merged record set is built on, and turns off download-observer
	 * registration when true.
	 */
	private boolean isCloud;

	/**
	 * Merged cloud and local records that are handed to bookShelfOperation on a long press.
	 */
	private ReadHistory history;

	private AdvertDialog advertDialog;

	private boolean hasShowAdvert = false;

	private OnBookStoreListener storeListener;

	private boolean withAdvert = false;

	private TextView guideTitle;
	private RelativeLayout guideTitleLayout;
	/**
	 * The first opening of the panel stays 10 seconds; later openings stay 5.
	 */
	boolean firstShowCommend = true;
	/**
	 * True while showCommend has the top view open; it stops a second opening and decides what a
	 * title tap does.
	 */
	boolean commendShow = false;
	public boolean commendIsShow; // guide advert 是否 to show

	/**
	 * Posted with a delay by showCommend so the panel closes on its own; hideCommend removes it.
	 */
	Runnable commendRunnable = new Runnable() {
		@Override
		public void run() {
			hideCommend();
		}
	};

	Handler handler = new Handler();

	/**
	 * Holds the shelf weakly so that pending download messages do not keep the view alive. A
	 * message handled after the shelf has been collected is dropped.
	 */
	public static class ProgressUpdateHandler extends Handler {
		WeakReference<AllBookShelfRefactor> mBookShelf;

		public ProgressUpdateHandler(AllBookShelfRefactor bookShelf) {
			mBookShelf = new WeakReference<AllBookShelfRefactor>(bookShelf);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Each case reads the weak reference again and does nothing if the shelf is gone.
			switch (msg.what) {
				case DOWNLOAD_BOOK:
					final DownStepInfo info = (DownStepInfo) msg.obj;
					AllBookShelfRefactor tmpBf = mBookShelf.get();
					if (tmpBf != null)
						tmpBf.updateProgress(info);
					break;
				case DOWNLOAD_APK:
					int progress = msg.arg1;
					AllBookShelfRefactor tmpBfApk = mBookShelf.get();
					if (tmpBfApk != null)
						tmpBfApk.updateApkDownloadProgress(progress);
					break;
				case DOWNLOAD_APK_FAILED:
					AllBookShelfRefactor tmpBfApk2 = mBookShelf.get();
					if (tmpBfApk2 != null)
						tmpBfApk2.refresh();
					break;
			}
		}
	}

	/**
	 * Created in init and also registered through ApplicationInfo.setHandler in initUI.
	 */
	private ProgressUpdateHandler progressHandler;

	public interface OnBookStoreListener {
		abstract void gotoBookStore();

		abstract void gotoUserCenter();

		abstract void OnLoadBookStore();
	}

	public AllBookShelfRefactor(Context context) {
		super(context);
		init(context);
	}

	public AllBookShelfRefactor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 设置去书城的监听
	 */
	public void setGotoBookStoreListener(OnBookStoreListener l) {
		storeListener = l;
	}

	/**
	 * Order matters here. progressHandler must exist before initUI registers it, dataModel before
	 * initUI fills it, and bookShelfOperation before initUI, because the cover lookup in
	 * getListItemData calls it.
	 */
	private void init(Context context) {
		mContext = context;
		progressHandler = new ProgressUpdateHandler(this);
		dataModel = new ListDataModel();
		isList = StorageService.readShelfStyle(context, true);
		bookShelfOperation = new AllBookShelfOperation(context);
		bookShelfOperation.setRefreshCallBack(this);
		initSyncUtil();
		initUI(context);
	}

	private void initSyncUtil() {
		// Registers a listener on the SyncUtil singleton: a sync refresh rebuilds the shelf, and
		// an update notice shows a dialog listing the changed books.
		SyncUtil.getInstance().setOnRefreshListener(new SyncUtil.OnSyscRefresh() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void showUpdateDialog(List<BookNetMark> list) {
				UIFactory.showUpdateBookDlg((Activity) mContext, list,
						new UIListener() {
							@Override
							public void notifyUI(Object... object) {
								String res = (String) object[0];
								// Only an OK reply clears the cached content of the listed books;
								// any other answer leaves the cache as it is.
								if ("OK".equalsIgnoreCase(res)) {
									final WaitDialog dialog = new WaitDialog(
											mContext, 1000, true);
									dialog.setMessage("请稍后...");
									dialog.show();
									StorageService.instance()
											.deleteLocalCache(list,
													new NBSApiCallback() {
														// The delete callback hides the dialog, shows the
														// toast and refreshes through runOnUiThread, so
														// these view calls run on the UI thread.
														@Override
														public void onFinished(
																Object result) {
															((Activity) mContext)
																	.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			if (dialog != null) {
																				dialog.hide();
																			}
																			ToastHelper
																					.show(mContext,
																							"缓存清理完毕...");
																			refresh();
																		}
																	});
														}

														@Override
														public void onFailed(
																NBSError err) {
															((Activity) mContext)
																	.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			if (dialog != null) {
																				dialog.hide();
																			}
																		}
																	});
														}
													});
								}
							}
						});
			}
		});
	}

	public void preloadAdvert(Context context) {

		// Requests advert group 5 for the shelf; a failure clears withAdvert, so getListDataModel
		// inserts no advert item.
		AdverInfoManager.getInstance().preLoadAdvert(context, 5,
				new NBSApiCallback() {
					@Override
					public void onFinished(Object result) {
						Log.d(TAG, "---load book shelf advert success---");
					}

					@Override
					public void onFailed(NBSError err) {
						Log.d(TAG, "---load book shelf advert fail---");
						withAdvert = false;
					}

				});

		// Group 7 feeds the guide view; a failure or a result that is not a list goes to
		// onShowSignView, which is empty in this class.
		AdverInfoManager.getInstance().preLoadAdvert(context, 7,
				new NBSApiCallback() {
					@Override
					public void onFailed(NBSError err) {
						Log.d(TAG, "---load pop advert fail---");
						onShowSignView();
					}

					@Override
					public void onFinished(Object result) {
						Log.d(TAG, "---load pop advert success---");
						if (result instanceof List) {
							List<AdvertInfo> advertList = (List<AdvertInfo>) result;
							guideView.refreshData(advertList);
						} else {
							onShowSignView();
						}

					}
				});
	}

	public void refreshSignDatas() {
		// Skipped while the guide advert is flagged as showing. An issn of 2 closes the panel at
		// once; otherwise the sign view decides from the info, and a false result also closes it.
		if (!commendIsShow) {
			SignInfo signInfo = SignManager.getInstance().getSignInfo();
			if (signInfo != null) {
				if (signInfo.getIssn() == 2) {
					closeCommend();
				} else {
					boolean show = signView.initSignDatas(signInfo);
					if (!show) {
						closeCommend();
					}
				}
			}
		}
	}

	private void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with attachToRoot true, so the returned view is this shelf and the lookups
		// below search its children.
		View view = inflater.inflate(R.layout.activity_main_shelf, this, true);
		setOrientation(VERTICAL);
		bookshelfView = (LinearLayout) view.findViewById(R.id.ll_shelfview);
		titleBar = (Titlebar) view.findViewById(R.id.titleBar);
		titleBar.setMenuActionClick(this);

		guideTitleLayout = (RelativeLayout) view
				.findViewById(R.id.commend_title_layout);
		guideTitle = (TextView) view.findViewById(R.id.commend_title_txt);
		guideTitleLayout.setOnClickListener(this);
		guideView = (GuideViewNew) view.findViewById(R.id.guide_layout);
		signView = (GuideSignView) view.findViewById(R.id.guide_sign_layout);
		dragLayout = (DragTopLayout) view.findViewById(R.id.drag_layout);
		mBackView = view.findViewById(R.id.v_back);
		emptyBookshelfLayout = (LinearLayout) view
				.findViewById(R.id.llyt_empty_bookshelf);
		addMoreBook = (Button) view.findViewById(R.id.btn_add_more_book);
		addMoreBook.setOnClickListener(this);

		guideView.setRefreshListener(this);

		listView = (BookShelfListView) findViewById(R.id.list_bookshelf);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		gridView = (BookShelfGridView) findViewById(R.id.grid_bookshelf);

		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		ApplicationInfo.setHandler(progressHandler);

		// Data is loaded before setAdapter, which builds the adapter around the filled dataModel.
		getListDataModel();
		setAdapter();

		// Scrolling to the top opens the recommend panel and scrolling to the bottom closes it;
		// the grid listener below does the same.
		listView.setScrollListener(new BookShelfScrollListener() {
			@Override
			public void onScrollTop() {
				showCommend(false);
			}

			@Override
			public void onScrollBottom() {
				hideCommend();

			}
		});

		gridView.setScrollListener(new BookShelfScrollListener() {
			@Override
			public void onScrollTop() {
				showCommend(false);
			}

			@Override
			public void onScrollBottom() {
				hideCommend();
			}
		});

		signView.setHideCallback(new NBSApiCallback() {

			@Override
			public void onFinished(Object result) {
				closeCommend();
			}
		});
		// The title row starts hidden, so showCommend does nothing until onRefreshTitle makes it
		// visible.
		closeCommend();
	}

	private void showCommend(boolean isClick) {
		// Opens only when the panel is closed and its title row is visible, then schedules the
		// auto-close.
		if (dragLayout != null && !commendShow
				&& guideTitleLayout.getVisibility() == View.VISIBLE) {
			int remainTime = 5 * 1000;

			// Example: the first opening schedules the close after 10000 ms, and every later one
			// after 5000 ms.
			if (firstShowCommend) {
				remainTime = 10 * 1000;
				firstShowCommend = false;
			}

			commendShow = true;
			dragLayout.openTopView(true);
			if (handler == null)
				handler = new Handler();
			handler.postDelayed(commendRunnable, remainTime);
		}
	}

	private void hideCommend() {
		if (dragLayout != null && commendShow) {
			commendShow = false;
			dragLayout.closeTopView(true);
		}

		// Any pending auto-close is removed even when the panel was not open, so a later
		// showCommend starts a fresh delay.
		if (handler != null) {
			handler.removeCallbacks(commendRunnable);
		}
	}

	public void closeCommend() {
		// Hiding the title row also blocks showCommend, because its condition needs the row to be
		// visible.
		guideTitleLayout.setVisibility(View.GONE);
		hideCommend();
	}

	/**
	 * 刷新书架内容
	 */
	public void refresh() {
		// A new model is built rather than cleared, so the adapter and ApplicationInfo both move
		// to the new list. An exception is printed, and the adapter keeps whatever model it last
		// received.
		try {
			dataModel = new ListDataModel();
			getListDataModel();
			adapter.setDatas(dataModel);
			adapter.notifyDataSetChanged();
			ApplicationInfo.listModel = dataModel;
			// count only numbers these log lines.
			MLog.d("berlin", "书架刷新:" + count);
			count++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int count = 1;

	/**
	 * 获取图书数据
	 */
	private void getListDataModel() {
		// Creates the shared API object on first use so that getUserName can be called.
		if (ApplicationInfo.nbsApi == null) {
			ApplicationInfo.nbsApi = new NBSApi();
		}

		if (ApplicationInfo.nbsApi.getUserName() == null) {
			NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();
			if (info != null) {
				userName = info.userName;
			}
		} else {
			userName = ApplicationInfo.nbsApi.getUserName();
		}

		// Cloud history is loaded only for a known user; local history is always loaded.
		if (userName != null)
			ApplicationInfo.loadCloud(mContext, userName);
		ApplicationInfo.loadHistory(mContext);

		ReadHistory tempC = ApplicationInfo.cloudHistory;
		// Items are built from each history separately, before the merge below, so the merge
		// changes history but not dataModel.
		getListItemData(tempC, true);
		ReadHistory tempL = ApplicationInfo.history;
		getListItemData(tempL, false);
		// The merge appends one record list into the other in place. tempC and tempL are the
		// objects held in ApplicationInfo, so that list grows there too.
		if (isCloud) {
			if (tempC != null && tempC.records != null) {
				if (tempL != null && tempL.records != null)
					tempC.records.addAll(tempL.records);
			}
			history = tempC;
		} else {
			if (tempL != null && tempL.records != null) {
				if (tempC != null && tempC.records != null)
					tempL.records.addAll(tempC.records);
			}
			history = tempL;
		}

		if (dataModel != null) {
			sortModelByLastReadDate(dataModel);

			// A non-empty shelf shows the shelf view and, when withAdvert is set, an advert item
			// at the front; an empty shelf shows the empty-shelf layout instead.
			if (dataModel.size() > 0) {
				bookshelfView.setVisibility(View.VISIBLE);
				emptyBookshelfLayout.setVisibility(View.GONE);
				if (withAdvert) {
					addAdvertInfo(AdverInfoManager.getInstance().addAdvert());
				}
			} else {
				bookshelfView.setVisibility(View.GONE);
				emptyBookshelfLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the list with the advert at index 0 and every book after it, which moves each
	 * book's position up by one; a null item leaves the model unchanged.
	 */
	private void addAdvertInfo(ListItem item) {
		if (item != null) {
			List<ListItem> itemList = new ArrayList<ListItem>();
			itemList.add(0, item);
			itemList.addAll(1, dataModel);
			dataModel.clear();
			dataModel.addAll(itemList);
		}
	}

	/**
	 * 解析历史数据，组织成List
	 *
	 * @param isCloud
	 *            :true - 云图书，false-本地图书
	 */
	private void getListItemData(ReadHistory readhistory, boolean isCloud) {
		// Adds one ListItem per record to dataModel, walking from the last index down to 0. The
		// type bits are 1 for a KOT file, 2 for an updated KOT, 8 for an APK and 0x10 for a KOT
		// that can be read offline.
		if (readhistory != null) {
			Resources res = mContext.getResources();
			if (readhistory != null && readhistory.records != null
					&& readhistory.records.size() > 0) {
				int size1 = readhistory.records.size();
				for (int m = size1 - 1; m >= 0; m--) {
					BookUrl bookUrl = readhistory.get(m);

					KJFileUrl url = null;
					// A composite URL names its container in filePath, so the book name comes from
					// there; otherwise it comes from the raw url.
					if (bookUrl != null && bookUrl.url != null) {
						url = KJFileUrl.parse(bookUrl.url);
					}

					String bookName = null;
					int type = 0;

					if (url != null && url.isCompositeFile()) {
						bookName = FileInfo.getFileName(url.filePath);
					} else {
						if (bookUrl != null) {
							bookName = FileInfo.getFileName(bookUrl.url);
						}
					}

					// Missing, empty or root names fall back to the recent-page string, so
					// bookName is never null below.
					if (bookName == null || bookName.length() == 0
							|| bookName.equalsIgnoreCase("/")) {
						bookName = mContext
								.getString(R.string.recent_page_memory);
					}

					String title;
					// Example: the name story.KOT gives the title story and the extension KOT; a
					// name with no dot keeps the whole name as the title and leaves extName null.
					int extPos = bookName.lastIndexOf('.');
					String extName = null;
					if (extPos != -1) {
						title = bookName.substring(0, extPos);
						extName = bookName.substring(extPos + 1);
						if (extName != null) {
							if (extName.equalsIgnoreCase("KOT")) {
								type |= 1;
								if (bookUrl.isUpdated) {
									type |= 2;
								}
								int oid = 0;
								// For KOT books innerFilePath is read as an int id through
								// Integer.parseInt, which throws on text that is not a number.
								if (!StringUtil.isEmpty(url.innerFilePath)) {
									oid = Integer.parseInt(url.innerFilePath);
								}
								// Offline readability is checked only when a user is known; once
								// set, isCanOfflineRead stays true on the record.
								if (!StringUtil.isEmpty(userName)) {
									if (KOCFileUtil.canOfflineReadInWholeKOC(
											mContext, userName,
											title,
											Long.toString(bookUrl.netBookId),
											oid)) {
										bookUrl.isCanOfflineRead = true;
									}
								}
								if (bookUrl.isCanOfflineRead) {
									type |= 0x10;
								}
							} else if (extName.equalsIgnoreCase("apk")) {
								type |= 8;
							}
						}
					} else {
						title = bookName;
					}

					Drawable cover;
					Bitmap faceBook = null;
					// A stored face image for the book id takes priority over every other cover
					// source.
					if (ValueUtil.isNotEmpty(bookUrl)) {
						long bookId = bookUrl.bookId;
						faceBook = StorageService.instance().getFaceBook(bookId);
					}
					String coverUrl = null;
					boolean hasfaceBook = false;
					if (faceBook != null) {
						hasfaceBook = true;
						cover = new BitmapDrawable(res, faceBook);
					} else {
						long coverId = 0;
						if (bookUrl == null || !bookUrl.isValid()) {
							if (bookName.length() > 0) {
								coverId = bookName.hashCode();
							}
							if (coverId < 0) {
								coverId = -coverId;
							}

						} else {
							coverId = bookUrl.bookId;
						}

						// Starts from the default cover. KOT books with a user get a remote
						// coverUrl and keep the default image here; other books swap in a decoded
						// local cover file when one exists.
						Bitmap btm = ImageUtil.readBitMap(res,
								COVER_ID);
						if ((type & 1) != 0
								&& !StringUtil.isEmpty(userName)) {
							coverUrl = StorageService.instance().getBookFaceUrl(
									userName, bookUrl.netBookId);
						} else {
							String coverPath = url == null ? null : bookShelfOperation.getCover(
									FileInfo.getFilePath(url.filePath),
									bookName, extName);
							if (coverPath != null) {
								File coverFile = new File(coverPath);
								// Errors are caught as well as exceptions, so an OutOfMemoryError
								// while decoding a large cover leaves the default image.
								try {
									if (coverFile.exists()) {
										Bitmap btm1 = BitmapFactory
												.decodeFile(coverPath);
										if (btm1 != null) {
											btm = btm1;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								} catch (Error e) {
									e.printStackTrace();
								}
							}
						}
						cover = new BitmapDrawable(res, btm);
					}

					ListItem item = new ListItem(cover, title, type, bookUrl,
							extName);
					item.setCloud(isCloud);
					// coverUrl is recorded only when no stored face image was used.
					if (!hasfaceBook && !StringUtil.isEmpty(coverUrl)) {
						item.coverUrl = coverUrl;
					}
					item.itemType = 0;
					item.deleteEnter();
					dataModel.add(item);
				}
			}
		}
	}

	/**
	 * Sort item for lastReadDate
	 */
	private ListDataModel sortModelByLastReadDate(ListDataModel model) {
		if (model == null)
			return null;

		List<ListItem> itemList = model;
		if (ValueUtil.isListEmpty(itemList))
			return null;

		// The property applies to the whole process, and it is set again before every sort.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		try {
			// Orders by the lastReadDate strings in descending order: the string that sorts later
			// comes first. Collections.sort is stable, so equal dates keep their relative order.
			Collections.sort(itemList, new Comparator<ListItem>() {
				@Override
				public int compare(ListItem lhs, ListItem rhs) {
					BookUrl book1 = (BookUrl) lhs.tag;
					BookUrl book2 = (BookUrl) rhs.tag;
					String readDate1 = book1.lastReadDate;
					String readDate2 = book2.lastReadDate;
					int flag = readDate1.compareTo(readDate2);
					if (flag > 0) {
						return -1;
					} else if (flag < 0) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		} catch (Exception e) {
		}

		// Any exception from the comparator is swallowed, and the same model is still returned.
		return (ListDataModel) itemList;
	}

	public void setAdapter() {
		// Builds a new adapter on the current dataModel and attaches it to the view that isList
		// selects; exceptions are ignored.
		try {
			adapter = new AllBookShelfAdapter(mContext, dataModel,
					isList, true);

			setBookView();
		} catch (Exception e) {

		}
	}

	private void setBookView() {
		// One adapter serves both views; only the selected view is visible and given the adapter.
		if (isList) {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);

			listView.setAdapter(adapter);
		} else {
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			gridView.setAdapter(adapter);
		}

	}

	public void switchBookShelfView() {
		try {
			// The model is rebuilt only when it is missing; otherwise the current items are shown
			// in the new style.
			if (dataModel == null) {
				dataModel = new ListDataModel();
				getListDataModel();
			}
			adapter.setDatas(dataModel);
			adapter.notifyDataSetChanged();
			setBookView();
		} catch (Exception e) {

		}
	}

	private void updateApkDownloadProgress(int progress) {
		// The APK download is tracked under the key apk; the index stored with it decides which
		// row is redrawn.
		DownStepInfo info = ChapterDownloadUtil.getDownLoadingInfo("apk");
		if (info != null) {
			info.progress = progress;
			updateBookProgressView(info);
		}
	}

	public void updateProgress(DownStepInfo info) {
		if (info != null) {
			ListItem item;
			// Linear scan for the first item whose tag's toString contains BookUrl and whose
			// netBookId matches the download; its position becomes info.index. With no match, no
			// view is updated.
			for (int i = 0; i < dataModel.size(); i++) {
				item = dataModel.get(i);
				Object tag = item.tag;
				if (tag != null && tag.toString().contains("BookUrl")) {
					BookUrl rec = (BookUrl) tag;
					if (String.valueOf(rec.netBookId).equals(info.bookID)) {
						info.index = i;
						updateBookProgressView(info);
						break;
					}
				}
			}
		}
	}

	private void updateBookProgressView(DownStepInfo info) {
		int updateIndex = info.index;
		int progress = info.progress;
		int max = info.maxProgress;

		// Positions are adapter positions; the child index is their offset from the first visible
		// position. Example: with 3 as the first visible position, index 5 gives child 2. Items
		// outside the visible range are left alone.
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();

		if (!isList) {
			firstVisiblePosition = gridView.getFirstVisiblePosition();
			lastVisiblePosition = gridView.getLastVisiblePosition();
		}

		if (updateIndex >= firstVisiblePosition
				&& updateIndex <= lastVisiblePosition) {
			View view;
			AllBookShelfAdapter.HeaderHolder hh;
			AllBookShelfAdapter.ViewHolder vh;
			if (isList) {
				view = listView.getChildAt(updateIndex - firstVisiblePosition);
				if (view != null
						&& view.getTag() instanceof AllBookShelfAdapter.ViewHolder) {
					vh = (AllBookShelfAdapter.ViewHolder) view.getTag();
					vh.progressBar.setVisibility(View.VISIBLE);
					vh.progressBar.setMax(max);
					vh.progressBar.setProgress(progress);
					vh.status.setText("图书下载中...");
					// A full bar is hidden with INVISIBLE, which keeps its space in the row.
					if (max == progress) {
						vh.progressBar.setVisibility(View.INVISIBLE);
					}
				} else if (view != null
						&& view.getTag() instanceof AllBookShelfAdapter.HeaderHolder) {
					// Header rows have their own bar in HeaderHolder. List rows also get the
					// downloading status text; grid cells get only the bar.
					hh = (AllBookShelfAdapter.HeaderHolder) view.getTag();
					hh.headPBar.setVisibility(View.VISIBLE);
					hh.headPBar.setMax(max);
					hh.headPBar.setProgress(progress);
					if (max == progress) {
						hh.headPBar.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				view = gridView.getChildAt(updateIndex - firstVisiblePosition);

				if (view != null
						&& view.getTag() instanceof AllBookShelfAdapter.ViewHolder) {
					vh = (AllBookShelfAdapter.ViewHolder) view.getTag();
					vh.progressBarInGrid.setVisibility(View.VISIBLE);
					vh.progressBarInGrid.setMax(max);
					vh.progressBarInGrid.setProgress(progress);
					if (max == progress) {
						vh.progressBarInGrid.setVisibility(View.INVISIBLE);
					}
				} else if (view != null
						&& view.getTag() instanceof AllBookShelfAdapter.HeaderHolder) {
					hh = (AllBookShelfAdapter.HeaderHolder) view.getTag();
					hh.headPBar.setVisibility(View.VISIBLE);
					hh.headPBar.setMax(max);
					hh.headPBar.setProgress(progress);
					if (max == progress) {
						hh.headPBar.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	public void startReader(String bookPath) {
		startReader(bookPath, -1);
	}

	public void startReader(String bookPath, long bookId) {
		// Tries the plugin first; only a result of 0 falls back to TorsaZaLauncher with request
		// code 102. The one-argument form passes -1 as the book id.
		if (PluginUtil.startPlugin((Activity) mContext, bookPath,
				176) == 0) {
			TorsaZaLauncher.launch((Activity) mContext,
					bookPath, bookId, 102);
		}
	}

	public boolean isApkInstalled(String apkName) {

		// Matches on a substring of the launcher label, not on the package name, so any launchable
		// app whose label contains apkName counts.
		PackageManager pm = mContext.getPackageManager();
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);

		boolean installed = false;
		List<ResolveInfo> ResolveInfos = pm.queryIntentActivities(it, 0);
		Collections.sort(ResolveInfos, new ResolveInfo.DisplayNameComparator(
				pm));

		for (ResolveInfo reInfo : ResolveInfos) {
			String appLabel = (String) reInfo.loadLabel(pm);
			if (appLabel.contains(apkName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.ibtn_search:
				// Search needs the network first and then a login; ApplicationInfo.logined decides
				// whether the page opens.
				if (!AndroidHardware.networkIsAvailable(mContext)) {
					ApplicationInfo.youNeedToOpenNet(mContext);
				} else {
					if (ApplicationInfo.logined(mContext)) {
						Intent intent = new Intent(mContext,
								SearchPageActivity.class);
						mContext.startActivity(intent);
					}
				}
				break;
			case R.id.ibtn_shelf_user:
				SignManager.getInstance().openSignCenter(mContext);
				break;
			case R.id.btn_add_more_book:
				// The dialog's button closes it and calls gotoBookStore when a listener is set.
				DialogUtils.showMoreBookDialog(mContext, new OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils.dismiss();
						if (ValueUtil.isNotEmpty(storeListener)) {
							storeListener.gotoBookStore();
						}
					}
				});
				break;

			case R.id.ibtn_more:
				// The menu is anchored to the more button and gets the current layout style.
				bookShelfOperation.showDialog(isList, titleBar.getMoreBtn());
				break;
			case R.id.commend_title_layout:

				// A title tap toggles the panel; opening it this way still schedules the
				// auto-close.
				if (commendShow) {
					hideCommend();
				} else {
					showCommend(true);
				}

				break;
		}
	}

	/**
	 * Shared by both click handlers; a click on a position past the end keeps the tag from the
	 * previous click.
	 */
	Object tag = null;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if (bookShelfOperation != null) {
			// Passes the merged history and the pressed position to the operation before any
			// check, so its menu commands act on this item.
			bookShelfOperation.setDatas(history, dataModel, position, isCloud);
			if (!ValueUtil.isListEmpty(dataModel)) {
				int size = dataModel.size();
				if (position > size - 1) {
					return false;
				}
				try {
					// Position 0 with a tag that is not a BookUrl is the advert item. The long
					// press is consumed, and when books follow it, the advert handler runs and
					// refreshes the shelf when it finishes.
					if (position == 0) {
						ListItem item = dataModel.get(position);
						if(item!=null){
							tag = item.tag;
						}
						if (tag != null && !(tag instanceof BookUrl)) {
							if (size > 1) {
								AdverInfoManager.getInstance().doAdvertLongClick(mContext,  new NBSApiCallback() {

                                    @Override
                                    public void onFinished(Object result) {
                                        refresh();
                                    }
                                });
							}

							return true;
						}
					}

					// The last position opens the add-more-books dialog instead of the manage
					// menu.
					if (position == size - 1) {
						DialogUtils.showMoreBookDialog(mContext,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										DialogUtils.dismiss();
										if (ValueUtil.isNotEmpty(storeListener)) {
											storeListener.gotoBookStore();
										}
									}
								});
					} else {
                        ListItem item = dataModel.get(position);
                        // A menu choice arrives as an Integer command and is passed to onMenuCmd.
                        DialogUtils.showManagerBookDialog(mContext, item, new UIListener() {
                            @Override
                            public void notifyUI(Object... object) {
                                int msg = (Integer) object[0];
                                bookShelfOperation.onMenuCmd(msg);
                            }
                        });

                        // Also gives ReadHistoryData a listener that issues the delete command
                        // through the same operation.
                        ReadHistoryData.getInstance().setUIListener(new UIListener() {
                            @Override
                            public void notifyUI(Object... object) {
                                bookShelfOperation.onMenuCmd(R.string.recent_page_delete);
                            }
                        });
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}

		// Returns false when there is no operation or the model is empty, so the view treats the
		// press as unhandled.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// JSCatch.isJustClick filters repeated taps, and a filtered tap does nothing.
		if (JSCatch.isJustClick()) {
			return;
		} else {
			int size = dataModel.size();
			if (position == size - 1) {
				DialogUtils.showMoreBookDialog(mContext, new OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils.dismiss();
						if (ValueUtil.isNotEmpty(storeListener)) {
							storeListener.gotoBookStore();
						}
					}
				});
			} else {
				ListItem item = null;
				if (position < size) {
					item = dataModel.get(position);
					if(item!=null){
						tag = item.tag;
					}
				}
				// Tags that are not a BookUrl, such as the advert item's, are ignored.
				if (tag != null && tag instanceof BookUrl) {
					BookUrl rec = (BookUrl) tag;
					KJFileUrl url = KJFileUrl.parse(rec.url);
					if (url != null) {
						// The PDF plugin entry installs the plugin; when that returns false, a
						// toast says the plugin is already enabled.
						if (pdfPath.equalsIgnoreCase(rec.url)) {
							if (!PluginUtil.installPdfPlugin(mContext)) {
								Toast2.makeText(mContext, "此插件已经开启！",
										1000).show();
							}
						} else {
							initReader(rec);
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the url and checks for the PDF entry again, then sends KOT files to onlineBook and
	 * everything else to offlineBook.
	 */
	private void initReader(BookUrl rec) {
		KJFileUrl url = KJFileUrl.parse(rec.url);
		if (url != null) {
			if (pdfPath.equalsIgnoreCase(rec.url)) {
				if (!PluginUtil.installPdfPlugin(mContext)) {
					Toast2.makeText(mContext, "此插件已经开启！", 1000)
							.show();
				}
			} else {
				String initPath2 = url.getRealFilePath2();
				String extName = FileInfo.getFileExeName(url.filePath);
				// A KOT extension means an online book opened through ChargeCenter; any other file
				// must exist locally.
				boolean isOnline = extName != null
						&& extName.equalsIgnoreCase("KOT");

				if (isOnline) {
					onlineBook(rec, url);
				} else {
					offlineBook(rec, url, initPath2);
				}
			}
		}
	}

	private void onlineBook(BookUrl rec, KJFileUrl url) {
		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object result) {
				// When the open finishes, the updated flag is cleared and the volume update time
				// is stored, so the record is not treated as updated again.
				if (rec.isUpdated) {
					rec.isUpdated = false;
					StorageService.instance().updateVolumeUpdateTime(userName,
							rec.netBookId);
				}
			}

		};

		// An updated book's local file is deleted only when the network is up, so without a
		// network the old copy can still open.
		if (rec.isUpdated && AndroidHardware.networkIsAvailable(mContext)) {
			FileSystem.deleteFile(url.filePath);
		}

		ChargeCenter chargeCenter = new ChargeCenter(mContext);
		chargeCenter.BookshelfOpen(mContext, rec.netBookId, callback, false);
	}

	private void offlineBook(BookUrl rec, KJFileUrl url, String initPath2) {
		// A plain file at the path, or a directory holding innerFilePath, counts as present.
		// Example: a directory path with innerFilePath 3 needs path plus /3 to exist.
		if (FileSystem.fileIsExist(initPath2)
				|| (FileSystem.dirIsExist(initPath2) && FileSystem
						.fileIsExist(initPath2 + "/" + url.innerFilePath))) {
			// Supported formats are also passed to UIFactory.addToShelf before the reader starts.
			if (PluginUtil.isSupported(rec.url)) {
				UIFactory.addToShelf((Activity) mContext, rec.url);
			}
			startReader("file://" + rec.url, rec.netBookId);
		} else {
			Toast2.makeText(mContext,
					mContext.getString(R.string.tips_open_file_failed),
					1000).show();
		}
	}

	@Override
	public void refreshShelf() {
		refresh();
	}

	@Override
	public void refreshStyle(boolean isList) {
		// Both the field and the adapter flag change before switchBookShelfView rebinds the
		// adapter.
		this.isList = isList;
		adapter.isList = isList;
		switchBookShelfView();
	}

	private IDownloadTaskObserver observer = new IDownloadTaskObserver() {
		@Override
		public synchronized void update(int state, int progress, int max_progress, String downUrl,String msg) {
			// Cancelled tasks are ignored, and a failed APK download posts a refresh message.
			// Progress of exactly 100 posts nothing.
			if(progress!=DownloadService.TASK_CANCEL) {
				MLog.d("HOME_SHELF", "update PROGRESS:" + progress + ":max:" + max_progress + ":downUrl:" + downUrl);
				if (progress != DownloadService.TASK_APK_FAILED) {
					if (progress != 100) {
						Message message = Message.obtain();
						// URLs under the APK update prefix report APK progress in arg1; every
						// other URL is treated as a book download.
						if(downUrl.contains("http://update.example/hdApk/")){
							if(progressHandler!=null){
								message.what = AllBookShelfRefactor.DOWNLOAD_APK;
								message.arg1 = progress;
								progressHandler.sendMessage(message);
							}
						}else{
							// the book id is the path segment after the first one of the download url
							int index = downUrl.indexOf("/", 7);
							index = downUrl.indexOf("/",index+1);
							int endIndex = downUrl.indexOf("/",index+1);
							String bookID = null;
							if(endIndex>0)
								bookID = downUrl.substring(index+1,endIndex);

							if(bookID!=null){
								DownStepInfo info = new DownStepInfo(downUrl,bookID,progress,max_progress);
								if(progressHandler!=null){
									message.what = DOWNLOAD_BOOK;
									message.obj = info;
									progressHandler.sendMessage(message);
								}
								// A finished download also rebuilds the whole shelf.
								if(progress==max_progress){
									refresh();
								}
							}
						}
					}
				} else {
					// Failure messages are posted only for URLs that contain .apk.
					if(downUrl!=null&&downUrl.contains(".apk")){
						if(progressHandler!=null) {
							Message	message = Message.obtain();
							message.what = DOWNLOAD_APK_FAILED;
							progressHandler.sendMessage(message);
						}
					}
				}
			}
		}
	};

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The home pager adds the shelf again after the user centre tab; its list and grid mark
		// their data changed when attached and ignore touches until they are laid out again.
		listView.requestLayout();
		gridView.requestLayout();
		// Only the non-cloud shelf registers. onDetachedFromWindow removes the same observer under
		// the same condition, so the two must stay paired.
		if (!isCloud) {
			DownloadService mgr = DownloadService.instance();
			if (mgr != null) {
				mgr.addObserver(observer);
			}
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isCloud) {
			DownloadService.instance().removeObserver(observer);
		}
	}

	private void setGuideTitleImg(boolean isSign) {
		Drawable drawable = null;
		if (!isSign) {
			// setCompoundDrawables draws nothing without bounds, so the bounds are set from the
			// drawable's minimum size.
			drawable = getResources().getDrawable(R.drawable.shelf_reconmend);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		guideTitle.setCompoundDrawables(drawable, null, null, null);
	}

	private void commendShowSet(boolean isSign, String title) {
		// The title row must be visible before showCommend runs, because showCommend checks that
		// visibility.
		setGuideTitleImg(isSign);
		guideTitle.setText(title);
		guideTitleLayout.setVisibility(View.VISIBLE);
		showCommend(false);
	}

	@Override
	public void onRefreshTitle(String title) {
		commendShowSet(false, title);
	}

	@Override
	public void onRefreshShelf() {
		refresh();
	}

	/**
	 * Left empty, so advert failures in preloadAdvert only log.
	 */
	@Override
	public void onShowSignView() {
	}

	private View mBackView;

	/**
	 * 是否显示返回按键
	 */
	@Override
	public void hideBack(boolean hide) {

		if (mBackView != null) {

			// A hidden back view goes with the list-selector icon on the more button; a visible
			// one goes with the open-list icon.
			if (hide) {
				mBackView.setVisibility(View.GONE);
				titleBar.getMoreBtn().setImageResource(
						R.drawable.liebiao_selector);
			} else {
				mBackView.setVisibility(View.VISIBLE);
				titleBar.getMoreBtn().setImageResource(R.drawable.shelf_list_open);
			}
		}
	}
}
