/*
 * Checks a remote XML descriptor for a newer app build and drives the update screen and the
 * download that follow. check resets the view and data states, then either fetches the descriptor
 * on a background thread (the channel's first upgrade URL, then the second) or reuses the cached
 * verInfo. Results go to a dedicated HandlerThread, whose handler stores verInfo and, for the
 * splash entry, opens OnlineUpdateActivity. The view state and the data state are each guarded by
 * their own lock and are checked against each other whenever either changes, so the callback gets
 * waiting, updateView or a failure message whichever side arrives first. downLoad then chooses a
 * market link, a store-package intent or a direct APK download.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateVersionInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.File;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OnlineUpdateVerionManager {
	private static final String TAG = OnlineUpdateVerionManager.class.getSimpleName();
	// 触发下载的入口
	public static final int ENTRY_SPLASH_START = 1;
	public static final int ENTRY_CHECK_UPDATE = 2;
	/**
	 * Any entry other than splash and check-update, including this one, leaves quitMode false like
	 * ENTRY_CHECK_UPDATE but never publishes data-load states.
	 */
	public static final int ENTRY_KINGREDERAPP_ACTIVITY = 3;

	// 视图状态
	public static final int VIEW_STATE_INIT = 0;
	public static final int VIEW_STATE_STARTING = 1;
	public static final int VIEW_STATE_SHOWN = 2;
	public static final int VIEW_STATE_CLOSED = 3;
	/**
	 * The MAX constants equal the last real state and are inclusive upper bounds, so setViewStatus
	 * accepts 0 to 3 and setDataLoadStatus accepts 0 to 4.
	 */
	public static final int VIEW_STATE_MAX = 3;
	// 数据加载状态
	public static final int DATA_LOAD_STATE_INIT = 0;
	public static final int DATA_LOAD_STATE_REQUESTING = 1;
	public static final int DATA_LOAD_STATE_LOADED = 2;
	public static final int DATA_LOAD_STATE_FAILED_LOAD_DATA = 3;
	public static final int DATA_LOAD_STATE_CONFIRMING_RETRY = 4;
	public static final int DATA_LOAD_STATE_MAX = 4;

	/**
	 * Stays -1 until initData records the entry; the update thread reads it to decide whether to
	 * publish data states and whether to open the update screen.
	 */
	public int trigger_download_entry = -1;

	private int viewStatus;
	private int dataStatus;

	private Context context;

	private Object viewLock;
	private Object dataLock;

	private OnlineUpdateCallback mViewCallback;

	private static OnlineUpdateVerionManager mInstance;
	/**
	 * Static, so each constructor call replaces it with a handler on that instance's new thread;
	 * every post below goes to whichever handler was created last.
	 */
	private static UpdateHandler mUpdateHandler;
	/**
	 * Supplied by preLoadData; it receives 0 when a download fails, 1 when a download succeeds and
	 * 2 when a version load fails outside quit mode.
	 */
	private Handler mHandler;
	private AndroidUtil.IDownloadProgressObserver mObserver;
	private ViewerSetting setting;
	public OnlineUpdateVersionInfo verInfo;

	/**
	 * True only for the splash entry, where failures are not forwarded to mHandler.
	 */
	private boolean quitMode = false;
	private String channel;
	/**
	 * Computed in checkUpdate; the splash path opens the update screen only when this is true.
	 */
	private boolean needUpdate = false;
	private static Runnable checkUpdateTask = null;

	/**
	 * Non-null while an APK download runs; isReady refuses new checks until the thread clears it.
	 */
	public Thread downloadThread = null;
	private NBSApiCallback iCallback;
	private Looper mUpdateLooper;

	public OnlineUpdateVerionManager() {
		// A single looper thread serializes version results and state changes, so they never run
		// on the UI thread.
		HandlerThread thread = new HandlerThread("OnlineUpdateVerionManagerThread");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		mUpdateLooper = thread.getLooper();
		mUpdateHandler = new UpdateHandler(mUpdateLooper);
		dataLock = new Object();
		viewLock = new Object();
	}

	class UpdateHandler extends Handler {
		public UpdateHandler(Looper loop) {
			super(loop);
		}

		public void handleMessage(Message msg) {
			// Every message goes to onHandlerMeg: what 1 carries a version info, and any other
			// what means a failed load.
			onHandlerMeg(msg);
		}
	}

	public static OnlineUpdateVerionManager getInstance() {
		if (mInstance == null) {
			mInstance = new OnlineUpdateVerionManager();
		}
		return mInstance;
	}

	public void setViewCallback(OnlineUpdateCallback callback) {
		this.mViewCallback = callback;
	}

	public void setViewStatus(int status) {
		MLog.d(TAG, "--------current view status-----------------:" + status);
		// Out-of-range values such as -1 or 4 are dropped and the stored state is left as it was.
		if (status < VIEW_STATE_INIT || status > VIEW_STATE_MAX) {
			return;
		}
		synchronized (viewLock) {
			viewStatus = status;
		}
		// Checking against the current data state means a view that becomes SHOWN after the data
		// is already LOADED still receives updateView.
		this.checkDataStatus(status);
	}

	public int getViewStatus() {
		synchronized (viewLock) {
			return viewStatus;
		}
	}

	public int getDataStatus() {
		synchronized (dataLock) {
			return dataStatus;
		}
	}

	public void setDataLoadStatus(int status) {
		MLog.d(TAG, "--------current data status-----------------:" + status);
		if (status < DATA_LOAD_STATE_INIT || status > DATA_LOAD_STATE_MAX) {
			return;
		}
		synchronized (dataLock) {
			dataStatus = status;
		}
		// The mirror check means data that arrives after the view is shown updates it at once.
		this.checkViewStatus(status);
	}

	public boolean isReady(Context act) {
		// Requires a context, a download directory, a network and no running APK download;
		// downloadThread is read through getInstance rather than this.
		if (act != null && StorageService.getAppDownloadDir() != null && AndroidHardware.networkIsAvailable(act)
				&& getInstance().downloadThread == null) {
			return true;
		}
		return false;
	}

	/**
	 * Both states are reset at the start of every check, so states left over from an earlier run
	 * cannot trigger callbacks.
	 */
	private void initData(int entryType) {
		dataStatus = DATA_LOAD_STATE_INIT;
		viewStatus = VIEW_STATE_INIT;
		switch (entryType) {
		case ENTRY_SPLASH_START:
			quitMode = true;
			break;
		case ENTRY_CHECK_UPDATE:
			quitMode = false;
			break;
		default:
			quitMode = false;
			break;
		}
		this.trigger_download_entry = entryType;
	}

	/**
	 * Returns false when offline (prompting the user unless the entry is splash) or not ready;
	 * true means a fetch was started or the cached info was reused.
	 */
	public boolean check(final Activity act, final ViewerSetting setting, final int entryType) {
		initData(entryType);
		if (!AndroidHardware.networkIsAvailable(act)) {
			if (entryType != ENTRY_SPLASH_START) {
				ApplicationInfo.youNeedToOpenNet(act);
			}
			return false;
		}

		if (isReady(act) == false) {
			return false;
		}

		// The first call fetches. Later calls reuse verInfo, announce LOADED again for the
		// check-update entry, and send message 1 again only while the cached version is still
		// newer, e.g. a cached 120 against an installed 118.
		if (verInfo == null) {
			getUpdateVerionInfo(act);
		} else {
			mUpdateHandler.post(new Runnable() {
				@Override
				public void run() {
					if (entryType == ENTRY_CHECK_UPDATE) {
						setDataLoadStatus(DATA_LOAD_STATE_LOADED);
					}
				}
			});
			PackageInfo pi = AndroidUtil.getCurAppPackageInfo(act);
			if (verInfo.isValid() && verInfo.appVerCode > pi.versionCode) {
				// Stored for dealSpalshPapeUpdate, which starts the update screen from this
				// context.
				this.context = act;
				mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(1, verInfo));
			}
		}
		return true;
	}

	/**
	 * Runs after a view change, with the new view state, and acts on the stored data state. A
	 * failed load forwards message 0 whatever the view, REQUESTING asks the callback to wait, and
	 * LOADED shows the info only when the view is SHOWN. Always returns true.
	 */
	private boolean checkDataStatus(int status) {
		switch (getDataStatus()) {
		case DATA_LOAD_STATE_CONFIRMING_RETRY:
			MLog.d(TAG, "-----Data state is DATA_LOAD_STATE_CONFIRMING_RETRY ------");
			break;
		case DATA_LOAD_STATE_FAILED_LOAD_DATA:
			mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(0, null));
			MLog.d(TAG, "-----Data state is DATA_LOAD_STATE_FAILED_LOAD_DATA ------");
			break;
		case DATA_LOAD_STATE_INIT:
			MLog.d(TAG, "-----Data state is VIEW_STATE_INIT ------");
			break;
		case DATA_LOAD_STATE_LOADED:
			MLog.d(TAG, "-----Data state is DATA_LOAD_STATE_LOADED ------");
			if (status == VIEW_STATE_SHOWN) {
				if (mViewCallback != null) {
					mViewCallback.updateView(verInfo);
				}
			}
			break;
		case DATA_LOAD_STATE_REQUESTING:
			MLog.d(TAG, "-----Data state is DATA_LOAD_STATE_REQUESTING ------");
			if (mViewCallback != null) {
				mViewCallback.waiting();
			}

			break;
		}
		return true;
	}

	/**
	 * Acts only when the view is already SHOWN. It maps the new data state to waiting, updateView
	 * or the failure message 0, and ignores the other view states.
	 */
	private boolean checkViewStatus(int status) {
		switch (getViewStatus()) {
		case VIEW_STATE_CLOSED:
			MLog.d(TAG, "-----View state is VIEW_STATE_CLOSED ------");
			break;
		case VIEW_STATE_INIT:
			MLog.d(TAG, "-----View state is VIEW_STATE_INIT ------");
			break;
		case VIEW_STATE_SHOWN:
			MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN ------");
			if (status == DATA_LOAD_STATE_REQUESTING) {
				if (mViewCallback != null) {
					MLog.d(TAG, "-----View state is VIEW_STATE_SHOWN show waitting dialog ------");
					mViewCallback.waiting();
				}
			} else if (status == DATA_LOAD_STATE_LOADED) {
				if (mViewCallback != null) {
					mViewCallback.updateView(verInfo);
				}
			} else if (status == DATA_LOAD_STATE_FAILED_LOAD_DATA) {
				mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(0, null));
			}
			break;
		case VIEW_STATE_STARTING:
			MLog.d(TAG, "-----View state is VIEW_STATE_STARTING ------");
			break;
		}
		return true;
	}

	public void checkUpdate(final Activity act, final int entryType) {
		this.context = act;
		setting = ApplicationInfo.setting;

		// needUpdate starts from the user's update setting, and the 9C channel forces it to true.
		this.needUpdate = setting.updateSetting.needCheckUpdate();
		// channel is assigned first, as the channel rule below depends on it.
		channel = ChannelID.getChannelID(act);
		if (channel != null && ChannelInfo.isSameChannel(act, "9C")) {
			this.needUpdate = true;
		}
		if (checkUpdateTask == null) {
			// The decor view's post puts the check on the UI thread's queue, and from there it
			// moves to the update thread, where check runs.
			act.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					mUpdateHandler.post(new Runnable() {
						@Override
						public void run() {
							checkUpdateTask = null;
							check(act, setting, entryType);
						}
					});
				}
			});
		}
	}

	public void removeCheckUpdateTask() {
		if (checkUpdateTask != null) {
			mUpdateHandler.removeCallbacks(checkUpdateTask);
			checkUpdateTask = null;
		}
	}

	/**
	 * Must be called before a download or a failed load, because the observer reports download
	 * progress and the handler receives the result codes.
	 */
	public void preLoadData(Handler handler, AndroidUtil.IDownloadProgressObserver observer) {
		this.mObserver = observer;
		this.mHandler = handler;
	}

	/**
	 * what 1 stores the fetched info and, for the splash entry, may open the update screen; any
	 * other what is a failed load, sent on as 2 unless quitMode is set.
	 */
	private void onHandlerMeg(Message msg) {
		switch (msg.what) {
		case 1:
			OnlineUpdateVersionInfo verInfo = (OnlineUpdateVersionInfo) msg.obj;
			this.verInfo = verInfo;
			if (trigger_download_entry == ENTRY_SPLASH_START) {
				dealSpalshPapeUpdate();
			}

			break;
		default:
			if (!quitMode)
				mHandler.sendEmptyMessage(2);
		}
	}

	private void dealSpalshPapeUpdate() {
		// Needs needUpdate from checkUpdate and the context stored by check; without both nothing
		// is opened.
		if (needUpdate && verInfo != null) {
			Intent intent = new Intent(context, OnlineUpdateActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 获得升级xml中的信息
	 * 
	 * @param act
	 */
	public void getUpdateVerionInfo(final Activity act) {
		// REQUESTING is posted before the fetch thread starts, so it is queued ahead of any result
		// the thread posts later.
		mUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				if (trigger_download_entry == ENTRY_CHECK_UPDATE) {
					setDataLoadStatus(DATA_LOAD_STATE_REQUESTING);
				}
			}
		});

		new Thread() {
			/**
			 * 从网络上下载xml
			 */
			public void run() {
				try {
					// Without a channel nothing is fetched, and no state after REQUESTING is
					// published.
					if (ApplicationInfo.channel != null) {
						String addr = ApplicationInfo.channel.getUpgradeUrl1();
						String addr2 = ApplicationInfo.channel.getUpgradeUrl2();
						OnlineUpdateVersionInfo ver = getVersionInfo(act, addr);
						// The second URL is tried only when the first yields nothing: no
						// connection, a parse failure or a bad number.
						if (ver == null) {
							ver = getVersionInfo(act, addr2);
						}
						if (ver != null) {
							try {
								// Records the time of the last successful fetch; a failure while
								// saving, even an Error, is ignored and the check continues.
								setting.updateSetting.lastUpdateTime = System.currentTimeMillis();
								if (StorageService.instance() != null) {
									StorageService.instance().saveSetting(setting);
								}
							} catch (Error e) {
							} catch (Exception e) {
							}
							PackageInfo pi = AndroidUtil.getCurAppPackageInfo(act);
							if (ver.isValid() && ver.appVerCode > pi.versionCode) {
								// Message 1 is queued before the LOADED runnable, so verInfo is
								// already stored when LOADED triggers updateView(verInfo).
								mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(1, ver));
								mUpdateHandler.post(new Runnable() {
									@Override
									public void run() {
										if (trigger_download_entry == ENTRY_CHECK_UPDATE) {
											setDataLoadStatus(DATA_LOAD_STATE_LOADED);
										}
									}
								});
								return;
							}
						}
						// Reached when both URLs fail or the fetched version is invalid or not
						// newer, e.g. 118 against an installed 118.
						mUpdateHandler.post(new Runnable() {
							@Override
							public void run() {
								if (trigger_download_entry == ENTRY_CHECK_UPDATE) {
									setDataLoadStatus(DATA_LOAD_STATE_FAILED_LOAD_DATA);
								}
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Returns null on any exception or Error, including a non-numeric integer field; for
			// example App_Version_Code "abc" discards the whole result. Missing elements leave
			// fields at their defaults, except downloadType2, which is set to 0.
			private final OnlineUpdateVersionInfo getVersionInfo(final Activity act, final String updateAddr) {
				try {
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					// Coalescing merges CDATA into adjacent text, so getNodeValue's first child
					// holds the whole value; entity references are not expanded.
					docBuilderFactory.setCoalescing(true);
					docBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					URLConnection urlConn = URLHelper.openConn(updateAddr);
					InputSource is = new InputSource(urlConn.getInputStream());
					Document doc = docBuilder.parse(is);
					OnlineUpdateVersionInfo info = new OnlineUpdateVersionInfo();
					Element root = doc.getDocumentElement();
					String v = getNodeValue(root, "XML_Version");
					if (v != null) {
						info.xmlVer = Integer.parseInt(v);
					}
					v = getNodeValue(root, "App_Version_Code");
					if (v != null) {
						info.appVerCode = Integer.parseInt(v);
					}
					v = getNodeValue(root, "App_Star");
					if (v != null) {
						info.stars = Integer.parseInt(v);
					}
					v = getNodeValue(root, "App_Download_Type");
					if (v != null) {
						info.downloadType = Integer.parseInt(v);
					}
					info.appVerName = getNodeValue(root, "App_Version_Name");
					info.downloadUrl = getNodeValue(root, "App_Download_Url");
					info.downloadUrlV4 = getNodeValue(root, "App_Download_Url_V4");
					info.countUrl = getNodeValue(root, "App_Count_Url");
					info.whatNew = getNodeValue(root, "App_What_New");
					info.updateDate = getNodeValue(root, "App_Update_Date");
					info.fileSize = getNodeValue(root, "App_Size");
					info.appType = getNodeValue(root, "App_Type");
					info.pkn = getNodeValue(root, "App_M");
					v = getNodeValue(root, "App_Download_Type2");
					if (v != null) {
						info.downloadType2 = Integer.parseInt(v);
					} else {
						info.downloadType2 = 0;
					}

					v = getNodeValue(root, "Soft_Version_Code");
					if (v != null) {
						info.softUpdateVerCode = Integer.parseInt(v);
					}
					return info;
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
				}
				return null;
			}

			private final String getNodeValue(Element root, String nodeName) {
				// getElementsByTagName searches all descendants, so the first match anywhere under
				// the root is used.
				NodeList nodes = root.getElementsByTagName(nodeName);
				if (nodes != null && nodes.getLength() > 0) {
					Node node = nodes.item(0);
					// An empty element gives null; if the first child is an element rather than
					// text, the DOM returns a null node value.
					if (node != null && node.getChildNodes().getLength() > 0) {
						return node.getFirstChild().getNodeValue();
					}
				}
				return null;
			}
		}.start();
	}

	/**
	 * Does nothing when no version info has been loaded. downloadType2 1 wins over the app-store
	 * check, and the direct download is the fallback.
	 */
	public void downLoad(NBSApiCallback callback) {
		iCallback = callback;
		if (verInfo != null) {
			if (verInfo.downloadType2 == 1) {
				downloadV6();
			} else if (verInfo.downloadFromAppStore()) { // 跳转到其它应用市场
				downloadV4();
			} else {
				startDownLoad();
			}
		}
	}

	/**
	 * True only for a non-empty path whose file exists.
	 */
	private boolean checkApkExist(String path) {
		if (!StringUtil.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	public void startDownLoad() {
		final String apkPath = getApkSavePath();
		if (iCallback != null) {
			// The callback is told onFinished before the download starts, not when it ends.
			iCallback.onFinished(null);
		}
		this.downloadThread = new Thread() {
			public void run() {
				// A failed download deletes the partial file and sends 0; success sends 1. Either
				// way downloadThread is cleared, so isReady can pass again.
				if (!AndroidUtil.downloadFile(verInfo.downloadUrl, apkPath, mObserver)) {
					FileSystem.deleteFile(apkPath);
					if (mHandler != null) {
						mHandler.sendEmptyMessage(0);
					}
				} else {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(1);
					}
				}
				downloadThread = null;
			}
		};
		this.downloadThread.start();
		// The count URL is fetched in parallel into the cache directory, and its result is
		// ignored.
		if (this.verInfo.countUrl != null && this.verInfo.countUrl.length() > 0) {
			Thread countThread = new Thread() {
				public void run() {
					AndroidUtil.downloadFile(verInfo.countUrl, getCountSavePath(), mObserver);
				}
			};
			countThread.start();
		}
	}

	public String getApkSavePath() {
		String apkPath = StorageService.getAppDownloadDir();
		if (apkPath != null) {
			apkPath = apkPath + "/TorsaZaAppUpdate.apk";
		} else {
			// Without a download directory the path falls back to the filesystem root.
			apkPath = "/TorsaZaAppUpdate.apk";
		}
		return apkPath;
	}

	private String getCountSavePath() {
		String countPath = StorageService.getCacheDir();
		if (countPath != null) {
			countPath = countPath + "/count.htm";
		} else {
			countPath = "/count.htm";
		}
		return countPath;
	}

	public void downloadV6() {
		try {
			// Opens the market page for this app's own package; any failure, such as no app that
			// handles market links, is swallowed.
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent intent11 = new Intent();
			intent11.setAction(Intent.ACTION_VIEW);
			intent11.setData(uri);
			context.startActivity(intent11);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	public void downloadV4() {
		if (verInfo.pkn != null && verInfo.pkn.length() > 0) {
			// pkn is a "|" separated list of store package names, escaped because split takes a
			// regex. "a||b" gives a, "" and b; the empty name is skipped, and the first store
			// whose activity starts ends the loop.
			String[] pkns = verInfo.pkn.split("\\|");
			if (pkns != null && pkns.length > 0) {
				for (int i = 0; i < pkns.length; i++) {
					if (pkns[i] == null || pkns[i].length() == 0) {
						continue;
					}
					try {
						Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
						Intent intent11 = new Intent();
						intent11.setAction(Intent.ACTION_VIEW);
						intent11.setData(uri);
						intent11.setPackage(pkns[i]);
						context.startActivity(intent11);
						return;
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			}
		}
	}
}
