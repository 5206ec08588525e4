/*
 * Hosts the reader screen. It resolves a book path from saved state or a VIEW intent, builds an
 * AndroidKJFileViewFrame around that path and drives the frame's KJViewer through the activity
 * lifecycle. Reading position and settings are written back through StorageService on pause, save
 * and release, and for online KOT books the position also goes to the cloud through SyncUtil.
 * Closing runs through back(), which may first ask whether an online book should join the shelf,
 * then finish(), which runs releaseResource() at most once. A weakly held Handler lets
 * updateKJViewer() ask the viewer to reopen BookInfoManager.filePath on the main thread.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.advert.JumpButtonManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class TorsaZaApp extends Activity {

	/**
	 * Set by onKeyDown for MENU or BACK and cleared by onKeyUp, so a key-up acts only when this
	 * activity also saw the matching key-down.
	 */
	private boolean keyBackPressed = false;
	private AndroidKJFileViewFrame mKJFViewframe;
	/**
	 * Set by finish() before it calls releaseResource, so a repeated finish() does nothing, and
	 * onDestroy checks it before releasing again.
	 */
	private boolean finished = false;
	private ViewerUpdateHandler handler;
	/**
	 * Set whenever an activity result arrives; onRessumeSet skips changing the screen timeout once
	 * it is true.
	 */
	private boolean onAcResultFlag = false;
	
	/**
	 * Recomputed in back() from ApplicationInfo.cloudHistory; addCloudDB syncs only when this or
	 * the first-read flag is true.
	 */
	private boolean isExistCloud = true;
	/**
	 * Copied from ChargeCenter.isFirstReadOnlineBook in back(), cleared when the user declines the
	 * shelf, and written back to ChargeCenter in releaseResource.
	 */
	private boolean isPutOnlineBookshelf = false;
	/**在线阅读的 该资源bookUrl**/
	private BookUrl bookUrl;

	/**
	 * Bundle key under which onSaveInstanceState stores the full path of an online KOT book so
	 * that onCreate can reopen it.
	 */
	private final String KEY_FULL_PATH = "fullpath";
	/**
	 * Request code for the network settings screen opened from openNetDlg; onActivityResult
	 * handles it itself and does not pass it on to the frame.
	 */
	private static final int NO_NET = 100;

	/**
	 * Reopens the reader in place when a new VIEW intent arrives, normalizing the path the same
	 * way onCreate does; any failure is only logged, leaving the current book open.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Bundle bundle = intent.getExtras();
				String bookUrl = bundle.getString(Intent.ACTION_VIEW);
				if (bookUrl != null) {
					try {
						String tempUrl = Uri.decode(bookUrl);
						// Uri.decode puts U+FFFD (65533) where bytes cannot be decoded, so the
						// decoded form is kept only if it contains none; otherwise the raw string
						// is used.
						bookUrl = tempUrl.indexOf(65533) == -1 ? tempUrl : bookUrl;
						String parseUrl = "file:/";
						if (bookUrl.startsWith(parseUrl)) {
							bookUrl = bookUrl.substring(bookUrl.startsWith("file://") ? 7 : 5);
						}
						KJViewer viewer = mKJFViewframe.getKJViewer();
						viewer.init(bookUrl);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the global setting hides the system caption bar, the window is laid out over the
		// whole screen with no limits.
		if(ApplicationInfo.setting!=null && !ApplicationInfo.setting.globSetting.showSysCaptionBar){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		handler = new ViewerUpdateHandler(this);
		
		String path = null;
		MLog.i("flglog", "当前时间8:   " + System.currentTimeMillis());

		ApplicationInfo.loadConfig(this);//阅读器架构初始化加载配置
		
		// A non-null saved state means the activity is being recreated, so the service, history,
		// cloud data and login are restored before the frame is built.
		if (savedInstanceState != null) {
			ApplicationInfo.startService(this);

			//加载历史记录
			ApplicationInfo.loadHistory(this);
			
			//加载云端
			NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
			if(loginInfo!=null){
				ApplicationInfo.loadCloud(this,loginInfo.userName);
			}
			
			// The stored login info is applied only when the API has no token yet, so an existing
			// session is not replaced.
			if(StringUtil.isEmpty(ApplicationInfo.nbsApi.getToken())){
				if(loginInfo!=null){
				ApplicationInfo.nbsApi.setLoginInfo(loginInfo);
				};
			}
			
			if (savedInstanceState.containsKey(KEY_FULL_PATH)) {
				path = savedInstanceState.getString(KEY_FULL_PATH);
			}
		}
		// The environment and the static torsazaApp reference must be set before the frame is
		// created, since the frame is built from that environment.
		ApplicationInfo.initActivityEnv(this, 0);
		ApplicationInfo.torsazaApp = this;
		
		// A path restored from saved state takes precedence; the launching intent is read only
		// when none was restored.
		if (StringUtil.isEmpty(path)) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Bundle bundle = intent.getExtras();
				path = bundle.getString(Intent.ACTION_VIEW);

				if (path != null) {
					String tempUrl = Uri.decode(path);
					path = tempUrl.indexOf(65533) == -1 ? tempUrl : path;
					String parseUrl = "file:/";
					if (path.startsWith(parseUrl)) {
						path = path.substring(path.startsWith("file://") ? 7 : 5);
					}
				}
			}
		}
		MLog.i("flglog", "当前时间9:   " + System.currentTimeMillis());
		// The frame receives the handler and the path, which is still null when neither source
		// supplied one.
		mKJFViewframe = new AndroidKJFileViewFrame(this, handler, path);
		mKJFViewframe.setId(R.string.app_name);
		setContentView(mKJFViewframe);
		mKJFViewframe.setBackgroundColor(Color.WHITE);
		mKJFViewframe.setDrawingCacheBackgroundColor(Color.WHITE);
		
		// Pushed here so that onDestroy can later remove this activity from the stack.
		ActivityStack.getInstance().pushActivity(this);
		
		MLog.i("flglog", "当前时间10:   " + System.currentTimeMillis());

		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		// Registration must come before the post, because the receiving initJumpButton subscriber
		// is this same object.
		EventBus.getDefault().register(this);
		EventBus.getDefault().post(new BaseEvent(), "initJumpButton");
	}

	/**
	 * Records the KOT path for recreation and flushes the reading position and settings through
	 * StorageService; since the superclass call sits inside the try, an earlier exception skips it
	 * as well.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		try {
			KJViewer viewer = mKJFViewframe.getKJViewer();
			if (viewer.isFormat("KOT")) {
				String fullPath = (String) viewer.doc.getFullPath();
				outState.putString(KEY_FULL_PATH, fullPath);
			}
			// The viewer's setting store is set to StorageService's instance before every save,
			// here and in onPause and releaseResource.
			if (viewer.settingDao != StorageService.instance())
				viewer.settingDao = StorageService.instance();

			viewer.saveReadPos(true);
			viewer.saveSetting();

			super.onSaveInstanceState(outState);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void onResume() {
		super.onResume();

		// A seek-position dialog still showing from before the pause is hidden and its reference
		// dropped.
		Dialog dialog = mKJFViewframe.getKJViewer().seekFilePosDialog;
		if(dialog!=null && dialog.isShowing()){
			dialog.hide();
			mKJFViewframe.getKJViewer().seekFilePosDialog = null;
		}
		
		KJViewer viewer = mKJFViewframe.getKJViewer();
		if(viewer instanceof AndroidKJViewer){
		}
	}

	/**
	 * Applies the screen timeout from globSetting.screenCanSuspend: 2 passes 300000 ms (five
	 * minutes), 3 passes 1800000 ms (thirty minutes) and any other value passes 0. Nothing changes
	 * after an activity result, and exceptions are swallowed.
	 */
	private void onRessumeSet() {
		try {
			if(!onAcResultFlag){
				KJViewer viewer = mKJFViewframe.getKJViewer();
				if(viewer.setting.globSetting.screenCanSuspend == 2){
					AndroidHardware.setScreenOffTimeOutNew(this, viewer.setting.globSetting.screenCanSuspend,300000);
				}else if(viewer.setting.globSetting.screenCanSuspend == 3){
					AndroidHardware.setScreenOffTimeOutNew(this, viewer.setting.globSetting.screenCanSuspend,1800000);
				}else{
					AndroidHardware.setScreenOffTimeOutNew(this, viewer.setting.globSetting.screenCanSuspend,0);
				}
			}
		} catch (Exception e) {
		}
	}	
	@Override
	public void onPause() {
		super.onPause();

		try {
			if(mKJFViewframe!=null){
				KJViewer viewer = mKJFViewframe.getKJViewer();
				if (viewer.settingDao != StorageService.instance())
					viewer.settingDao = StorageService.instance();
	
				// The position is saved on every pause; saveOnlinePos with isUpdate false also
				// pushes it to the cloud for online books already in cloudHistory. Errors as well
				// as exceptions are swallowed, so pausing never throws from here.
				viewer.saveReadPos(true);
				saveOnlinePos(viewer,false);
			}
		} catch (Exception|Error e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		KJViewer viewer = mKJFViewframe.getKJViewer();
		if(viewer instanceof AndroidKJViewer){
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		
		MLog.d("RESOURCE", "TorsazaApp--------------------------onDestroy");
		
		WaitDialog dialog = null;
		if(mKJFViewframe!=null){
			KJViewer viewer = mKJFViewframe.getKJViewer();
			if(viewer!=null && viewer.kjViewerCallback!=null){
				dialog = viewer.kjViewerCallback.getWaitDialog();//在关闭掉阅读界面时关闭进度条
				if(dialog!=null && dialog.isShowing()){
					dialog.hide();
				}
			}
		}
		
		// Releases here only when the activity was not finishing and finish() had not run;
		// otherwise finish() has already released and the finished flag prevents a repeat.
		if(!this.isFinishing() && !finished)
			releaseResource();
		
		EventBus.getDefault().unregister(this);
		
		ActivityStack.getInstance().removeActivity(this);
	}
	
	@Override
	public void finish() {
		// Every close passes through this override; the flag is set before releaseResource runs,
		// so a nested call during release does nothing.
		if(!finished){
			finished = true;
			MLog.d("RESOURCE", "!!!!!!!!!!!!!finish!!!!!!!!!!!");
			releaseResource();
		}
	}

	/**
	 * Calls super.finish(), stops pending handler messages and then saves state by book type. For
	 * online KOT books it resets tempOnlineState and captures the resource and BookUrl for the
	 * cloud sync; for local books it adds the file to the shelf. Global reading ids and the static
	 * activity reference are then cleared and the handler is dropped.
	 */
	private void releaseResource() {
		super.finish( );
		MLog.d("RESOURCE", "******TorsaZaApp releaseResource");
		// Clears queued reopen messages so that none reaches the frame after it is released.
		handler.removeCallbacksAndMessages(null);
		KJViewer viewer = mKJFViewframe.getKJViewer();
		if (viewer.settingDao != StorageService.instance())
			viewer.settingDao = StorageService.instance();
		
		//在线阅读
		boolean isOnline = viewer.isFormat("KOT");
		OnlineResource onlineResource = null;
		if(isOnline){
			ApplicationInfo.tempOnlineState = false;
			//重新获取在线阅读资源
			onlineResource = getOnlineResource(viewer);
			// bookUrl is normally set by back(); it is rebuilt here only when release came by
			// another route.
			if(bookUrl==null)
				bookUrl = getBookUrl(viewer);
		}else{//判断是否加入书架
			BookUrl url = getBookUrl(viewer);
			if(ValueUtil.isNotEmpty(url)){
				UIFactory.addToShelf(this, url.url);
			}
		}
		
		// Advert resources are released only for TXT books that have at least one advert.
		if( viewer.isFormat("TXT") && AdvertDisplayManager.getInstance().mAdNumber > 0){
			AdvertDisplayManager.getInstance().releaseAllResource();
		}
		
		ApplicationInfo.syncSetting(viewer);
		//是否首次计算
		ChargeCenter.isFirstReadOnlineBook = isPutOnlineBookshelf;
		
		// The sync is attempted only for online books whose resource was obtained above.
		if(isOnline && onlineResource!=null)
			addCloudDB(onlineResource);
		
		mKJFViewframe.releaseResource();
		
		ApplicationInfo.inReadBookId = -1;
		ApplicationInfo.readBookId = -1;
		ApplicationInfo.openFailedReason = null; 
		ApplicationInfo.torsazaApp = null;
		AppManager.getInstance().isNeedFinishBookView = true;
		
		// Removes whatever activity is on top of ActivityStack, which need not be this one.
		if(ActivityStack.getInstance().currentActivity()!=null)
			ActivityStack.getInstance().removeActivity(ActivityStack.getInstance().currentActivity());
		
		handler = null;
		setSysScreen();
	}

	//在 finish 时判断，决定屏幕是否 置休眠
	private void setSysScreen() {
		// Restores AndroidHardware.SystemScreenSupent only when screenCanSuspend is 2 or 3, the
		// two values for which onRessumeSet set a custom timeout; any other value leaves the
		// timeout as it is.
		try {
			KJViewer viewer = mKJFViewframe.getKJViewer();
			switch (viewer.setting.globSetting.screenCanSuspend){
			case 2:
				AndroidHardware.setScreenOffTimeOutNew(this,viewer.setting.globSetting.screenCanSuspend,AndroidHardware.SystemScreenSupent); 
				break;
			case 3:
				AndroidHardware.setScreenOffTimeOutNew(TorsaZaApp.this,viewer.setting.globSetting.screenCanSuspend,AndroidHardware.SystemScreenSupent); 
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * 方向发生变化时调用该函数
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = this.getResources().getConfiguration().orientation;
		// Only landscape and portrait are passed on: the frame handles the new configuration, and
		// a theme change event with a null argument is fired on the viewer.
		if(orientation==Configuration.ORIENTATION_LANDSCAPE||orientation==Configuration.ORIENTATION_PORTRAIT){
			mKJFViewframe.onConfigurationChanged(newConfig);
			mKJFViewframe.getKJViewer().fireChangeThemeEvent(null);
		}
	}

	public AndroidKJFileViewFrame getFrame() {
		return mKJFViewframe;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// For NO_NET the network is checked again and the dialog reopens while still offline, so
		// the user loops until connected or cancels; other results go to the frame.
		onAcResultFlag = true;
		if (requestCode == NO_NET) {
			boolean networkAvailable = AndroidHardware.networkIsAvailable(this);
			if(!networkAvailable){
				openNetDlg(false);
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		mKJFViewframe.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bDown = true;
		switch (keyCode) {
		// MENU and BACK are consumed on key-down and only set keyBackPressed; their action runs on
		// key-up.
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK: {
			keyBackPressed = true;
		}
		break;
		default:
			bDown = super.onKeyDown(keyCode, event);
			break;
		}
		return bDown;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bUp = false;
		try {
			if (keyBackPressed) {
				keyBackPressed = false;
				switch (keyCode) {
				// MENU toggles full-screen mode when a viewer with settings exists; otherwise the
				// default handling runs.
				case KeyEvent.KEYCODE_MENU: {
					AndroidKJViewer viewer = null;
					try {
						if(ValueUtil.isNotEmpty(mKJFViewframe))
							viewer = mKJFViewframe.viewer;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (viewer != null && viewer.setting!=null) {
						boolean fullScreen = viewer.setting.isFullScreenMode();
						viewer.setFullScreen(!fullScreen);
						bUp = true;
					} else {
						bUp = super.onKeyUp(keyCode, event);
					}
				}
				break;	
				case KeyEvent.KEYCODE_BACK: {
					back();
					bUp= true;
				}
				break;
				default:
					bUp = super.onKeyUp(keyCode, event);
					break;
				}
			} else {
				bUp = super.onKeyUp(keyCode, event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the key falls back to the default handling.
			bUp = super.onKeyUp(keyCode, event);
		}
		return bUp;
	}

	/**
	 * Holds the activity weakly so that a queued message does not keep a closed activity alive;
	 * message 1 reopens the file at BookInfoManager.filePath in the current viewer.
	 */
	static class ViewerUpdateHandler extends Handler {
		WeakReference<TorsaZaApp> mActivity;

		public ViewerUpdateHandler(TorsaZaApp activity) {
			mActivity = new WeakReference<TorsaZaApp>(activity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
			    TorsaZaApp activity = mActivity.get();
			    if (activity != null)
			        activity.mKJFViewframe.getKJViewer().openFile(BookInfoManager.filePath);
				break;

			}
		}
	}

	public void updateKJViewer() {
		handler.sendMessage(handler.obtainMessage(1));
	}
	
	
	/**
	 * 提示打开网络设置
	 */
	private void openNetDlg(boolean addBookMark){
		// Confirm opens network settings under NO_NET, whose result comes back to
		// onActivityResult. Cancel treats the book as not shelved: it clears isPutOnlineBookshelf,
		// decrements ChargeCenter.firstReadOnlineBookCount, deletes the file behind bookUrl and
		// closes the reader unless addBookMark is true.
		UIFactory.showConfirmDlg(this, 0, R.string.need_to_open_net, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog!=null) dialog.dismiss();
				startActivityForResult(IntentActionUtil.getNetSetting(), NO_NET);
			}
		},new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog!=null) dialog.dismiss();
				
				isPutOnlineBookshelf = false;
				ChargeCenter.firstReadOnlineBookCount--;
				
				if(bookUrl!=null){
					KJFileUrl url = KJFileUrl.parse(bookUrl.url);
					FileSystem.deleteFile(url.filePath);
				}
				
				if(!addBookMark)
					finish();
			}
		});
	}
	
	/**检查非bookshelf资源书是否在书架上 */
	private boolean checkWholeBookExsitsInBookShelf(AndroidKJViewer viewer){
		// True only when the extension is CBZ, KEB, KEA, EPUB or EPUB2 in any case and
		// StorageService finds a book with that full path; no document, an empty path or another
		// format gives false.
		boolean isExistBookShelf = false;
		BookUrl bookUrl= getBookUrl(viewer);
		if(bookUrl!=null){
			String foramt = FileInfo.getFileExeName(bookUrl.url);
			if(!StringUtil.isEmpty(foramt) ){
				
				if("CBZ".equalsIgnoreCase(foramt)||
				   "KEB".equalsIgnoreCase(foramt)||
				   "KEA".equalsIgnoreCase(foramt)||
				   "EPUB".equalsIgnoreCase(foramt)||
				   "EPUB2".equalsIgnoreCase(foramt)){
					
					//存在于书架上便认为该资源在书架上
					if(StorageService.instance().findBookByPath(bookUrl.url)!=null){
						isExistBookShelf = true;
					}
				}
			}
		}
		return isExistBookShelf;
	}
	/**
	 * 关闭阅读页面，各种状态：
	 * 退出状态是：本地，在线，云模式，是否加入书架
	 */
	private void back() {
		
		AndroidKJViewer viewer = null;
		try {
			if(ValueUtil.isNotEmpty(mKJFViewframe))
				viewer = mKJFViewframe.viewer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With no viewer nothing happens, so BACK leaves the screen open; otherwise full-screen
		// mode is turned on before any close.
		if(viewer!=null){
			if(viewer.setting!=null && !viewer.setting.isFullScreenMode())
				viewer.setFullScreen(true);
			
			boolean isOnline = viewer.isFormat("KOT");
			if (isOnline) {
				// Captured here so that the dialogs and the later releaseResource all use the same
				// BookUrl.
				bookUrl = getBookUrl(viewer);
				
				//此种情况只针对 在线阅读
				BookUrl oldUrl = null;
				if(ApplicationInfo.cloudHistory!=null){
					oldUrl = ApplicationInfo.cloudHistory.find(bookUrl);
				}
				//获得的服务端按url遍历返回的对象
				isExistCloud = oldUrl == null?false:true;
				isPutOnlineBookshelf = ChargeCenter.isFirstReadOnlineBook;
				
				/** 1.书架存在
				 *  2.非首次计算
				 *  以上条件满足其一，即直接关闭
				 */
				if(isExistCloud ||ChargeCenter.isFirstReadOnlineBook == false){
					finish();
				}else
					addBookshelfDlg(null,false);
			}else{
				finish();
			}
		}
	}
	
	/**
	 * The addBookMark flag picks the message and the outcome: with it, OK calls the callback and
	 * the reader stays open; without it, OK closes the reader. OK while offline goes to openNetDlg
	 * instead. Cancel does the same as openNetDlg's cancel but deletes the file on a new thread.
	 */
	public void addBookshelfDlg(final NBSApiCallback callback,final boolean addBookMark){
		/**
		 * 询问是否将在线阅读的书加入书架
		 */
		String detail = getString(R.string.dlg_add_to_shelf_info1);
		if(addBookMark)
			detail = getString(R.string.dlg_add_to_shelf_info);
		
		UIFactory.showAddBookDlg(this, detail, new UIFactory.DlalogClickListener() {
			
			@Override
			public void onClickOk() {
				//加入网络判断
				if(!AndroidHardware.networkIsAvailable(TorsaZaApp.this) ){
					openNetDlg(addBookMark);
				}else{
					// The cloud add happens later: finish() leads to releaseResource, where
					// isPutOnlineBookshelf, still true, becomes ChargeCenter.isFirstReadOnlineBook
					// and so enables addCloudDB.
					ToastHelper.show(getApplicationContext(),R.string.collect_to_shelf_success);
					if(addBookMark){
						if(callback!=null)
							callback.onFinished(null);
					}
					else
						finish();
				}
			}
			@Override
			public void onClickCancel() {
				
				isPutOnlineBookshelf = false;
				ChargeCenter.firstReadOnlineBookCount--;
				
				if(bookUrl!=null){
					new Thread(){
						public void run() {
							KJFileUrl url = KJFileUrl.parse(bookUrl.url);
							FileSystem.deleteFile(url.filePath);
						};
					}.start();
				}
				if(!addBookMark)
					finish();
			}
		});
	}
	/**
	 *更新云服务器当前的lastReadPosition
	 */
	private void saveOnlinePos(KJViewer viewer,boolean isUpdate) {
		// Only KOT books whose BookUrl is found in cloudHistory are synced, together with the
		// online resource read again from the document.
		boolean isOnline = viewer.isFormat("KOT");
		if (isOnline) {
			BookUrl Url = getBookUrl(viewer);
			BookUrl oldUrl = ApplicationInfo.cloudHistory.find(Url);
			if(oldUrl!=null){
				//重新获取在线阅读资源
				OnlineResource onlineResource = getOnlineResource(viewer);
				SyncUtil.addCloudBook(Url,onlineResource,getApplication(),isUpdate);
			}
		}
	}
		
	/**
	 * 云操作 
	 */
	private void addCloudDB(OnlineResource onlineResource) {
		// Syncs when the book was already in cloud history or is a first read being shelved;
		// isUpdate is true only when logged in. A first read also passes a callback that refreshes
		// the shelf page when the result is "1".
		if(isExistCloud || ChargeCenter.isFirstReadOnlineBook){
			//已登录时为 true
			boolean isUpdate = false;
			if(ApplicationInfo.nbsApi.isLogin()){
				isUpdate = true;
			}
			//证明第一次在线
			if(ChargeCenter.isFirstReadOnlineBook){
				//在线阅读并放入书架，同步云服务器后刷新书架
				NBSApiCallback callback = new NBSApiCallback() {
					@Override
					public void onFinished(Object object) {
						//更新书架画面
						if("1".equals(object)){
							if(ApplicationInfo.nbookShelfPage!=null){
								ApplicationInfo.nbookShelfPage.refresh();
							}
						}
					}
				};
				SyncUtil.addCloudBook(bookUrl,onlineResource,getApplication(),isUpdate,callback);
			}else{
				SyncUtil.addCloudBook(bookUrl,onlineResource,getApplication(),isUpdate);
			}
		}
	}
	
	/**
	 * Casts the document to ITextDocument and its file to KJTextFileKot, which holds only for KOT
	 * books; both callers check isFormat("KOT") first.
	 */
	private OnlineResource getOnlineResource(KJViewer viewer){
		//重新获取在线阅读资源
		KJTextFileKot kot = (KJTextFileKot)((ITextDocument)viewer.doc).getITextFile();
		OnlineResource resource = kot.getOnlineResource();
		return resource;
	}
	
	/**
	 * Builds a BookUrl from the document's full path, with the current bookmark and a fresh time;
	 * returns null when no document is open or the path is empty.
	 */
	private BookUrl getBookUrl(KJViewer viewer){
		BookUrl Url = null;
		IDocument doc = viewer.doc;
		if (doc != null) {
			String fullPath = (String) viewer.doc.getFullPath();
			if(!ValueUtil.isStrEmpty(fullPath)){
				Url = new BookUrl(fullPath);
				Url.lastReadBmc = viewer.doc.getBookmark();
				Url.initTime();
			}
		}
		return Url;
	}

	/**
	 * The search key opens the frame's search bar and is always reported as handled.
	 */
	public boolean onSearchRequested() {
		mKJFViewframe.showSearchBar();
		return true;
	}
	
	/**
	 * Runs on the main thread for the event posted at the end of onCreate, after the frame exists,
	 * and passes the frame to JumpButtonManager before setting up the jump button.
	 */
	@Subscriber(mode = ThreadMode.MAIN,tag = "initJumpButton")
	public void initJumpButton(BaseEvent event){
		JumpButtonManager.getInstance().preLoadData(this, mKJFViewframe);
		JumpButtonManager.getInstance().initJumpButton();
	}
	
	/**监听电话状态广播*/
	public BroadcastReceiver phoneStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				}
			}
		}
	};
}
