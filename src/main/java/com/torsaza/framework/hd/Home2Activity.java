/*
 * Runs the app's home screen: a three-page pager (shelf, store tab, user-center tab) switched by a
 * bottom icon toolbar, plus handling of launch intents, the back and menu keys and results from
 * child activities. onCreate builds the pages only when two permissions pass, then sends the start
 * intent through checkOutsideLaunch; onNewIntent sends later intents the same way. Much of the
 * work goes through the default EventBus: handlers tagged "onResume", "openTokenWeb",
 * "onActivityResult", "OnLoadBookStore" and others run on the main thread, some posted from
 * background threads here. Static state in ApplicationInfo and AppManager (exitTime, currentPage,
 * reload flags) links this screen to the rest of the app, and onDestroy's exitTime drives
 * onCreate's leftover-process check.
 */
package com.torsaza.framework.hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.FenTuiBookUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.service.DownLoadAPKService;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserInfoEditActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.IconToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.OnToolbarItemClickListener;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BaseViewPager;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PagerAdapter;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PopupSimpleActionBar;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;
import com.torsaza.framework.os.android.ui.view.BindPhoneDiaolog;
import com.torsaza.framework.os.android.ui.view.FuliDialog;
import com.torsaza.framework.os.android.ui.view.GDTShowDialog;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.sign.SignNewUserDlg;

import java.io.File;
import java.net.URLEncoder;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

@SuppressLint("NewApi") public class Home2Activity extends Activity {

	private static final int EDIT_USER_PAGE = 12345;

	private static final int UNREGISTER_TIME = 1000 * 60 * 10;// 10min

	private static final int SMS_TIME = 60000;

	/**
	 * Page indexes into pages[] and the pager; they also match toolbar items 0 to 2, because the
	 * toolbar click derives the index from the view id offset.
	 */
	private static final int BOOKSHELF_PAGE = 0;

	private static final int BOOKSTORE_PAGE = 1;

	private static final int USERCENTER_PAGE = 2;

	/**
	 * Intent extra key; onCreate passes its value to ApplicationInfo.isLogined and, when the
	 * intent has no flag/url extras and the value is not empty, to AppManager.setSdkUserId.
	 */
	public static String USER_ID_INFO_FOR_REGISTER = "com.torsaza.framework.register.info";

	/**
	 * Intent extra key whose value onCreate copies into ApplicationInfo.channelID; a missing extra
	 * stores null.
	 */
	public static String TORSAZA_CHANNEL_ID = "com.torsaza.register.sdk_channelid";

	/**
	 * Set on return from the network-settings request or request codes 170, 161 and 102; the next
	 * bookShelfOnFocus then runs the shelf's cached-data refresh once instead of onFocus and
	 * clears it.
	 */
	private boolean needRefreshFaceBook;

	/**
	 * Built in initalListener; given to the shelf page, and onResultNotify uses it for result 2005
	 * to jump to the store.
	 */
	private AllBookShelfRefactor.OnBookStoreListener storeListener;

	/**
	 * True when more than a day has passed since the stored booklist-tips time; drives the tip on
	 * toolbar item 3.
	 */
	private boolean isShowBooklist = false;

	private IconToolbar toolbar;

	private ViewPager viewPager;

	/**
	 * Three views indexed by the page constants; the pager adapter serves them directly, so its
	 * count is 3 once createUI has run.
	 */
	private View pages[];

	private BookStorePage bookStorePage;

	private AllBookShelfRefactor bookshelfPage;

	/**
	 * The launching intent, kept from onCreate and passed to checkOutsideLaunch.
	 */
	private Intent outIntent;

	private UserLogingRegisterManager mUserLogingRegisterManager;
	
	private final int SPLASH_ACTIVITY = 77777;
	
	@Override
	protected void onDestroy() {

		try{
		
			super.onDestroy();

			// Records the exit moment; if this process is still alive when onCreate runs again,
			// that value makes it end the process. Both logout callbacks and both catch blocks
			// reset it to -1.
			ApplicationInfo.exitTime = System.currentTimeMillis();

			EventBus.getDefault().unregister(this);

			OnlineUpdateVerionManager.getInstance().removeCheckUpdateTask();

			ApplicationInfo.stopService();

			// Saves the shelf's isList style through StorageService.
			StorageService.writeShelfStyle(this, bookshelfPage.isList);

			// Clears the static loading flags; OnLoadBookStoreMain checks loadingBookstore before
			// loading the main store.
			if (bookStorePage != null) {

				ApplicationInfo.loadingBookstore = false;
				ApplicationInfo.loadingUserPage = false;

				bookStorePage = null;
			}

			// Both callbacks reset exitTime and end the process with System.exit(0), whether
			// logout succeeds or fails.
			ApplicationInfo.nbsApi.logout(this, new NBSApiCallback<Object>() {
				@Override
				public void onFailed(NBSError err) {
					ApplicationInfo.exitTime = -1;
					System.exit(0);

				}

				@Override
				public void onFinished(Object result) {
					ApplicationInfo.exitTime = -1;
					System.exit(0);

				}
			});

			// A download still in progress leaves a partial APK; its file is deleted if it exists,
			// and the downloading flag is cleared in every case.
			if (DownLoadAPKService.isDowning()) {

				String fileSavePath = DownLoadAPKService.getApkSavePath();

				if (fileSavePath != null) {

					File file = new File(fileSavePath);

					if (file.exists()) {

						FileSystem.deleteFile(fileSavePath);
					}
				}
			}
			DownLoadAPKService.setDowning(false);
		
		}catch (Error e) {
			// Any failure resets exitTime, so the next onCreate does not treat the process as a
			// leftover exit.
			ApplicationInfo.exitTime = -1;
			
		}catch(Exception e2){
			ApplicationInfo.exitTime = -1;
		}
		
	}

	@Override
	public void onResume() {

		super.onResume();

		// Clears the fullscreen flag and re-applies brightness for the current day or night mode
		// each time this screen returns.
		setGolbalFullScreeen();

		setGolbalDayMode();

		// Only when AppManager records page 0 (the shelf). Posting defers the check until after
		// the current frame, and the "onResume" event is sent only when a token exists;
		// onResumeMAIN then refreshes the shelf.
		if (AppManager.getInstance().currentPage == 0) {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if ((ApplicationInfo.nbsApi).getToken() != null) {
						EventBus.getDefault().post(new BaseEvent(), "onResume");
					}
				}
			});
		}

		checkWapSearchActivity();

		// One-shot flag: refreshes the store page with false, then clears it whether or not the
		// page exists.
		if (AppManager.getInstance().isNeedReloadUserInfo) {
			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}

			AppManager.getInstance().isNeedReloadUserInfo = false;
		}
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "onResume")
	private void onResumeMAIN(BaseEvent baseEvent) {
		bookShelfOnFocus();
	}

	/**
	 * Reached from the "onResume" event and when the pager lands on the shelf page. It either runs
	 * the cached-data refresh once after needRefreshFaceBook was set or calls onFocus, then
	 * re-checks the sign-in state.
	 */
	public void bookShelfOnFocus() {

		if (bookshelfPage != null && bookshelfPage.bookShelfOperation != null) {

			if (needRefreshFaceBook) {
				// 进入联网脸书的缓存
				bookshelfPage.bookShelfOperation.refreshFaceBook();

				needRefreshFaceBook = false;

			} else {

				bookshelfPage.bookShelfOperation.onFocus();

			}

		}

		checkSignState();

	}

	private void checkWapSearchActivity() {
		// One-shot flag: coming back from the search page returns the pager to the shelf.
		if (AppManager.getInstance().isFromSearchWapActivity) {
			AppManager.getInstance().isFromSearchWapActivity = false;
			if (viewPager != null) {
				viewPager.setCurrentItem(BOOKSHELF_PAGE);
			}

		}

	}

	private void setGolbalFullScreeen() {

		WindowManager.LayoutParams attr = getWindow().getAttributes();

		// Clears only the fullscreen bit and keeps all other window flags.
		attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

		getWindow().setAttributes(attr);

	}

	private void setGolbalDayMode() {

		// Night mode pins brightness to 15. Day mode copies the system brightness scaled by 100
		// when auto brightness is off (0.4 gives 40), or passes -1 when it is on.
		if (ApplicationInfo.getDayOrNeightMode()) {

			AndroidHardware.setActivityBrightness(this, 15);

		} else {

			if (!AndroidHardware.isAutoBrightness(this)) {

				AndroidHardware.setActivityBrightness(this, (int) (AndroidHardware.getSystemBrightness(this) * 100.0F));

			} else {

				AndroidHardware.setActivityBrightness(this, -1);

			}

		}

		// setImageNight uses img_night_model, which createUI sets.
		setImageNight();
	}

	private void checkUserPage() {

		// Refreshes only when the store page's tab 1 is selected and AppManager flags a user-info
		// change; the flag is cleared after the refresh. Reached for request code 12345.
		if (bookStorePage.curSelIndex == 1 && AppManager.getInstance().isUserInfoChange) {

			bookStorePage.refresh();

			AppManager.getInstance().isUserInfoChange = false;
		}
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Rebuilds the shelf after a configuration change such as rotation.
		if (bookshelfPage != null) {

			bookshelfPage.refresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Starts the service before the leftover-process check, so it runs even when that check
		// ends the process.
		ApplicationInfo.startService(this);

		// Creates the app's root directory off the main thread; a failure is only printed and does
		// not stop startup.
		Thread thread = new Thread() {

			@Override
			public void run() {

				try {

					StorageService.initAppRootDir();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			
		};

		thread.start();

		EventBus.getDefault().register(this);

		// 上次退出后进程仍在时，直接结束进程
		if (ApplicationInfo.exitTime != -1) {
			// A set exitTime means onDestroy ran in this still-living process. More than 30
			// seconds later (e.g. 40,000 ms) it resets the value and calls System.exit(0); within
			// 30 seconds it kills its own pid. In both cases super.onCreate is never reached.
			if (System.currentTimeMillis() - ApplicationInfo.exitTime > 30 * 1000) {
				ApplicationInfo.exitTime = -1;
				System.exit(0);
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {

			super.onCreate(savedInstanceState);



			outIntent = getIntent();

			createUI();

			// Starts the update check that onDestroy removes.
			OnlineUpdateVerionManager.getInstance().checkUpdate(this, OnlineUpdateVerionManager.ENTRY_SPLASH_START);

			// An intent with both "flag" and "url" extras is kept in intent2 and its register id
			// is not stored; otherwise a non-empty register id goes to AppManager. isLogined runs
			// in both cases, possibly with null.
			Intent intent = getIntent();
			if (null != intent) {

				String registerId = intent.getStringExtra(USER_ID_INFO_FOR_REGISTER);
				ApplicationInfo.channelID = intent.getStringExtra(TORSAZA_CHANNEL_ID);

				Bundle bundle = intent.getExtras();
				if (null != bundle && bundle.containsKey("flag") && bundle.containsKey("url")) {

					intent2 = getIntent();

				} else if (!TextUtils.isEmpty(registerId)) {

					AppManager.getInstance().setSdkUserId(registerId);

				}
				// The device login starts here, with the start screen's register id; the shelf's
				// refresh on return waits for it.
				ApplicationInfo.isLogined(this, registerId);
			}

			// Pushed onto ActivityStack only on the normal start path.
			ActivityStack.getInstance().pushActivity(this);

			// The start intent (a book handed in with VIEW, a link, a push) is handled here too,
			// not only in onNewIntent.
			checkOutsideLaunch(outIntent);
		}
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "refreshBookshelf")
	public void refreshBookshelf(BaseEventNew baseEventNew) {
		// Only tagInt 1 acts: switches to the shelf and syncs for a logged-in user name. The tag
		// string "preloadBooks" hides the sync dialog; with a null nbsApi or an empty name no sync
		// runs.
		if (baseEventNew != null && baseEventNew.tagInt == 1) {
			viewPager.setCurrentItem(BOOKSHELF_PAGE);

			Boolean isShowSyncDiag = true;
			if ("preloadBooks".equals(baseEventNew.tagString)) {
				isShowSyncDiag = false;
			}

			String userName = null;
			if (ApplicationInfo.nbsApi != null) {
				userName = ApplicationInfo.nbsApi.getUserName();
			}

			if (!StringUtil.isEmpty(userName)) {
				SyncUtil.getInstance().sync(this, userName, true, isShowSyncDiag);
			}
		}
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "setLoadWap")
	public void refreshWapView(BaseEventNew baseEventNew) {
		// On tagInt 1, loadWapView loads the store page only for a logged-in user and an existing
		// page.
		if (baseEventNew != null && baseEventNew.tagInt == 1) {
			loadWapView();

		}
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "showNewUserDlg")
	public void showNewUserGiftDlg(BaseEventNew baseEventNew) {
		// On tagInt 1, refreshes the store only when its tab 1 is selected.
		if (baseEventNew != null && baseEventNew.tagInt == 1) {

			if (bookStorePage.curSelIndex == 1) {

				bookStorePage.refresh(false);

			}

		}
	}

	/**
	 * 刷新签到信息
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "refreshSignData")
	public void refreshSignData(BaseEventNew baseEventNew) {
		// Acts only on tagInt 1.
		if (baseEventNew != null && baseEventNew.tagInt == 1) {

			bookshelfPage.refreshSignDatas();

		}
	}

	/**
	 * Latest intent carrying both "flag" and "url" extras, set in onCreate and onNewIntent.
	 */
	private Intent intent2 = null;

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A running instance receives later launch intents here; they pass the same extras check
		// and then checkOutsideLaunch, and any exception is swallowed so a bad intent does not
		// crash the screen.
		try {

			Bundle bundle = intent == null ? null : intent.getExtras();
			if (null != bundle && bundle.containsKey("flag") && bundle.containsKey("url")) {

				intent2 = intent;
			}

			checkOutsideLaunch(intent);

		} catch (Exception e) {
			
		}

	}

	private void createUI() {

		// Both permissions are required; otherwise the activity finishes without a content view
		// and the page fields stay null.
		if (AndroidHardware.check(this, AndroidHardware.PERM_INTERNET) && AndroidHardware.check(this, AndroidHardware.PERM_READ_PHONE)) {

			setContentView(R.layout.activity_home_2);
			
			pages = new View[3];

			// The shelf page is also published as ApplicationInfo.nbookShelfPage for other code.
			pages[BOOKSHELF_PAGE] = bookshelfPage = new AllBookShelfRefactor(this);

			bookshelfPage.preloadAdvert(this);

			ApplicationInfo.nbookShelfPage = bookshelfPage;

			// When the store page's callback finishes and user info is loaded, the user-info
			// editor opens; failures are ignored.
			bookStorePage = new BookStorePage(this, new NBSApiCallback<Object>() {
				@Override
				public void onFinished(Object result) {
					if (AppManager.getInstance().getUserInfo() != null) {
						startActivity(new Intent(Home2Activity.this, UserInfoEditActivity.class));
					}
				}

				@Override
				public void onFailed(NBSError err) {

				}
			});

			// Store tabs 0 and 1 become pager pages 1 and 2; bookstore() maps back with pos - 1.
			pages[BOOKSTORE_PAGE] = bookStorePage.getWapPage(0);
			pages[USERCENTER_PAGE] = bookStorePage.getWapPage(1);

			toolbar = (IconToolbar) findViewById(R.id.txt_toolbar);

			toolbar.initItem(0, R.drawable.shelf_shelf, R.drawable.shelf_shelf_p, 0);
			toolbar.initItem(1, R.drawable.shelf_bookstore, R.drawable.shelf_bookstore_p, 1);
			toolbar.initItem(2, R.drawable.shelf_admin_bottom, R.drawable.shelf_admin_bottom_p, 2);

			long lastTime = StorageService.readBookListTips(this);
			long curTime = System.currentTimeMillis();

			// Shows the tip when more than 24 hours (86,400,000 ms) have passed, e.g. a stored
			// time 25 hours ago gives true.
			isShowBooklist = curTime - lastTime > 24 * 60 * 60 * 1000;

			toolbar.setItemTips(3, isShowBooklist);

			toolbar.setPressed(BOOKSHELF_PAGE);

			toolbar.setOnClickListener(new OnToolbarItemClickListener() {

				@Override
				public void onClick(View v) {

					// Relies on the toolbar item ids being consecutive from toolbar_item1, so the
					// second item gives index 1. The switch has no animation; onPageSelected then
					// presses the same item again.
					int curSelIndex = v.getId() - R.id.toolbar_item1;
					toolbar.setPressed(curSelIndex);
					viewPager.setCurrentItem(curSelIndex, false);
				}
			});

			viewPager = (ViewPager) findViewById(R.id.view_flipper);

			// Must follow bookshelfPage's creation, since it hands the new listener to the shelf
			// page at once.
			initalListener();

			viewPager.setBookStore(bookStorePage);
			viewPager.setAdapter(pagerAdapter);

			viewPager.setOnPageChangeListener(onPageChange);

			viewPager.setCurrentItem(BOOKSHELF_PAGE);
			
			// setImageNight needs this view; setGolbalDayMode calls it again on every resume.
			img_night_model = (ImageView) findViewById(R.id.img_night_model);
			
			setImageNight();

		} else {

			finish();
		}
	}
	
	ImageView img_night_model;
	public void setImageNight() {
		
		// The overlay shows only in night mode; tapping it hides it and calls
		// ApplicationInfo.setBrightness. Each call sets a new listener, replacing the old one.
		if (ApplicationInfo.getDayOrNeightMode()) {
			
			img_night_model.setVisibility(View.VISIBLE);
			
		} else {
			img_night_model.setVisibility(View.GONE);
		}
		
		img_night_model.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				img_night_model.setVisibility(View.GONE);
				ApplicationInfo.setBrightness();
				
			}
		});
	}

	private void loadWapView() {

		// Loads the store page only for a logged-in user and an existing page.
		if (ApplicationInfo.logined(this)) {

			if (bookStorePage != null) {
				bookStorePage.loadWapPage();
			}
		}
	}

	private void openTest() {

		String fuli = ReferenceUtils.getStringByKey(this, "Fuli");

		if (fuli != null && !fuli.equalsIgnoreCase("")) {
			if(((fuli.equalsIgnoreCase("false")))){
			}
			
		}

	}

	private FuliDialog dialog;

	private void showFuliDialog() {

		dialog = new FuliDialog(this);

		dialog.setStoreListener(storeListener);

		dialog.show();

	}

	private boolean checkOutsideLaunch(Intent intent) {
		boolean result = false;
		// Returns true when a book was opened or a custom-scheme link was consumed. Order:
		// custom-scheme link, then flag/url message, then VIEW action (file or content), else
		// resuming the most recent book. Any Exception or Error, such as a data Uri with no
		// scheme, returns false.
		if (intent != null) {
			try {
				String action = intent.getAction();
				Bundle bundle = intent.getExtras();
				Uri outUri = intent.getData();
				if (outUri != null && outUri.getScheme().equalsIgnoreCase("torsaza") && outUri.getHost().equalsIgnoreCase("com.the9.reader")) {
					// 开卷通知
					String bid = outUri.getQueryParameter("id");

					String oidString = outUri.getQueryParameter("oid");

					// A missing or non-numeric oid throws here and the launch returns false
					// without opening; negative values are clamped to 0.
					int oid = Integer.parseInt(oidString);

					if (oid < 0) {
						oid = 0;
					}
					// Without network it only prompts; without login nothing opens. Either way the
					// link counts as consumed.
					if (!AndroidHardware.networkIsAvailable(this)) {
						ApplicationInfo.youNeedToOpenNet(this);

						// 判断是否登陆
					} else if (ApplicationInfo.logined(this)) {
						if (!StringUtil.isEmpty(bid)) {
							FenTuiBookUtil fenTuiBookUtil = new FenTuiBookUtil(this);
							fenTuiBookUtil.openBook(bid, "0", oid);
						}
					}
					result = true;

				} else {
					// Only "flag" is required here; a missing "url" gives null, and openTokenWeb
					// ignores an empty url.
					if (null != bundle && bundle.containsKey("flag")) {
						String url = bundle.getString("url");
						onXiaoMiMessage(url);
					}

					if (Intent.ACTION_VIEW.equals(action)) {
						String openBookPath = intent.getDataString();
						if (openBookPath != null) {
							// 邮箱传过来的名字不能有空格。。。
							openBookPath = Uri.decode(openBookPath);
							// Uri.decode has already turned escapes such as %20 into spaces.
							if (openBookPath.startsWith("file:/")) {
								// 本地的书
								openBookPath = openBookPath.substring(openBookPath.startsWith("file://") ? 7 : 5);
								// Only supported formats are added to the shelf; the history
								// lookup decides whether the reader also gets the net book id.
								if (PluginUtil.isSupported(openBookPath)) {
									UIFactory.addToShelf(this, openBookPath);
								}
								BookUrl url = ApplicationInfo.history.find(new BookUrl(openBookPath));
								if (url != null && url.netBookId != 0) {
									bookshelfPage.startReader(openBookPath, url.netBookId);
								} else {
									bookshelfPage.startReader(openBookPath);
								}
								result = true;
							} else if (openBookPath.startsWith("content://")) {
								try {
									Uri uri = Uri.parse(openBookPath);
									// Copies the content into the shelf directory and opens that
									// copy the same way as a file path; a null result opens
									// nothing.
									openBookPath = AndroidUtil.saveEmailAttachment(this, uri,StorageService.getBookShelfDir() + "/");
									if (openBookPath != null) {
										if (PluginUtil.isSupported(openBookPath)) {
											UIFactory.addToShelf(this, openBookPath);
										}
										BookUrl url = ApplicationInfo.history.find(new BookUrl(openBookPath));
										if (url != null && url.netBookId != 0) {
											bookshelfPage.startReader(openBookPath, url.netBookId);
										} else {
											bookshelfPage.startReader(openBookPath);
										}
										result = true;
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Runs for every VIEW intent with data, after the branches above and
							// for any other scheme, using whatever openBookPath holds at this
							// point.
							UIFactory.addToShelf(this, openBookPath);
						}
					} else {
						// Other launches resume reading only when settings exist, local or cloud
						// history is not empty and the startup option to show the shelf is off.
						if (ApplicationInfo.setting != null && ((ApplicationInfo.history != null && ApplicationInfo.history.size() > 0) || (ApplicationInfo.cloudHistory != null && ApplicationInfo.cloudHistory.size() > 0))
								&& !ApplicationInfo.setting.globSetting.startupShowBookShelf) {
							// 启动时是否显示书柜，否则显示最近阅读书籍

							BookUrl url = null;

							// Takes the BookUrl tag of the first shelf item, or of the second item
							// when the first's tag is of another type.
							if (bookshelfPage.dataModel != null && bookshelfPage.dataModel.size() > 0) {

								if (((ListItem) bookshelfPage.dataModel.get(0)).tag instanceof BookUrl) {

									url = (BookUrl) ((ListItem) bookshelfPage.dataModel.get(0)).tag;

								} else {

									url = (BookUrl) ((ListItem) bookshelfPage.dataModel.get(1)).tag;

								}

								try {

									// For cprs 1, builds book info from the stored net mark, saves
									// it and preloads its data before opening; any failure here is
									// ignored so the reader still opens.
									if (url.cprs == 1) {
										String userId = ApplicationInfo.nbsApi.getUserName();
										BookNetMark mark = StorageService.instance().getBookNetMark(userId, url.netBookId);
										NBSBookInfo bookInfo = mark.creatNBSBookInfo();
										bookInfo.isInBookShelf = true;

										BookInfoManager.filePath = KJFileUrl.makePath(url.url, mark.oid);

										BookInfoManager.getInstance().saveBookInfo(bookInfo);

										BookInfoManager.getInstance().preLoadData(this, bookInfo);
									}

								} catch (Exception e) {

								}

							}


							// cprs 3 opens nothing and result stays false. Otherwise the fallback
							// order is the shelf's book, the most recent local history, then the
							// most recent cloud history; result is true even if none opens.
							if (url != null && url.cprs == 3) {

							} else {

								if (url != null) {

									bookshelfPage.startReader(url.url, url.netBookId);

								} else if (ApplicationInfo.history.size() > 0) {

									bookshelfPage.startReader(ApplicationInfo.history.getRecent().url, ApplicationInfo.history.getRecent().netBookId);

								} else if (ApplicationInfo.cloudHistory.size() > 0) {

									bookshelfPage.startReader(ApplicationInfo.cloudHistory.getRecent().url, ApplicationInfo.cloudHistory.getRecent().netBookId);
								}
								result = true;

							}
						}
					}
				}
			} catch (Exception e) {
				result = false;
			} catch (Error e2) {
				result = false;
			}

		}
		return result;
	}

	private void onXiaoMiMessage(String messageUrl) {

		// Opens the message link as a token-carrying store page, not as a book list.
		openTokenWeb(messageUrl, false);
	}

	private void onUmengMessage(Bundle bundle) {
		if (bundle != null && bundle.containsKey("url")) {
			String url = bundle.getString("url");
			if (!StringUtil.isEmpty(url)) {
				String strType = "0";
				if (bundle.containsKey("type"))
					strType = bundle.getString("type");

				// A missing or non-numeric type stays 0 and opens the page with a token; values
				// outside 0, 1, 2 and -1 do nothing.
				int type = 0;
				try {
					type = Integer.parseInt(strType);
				} catch (Exception e) {
				} catch (Error e) {
				}

				switch (type) {
				case 0: {// 打开网页
					openTokenWeb(url, false);
					break;
				}
				case 1: {// 打开网页不带TOKEN
					openHtmlWeb(url);
					break;
				}
				case 2: {// 打开带TOKEN的书单网页
					openTokenWeb(url, true);
					break;
				}
				case -1: {// 直接打开网页
					OnlineBookStoreActivity.open(this, url, null, null, R.string.recent_page_book_store);
					break;
				}
				}
			}
		}
	}

	private void openTokenWeb(final String url, final boolean isbookSheet) {
		// 登录令牌只带给书城自己的地址
		if (!StringUtil.isEmpty(url) && URLHelper.isTorsazaRequest(url)) {
			if (ApplicationInfo.logined(this)) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						int wait = 30;
						if (wait > 0) {
							BaseEvent baseEvent = new BaseEvent();
							baseEvent.setTagBoolean(isbookSheet);
							baseEvent.setTagString(url);
							EventBus.getDefault().post(baseEvent, "openTokenWeb");
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							// doNothing
						}
					}
				};
				thread.start();
			}
		}
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "openTokenWeb")
	private void openTokenWebMAIN(BaseEvent baseEvent) {

		String wapUrl = baseEvent.getTagString();
		int index = wapUrl.indexOf('?');
		if (index < 0) {
			wapUrl += "?";
		} else {
			wapUrl += "&";
		}
		wapUrl += String.format("tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", URLEncoder.encode(ApplicationInfo.nbsApi.getToken()), ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl",
				Integer.toString(ApplicationInfo.nbsApi.getDisplayWidthRange(this)), Integer.toString(ApplicationInfo.nbsApi.getMSCDisplayWidth(this)), ApplicationInfo.version);
		// The event's boolean picks the book-list activity over the store activity.
		if (baseEvent.isTagBoolean()) {
			WebBookListActivity.open(this, wapUrl, null, null, R.string.recent_page_book_store);
		} else {
			OnlineBookStoreActivity.open(this, wapUrl, null, null, R.string.recent_page_book_store);
		}
	}

	private void openHtmlWeb(String url) {
		// Same query parameters as openTokenWebMAIN but without the token, and always opens the
		// store activity.
		if (!StringUtil.isEmpty(url)) {
			String wapUrl = url;
			int index = wapUrl.indexOf('?');
			if (index < 0) {
				wapUrl += "?";
			} else {
				wapUrl += "&";
			}
			wapUrl += String.format("ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s", ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl",
					Integer.toString(ApplicationInfo.nbsApi.getDisplayWidthRange(this)), Integer.toString(ApplicationInfo.nbsApi.getMSCDisplayWidth(this)), ApplicationInfo.version);
			OnlineBookStoreActivity.open(this, wapUrl, null, null, R.string.recent_page_book_store);
		}
	}

	/**
	 * Counts back presses on the shelf while settings are missing; the first press shows a toast
	 * and consumes the key, the second falls through to the default back handling.
	 */
	private int exitCount = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;

		try {

			if (keyCode == KeyEvent.KEYCODE_BACK) {

				openTest();

				// Off the shelf page, back returns to the shelf without animation; on the shelf
				// with settings loaded, it shows the quit dialog instead.
				if (viewPager != null && viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0, false);
					return true;
				}

				if (ApplicationInfo.setting != null) {
					quitDlg();
					return true;

				} else {

					exitCount++;

					if (exitCount < 2) {

						ToastHelper.show(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5f00\u5377\u5c0f\u8bf4");

						return true;
					}
				}

			}
			result = super.onKeyDown(keyCode, event);

		} catch (Error e) {

		} catch (Exception e) {

		}

		// An Exception or Error inside returns false.
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = false;

		try {

			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {

				// The menu key is consumed with no action on the shelf; on other pages it calls
				// showMenu when the view implements IHomeScreenPage. Before the pages exist it
				// falls to the default handling.
				if (pages != null) {

					if (viewPager.getCurrentItem() == BOOKSHELF_PAGE) {

						return true;

					} else {

						View v = pages[viewPager.getCurrentItem()];

						if (v != null && v instanceof IHomeScreenPage) {

							((IHomeScreenPage) v).showMenu();

						}

						return true;

					}

				}

				break;
			}
			default: {
				break;
			}
			}

			result = super.onKeyUp(keyCode, event);

		} catch (Error e) {

		} catch (Exception e) {

		}

		return result;

	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "onActivityResult")
	private void onActivityResultMain(BaseEvent data) {

		// Posted from request code 109 after the file was added to the shelf; the history entry
		// supplies the net book id when it is not 0.
		String openFilePath = data.getTagString();

		BookUrl url = ApplicationInfo.history.find(new BookUrl(openFilePath));

		if (url != null && url.netBookId != 0) {
			bookshelfPage.startReader(openFilePath, url.netBookId);
		} else {
			bookshelfPage.startReader(openFilePath);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The network-settings request (keyed by the TBI_OpenWifi resource id) and codes 170, 161
		// and 102 set the refresh flag, re-init the environment and finish when exitToDesktop was
		// requested. The store's string id routes resultCode through onResultNotify; the rest go
		// by literal code.
		if (requestCode == R.string.TBI_OpenWifi) {

			needRefreshFaceBook = true;

			ApplicationInfo.initActivityEnv(this, 0);

			if (ApplicationInfo.exitToDesktop) {
				ApplicationInfo.exitToDesktop = false;
				finish();
			}

		} else if (requestCode == R.string.recent_page_book_store) {

			onResultNotify(resultCode);

		} else {

			switch (requestCode) {

			// Same value as EDIT_USER_PAGE.
			case 12345: {
				checkUserPage();
				break;
			}
			case 170:
			case 161:
			case 102: {

				needRefreshFaceBook = true;

				ApplicationInfo.initActivityEnv(this, 0);

				if (ApplicationInfo.exitToDesktop) {
					ApplicationInfo.exitToDesktop = false;
					finish();
				}

				break;
			}
			case 169: {

				ApplicationInfo.initActivityEnv(this, 0);

				break;
			}

			case 107: {

				// Reloads settings and re-applies screen brightness and screen-off timeout from
				// them.
				if (StorageService.instance() != null && ApplicationInfo.setting != null) {

					StorageService.instance().loadSetting(ApplicationInfo.setting);

					AndroidHardware.setActivityBrightness(this, ApplicationInfo.setting.globSetting.screenLight);

					AndroidHardware.setScreenOffTimeOut(this, ApplicationInfo.setting.globSetting.screenCanSuspend);

				}

				break;
			}

			case 132: {

				// A non-zero result marks the sync for refresh.
				if (resultCode != 0) {
					SyncUtil.getInstance().setIsNeedRefresh(true);
				}

				ApplicationInfo.initActivityEnv(this, 0);

				break;
			}
			case 109: {

				if (data != null) {

					// The OP_REFRESH extra marks the sync for refresh. A non-zero result opens the
					// returned path, replaced by its history url when one is found, after adding
					// it to the shelf; the reader opens through the "onActivityResult" event.
					if (data.getBooleanExtra("OP_REFRESH", false)) {
						SyncUtil.getInstance().setIsNeedRefresh(true);
					}

					if (resultCode != 0) {

						String filePath = data.getStringExtra("OP_OPEN_FILE_PATH");
						String openFilePath = filePath;
						if (ApplicationInfo.history != null) {

							BookUrl url = ApplicationInfo.history.find(new BookUrl(filePath));

							if (null != url) {
								openFilePath = url.url;
							}
						}

						UIFactory.addToShelf(this, openFilePath);

						BaseEvent baseEvent = new BaseEvent();
						baseEvent.setTagString(openFilePath);

						EventBus.getDefault().post(baseEvent, "onActivityResult");

					}

					break;

				}

				break;
			}
			case 125: {

				// Code 125 does nothing.
				break;
			}
			case 10000: {

				if (bookStorePage != null) {

					bookStorePage.refresh(false);

				}

				break;
			}
			case 21147: {

				// Result 1000 runs a full refresh(), the pay_center resource id runs
				// refresh(false), other results do nothing.
				if (resultCode == 1000) {

					bookStorePage.refresh();

				} else if (resultCode == R.string.pay_center) {

					bookStorePage.refresh(false);
				}

				break;
			}
			default: {
				// Any other request code refreshes the store page with false.
				bookStorePage.refresh(false);
				break;
			}
			}
		}
	}

	private void onResultNotify(int resultCode) {

		switch (resultCode) {

		// 2005 jumps to the store through the listener, which checks network and login first.
		case 2005: {

			if (storeListener != null) {
				storeListener.gotoBookStore();
			}

			break;
		}
		case 2000: {

			// Runs the shelf's cached-data refresh once when ChargeCenter counted first online
			// reads, then resets that count.
			if (ChargeCenter.firstReadOnlineBookCount > 0) {
				// 进入联网脸书的缓存
				bookshelfPage.bookShelfOperation.refreshFaceBook();
				ChargeCenter.firstReadOnlineBookCount = 0;
			}

			break;
		}
		case 1004: {

			if (bookStorePage != null)
				bookStorePage.refresh(false);

			break;
		}
		case 1003: {

			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}

			break;
		}
		case 1001: {

			if (bookStorePage != null)
				bookStorePage.refresh(false);

			break;
		}
		case 1002: {

			if (bookStorePage != null)
				bookStorePage.refresh(false);

			break;
		}
		case 1005: {

			// 1005 only calls getWapPage(0).
			if (bookStorePage != null)
				bookStorePage.getWapPage(0);

			break;
		}
		default: {

			break;
		}
		}
	}

	@Override
	public boolean onSearchRequested() {
		boolean result = false;
		// On the shelf page, the search key runs the shelf's import command instead of the system
		// search.
		if (viewPager != null && pages[viewPager.getCurrentItem()] == bookshelfPage) {
			bookshelfPage.bookShelfOperation.onMenuCmd(R.string.TBI_Import);
			result = true;
		} else {
			result = super.onSearchRequested();
		}
		return result;
	}

	private void bookstore(View page, int pos) {
		// Pages 1 and 2 record lastEnterBookStoreTime, save the net settings and select store tab
		// pos - 1 (page 1 gives tab 0, page 2 gives tab 1). Page 0 or a null view focuses the
		// shelf.
		if (pos >= BOOKSTORE_PAGE && page != null) {
			if (StorageService.instance() != null) {
				ApplicationInfo.setting.updateSetting.lastEnterBookStoreTime = System.currentTimeMillis();
				StorageService.instance().saveOnlyNetSetting(ApplicationInfo.setting);
			}
			bookStorePage.pressOnClick(pos - 1);
		} else {
			bookShelfOnFocus();
		}
	}

	/**
	 * The three views are built once and reused; each view is its own item object, so
	 * isViewFromObject compares identity. instantiateItem inserts the view at position 0 of the
	 * container.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages[position]);
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages[position], 0);
			return pages[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	private BaseViewPager.OnPageChangeListener onPageChange = new BaseViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Any scroll closes the latest popup action bar.
			if (PopupSimpleActionBar.isShown()) {

				PopupSimpleActionBar.dismissLatestDialog();
			}
		}

		@Override
		public void onPageSelected(int pos) {
			// Keeps the toolbar in step, runs the page's entry work and records the page for
			// onResume, where 0 means the shelf.
			toolbar.setPressed(pos);
			bookstore(pages[pos], pos);
			AppManager.getInstance().setCurrentPage(pos);

			setBindPhoneDialog();

		}

		@Override
		public void onPageScrollStateChanged(int pos) {
		}

	};

	private void initalListener() {
		// Network is checked before login, so offline users only get the prompt.
		storeListener = new AllBookShelfRefactor.OnBookStoreListener() {

			@Override
			public void gotoBookStore() {

				if (!AndroidHardware.networkIsAvailable(Home2Activity.this)) {

					ApplicationInfo.youNeedToOpenNet(Home2Activity.this);

				} else if (ApplicationInfo.logined(Home2Activity.this)) {

					// Selects store tab 0, then scrolls to the store page with animation; the user
					// center uses tab 1 and no animation.
					bookStorePage.pressOnClick(0);
					viewPager.setCurrentItem(BOOKSTORE_PAGE, true);
				}

			}

			@Override
			public void gotoUserCenter() {

				// 判断用户是否登录
				if (!AndroidHardware.networkIsAvailable(Home2Activity.this)) {

					ApplicationInfo.youNeedToOpenNet(Home2Activity.this);

				} else if (ApplicationInfo.logined(Home2Activity.this)) {

					bookStorePage.pressOnClick(1);

					viewPager.setCurrentItem(USERCENTER_PAGE, false);

				}

			}

			@Override
			public void OnLoadBookStore() {

				// Loads through an event; OnLoadBookStoreMain skips the load while
				// loadingBookstore is set.
				EventBus.getDefault().post(new BaseEvent(), "OnLoadBookStore");

			}

		};

		bookshelfPage.setGotoBookStoreListener(storeListener);
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "OnLoadBookStore")
	private void OnLoadBookStoreMain(BaseEvent baseEvent) {
		if (!ApplicationInfo.loadingBookstore) {
			bookStorePage.loadmianStore();
		}

	}

	private void quitDlg() {

		// With network and a type-5 advert that has a non-empty image url, shows the advert
		// dialog; otherwise the standard quit dialog.
		if (AndroidHardware.networkIsAvailable(this)) {
			AdvertInfo data = AdverInfoManager.getInstance().getAdvertInfoByType(5);
			if (null != data && !StringUtil.isEmpty(data.getVcImgUrl())) {
				GDTShowDialog advertDialog = new GDTShowDialog(this);
				advertDialog.setGdtData(data);
				advertDialog.show();
			} else {
				UIFactory.showQuitDlg(this);
			}
		} else {

			UIFactory.showQuitDlg(this);
		}
	}

	private static SignNewUserDlg mSignDialog;

	private void checkSignState() {
		// When commendIsShow is false, sign info has issn 1 and SignManager reports signed, issn
		// moves to 2 and closeCommend runs.
		if (!bookshelfPage.commendIsShow) {
			SignInfo signInfo = SignManager.getInstance().getSignInfo();
			if (signInfo != null && signInfo.getIssn() == 1) {

				if (SignManager.getInstance().isSigned()) {
					signInfo.setIssn(2);
					bookshelfPage.closeCommend();

				}
			}
		}

	}

	private void setBindPhoneDialog() {
		try {
			// On the user-center page, shows the bind-phone dialog once per user name (stored as
			// "ispop"). It needs an expiry time not after now, bindmod not 1 and unValue of at
			// least 200: "250" shows it, "150" does not. A non-numeric unValue throws
			// NumberFormatException, which is caught, so no dialog.
			if (viewPager.getCurrentItem() == USERCENTER_PAGE) {

				NBSUserInfo info = AppManager.getInstance().getUserInfo();
				if (null != info && !StringUtil.isEmpty(info.name)) {

					boolean isPop = SharedPreferenceUtils.getSP(this, info.name, "ispop", false);

					if (!isPop) {
						String vipExpiredTime = info.memberUnuselessTime;
						if (StringUtil.calculateTime(vipExpiredTime) <= StringUtil.calculateTime(StringUtil.getCurrentTime())) {
							if (info.bindmod != 1 && !StringUtil.isEmpty(info.unValue) && Integer.parseInt(info.unValue) >= 200) {
								new BindPhoneDiaolog(this).show();

								SharedPreferenceUtils.inputSP(this, info.name, "ispop", true);
							}
						}
					}

				}

			}
		} catch (NumberFormatException e) {

		}

	}
}
