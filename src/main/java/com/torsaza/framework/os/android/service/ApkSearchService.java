/*
 * Searches external storage, on a background thread, for a large APK file whose name contains
 * "kryq_" and whose archive reports this app's package name, version name and version code. It
 * then uploads the part of that file name after "kryq_" through ApplicationInfo.nbsApi.
 * onStartCommand starts find(), which marks the search as done in preferences, walks the storage
 * with scanBooks and posts stopSelf back to the handler. APKFilter selects matching files and, as
 * a side effect, collects the subdirectories that scanBooks descends into next. The find flag ends
 * the whole walk after the first match.
 */
package com.torsaza.framework.os.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("NewApi")
public class ApkSearchService extends Service {
	private PackageManager pm;
	private Context context;
	private Handler handler;
	private APKFilter bookFilter = new APKFilter();
	/**
	 * Set once a match is found; every later scanBooks call then returns at once, so at most one
	 * upload happens per service instance.
	 */
	private boolean find;
	/**
	 * Package name an archive must report to count as a match, compared ignoring case.
	 */
	final private String packageName = "com.torsaza.framework";
	/**
	 * Filled in onCreate from the installed app; an archive must match both the version name and
	 * the version code.
	 */
	private String curVersionName;
	private int curVersionCode;

	/**
	 * The Handler is bound to the thread that constructs the service; the scan thread posts the
	 * upload and stopSelf through it.
	 */
	public ApkSearchService() {
		handler = new Handler();
		find = false;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final Context context = getApplicationContext();
		this.context = context;
		pm = context.getPackageManager();
		this.curVersionName = AndroidHardware.getVersion(context);
		this.curVersionCode = AndroidHardware.getVersionCode(context);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		find();
		return super.onStartCommand(intent, flags, startId);
	}

	public void find() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					// The flag is written before scanning starts, so the search is recorded as
					// done even if no APK is found or the scan throws.
					finishedSearchApkYQNumber();
					File sdcard = getDiskDir(context);
					if (sdcard != null && sdcard.exists()) {
						bookFilter.inital();
						scanBooks(sdcard);
					}
				} catch (Exception e) {

				} catch (Error e) {

				}
				// Reached whether the scan matched, found nothing or threw, because both Exception
				// and Error are caught above, so the service always stops itself.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 停止服务
						stopSelf();
					}
				});
			}

		};
		thread.start();
	}

	private static File getDiskDir(Context context) {
		File scanfile = null;
		// Returns the external storage directory unless storage is both unmounted and removable.
		// Non-removable storage yields the directory whatever its state, and null comes back only
		// for a removable card that is not mounted.
		if ((!"mounted".equals(Environment.getExternalStorageState()) && Environment
				.isExternalStorageRemovable()) == false)
			scanfile = Environment.getExternalStorageDirectory();
		return scanfile;
	}

	/**
	 * Lists dir through bookFilter, which returns only matching APKs and records non-hidden
	 * subdirectories in bookFilter.dir. With no match, it recurses into each recorded
	 * subdirectory, so a whole directory level is listed before its children are walked.
	 */
	private void scanBooks(final File dir) {
		if (find == true)
			return;
		if (Thread.currentThread().isInterrupted() || dir.isHidden())/*
																	 * 如果线程被中断或者是隐藏目录，就不需要往下执行了
																	 */
			return;
		File[] files = dir.listFiles(bookFilter);
		if ((files != null) && (files.length > 0)) {
			// Only the first match is used, and its name is parsed on the handler's thread. For
			// example, "app_kryq_1234.apk" gives "1234.apk" after "kryq_", then dropping the last
			// four characters leaves "1234". A remainder of four characters or fewer is sent
			// whole.
			final String name = files[0].getName();
			handler.post(new Runnable() {
				@Override
				public void run() {
					int index = name.indexOf("kryq_");
					if (index > -1) {
						String yq = name.substring(index + 5);
						int len = yq.length();
						if (len > 4)
							yq = yq.substring(0, len - 4);
						uploadYQNumber(yq);
					}
				}
			});
			/* 找到一个apk就算成功 */
			find = true;
		} else {
			// The iterator is taken before inital() swaps in a new list, so nested calls add their
			// subdirectories to the new list and do not modify the one being iterated.
			Iterator<File> iter = bookFilter.dir.iterator();
			bookFilter.inital();
			while (iter.hasNext())
				scanBooks(iter.next());
		}
	}

	/**
	 * True when the text after the character at index equals format, ignoring case; for example,
	 * index 3 in "abc.APK" gives "APK", which matches "apk".
	 */
	private boolean isSuffix(int index, String fileName, String format) {
		String suffix = fileName.substring(index + 1);
		if (suffix.equalsIgnoreCase(format))
			return true;
		return false;
	}

	/**
	 * True for a regular file ending in ".apk" whose archive parses and reports this app's package
	 * name, version name and version code. Unparsable archives and directories give false.
	 */
	private boolean FindAPKFile(File file) {
		boolean flag = false;
		String name_s = file.getName();
		String apk_path = "";
		if (file.isFile()) {
			if (name_s.toLowerCase().endsWith(".apk")) {
				apk_path = file.getAbsolutePath();
				PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path,
						PackageManager.GET_ACTIVITIES);
				// 无法解析的安装包
				if (packageInfo == null)
					return false;
				String pName = packageInfo.packageName;
				String versionName = packageInfo.versionName;
				int versionCode = packageInfo.versionCode;
				if (packageName.equalsIgnoreCase(pName)
						&& curVersionName.equalsIgnoreCase(versionName)
						&& curVersionCode == versionCode) {
					flag = true;
				} else {
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * Accept rules, in order: regular files under 4 MB are rejected, and so are names shorter than
	 * four characters or with no dot. "kryq_" must occur before the last dot, the text after the
	 * last dot must be "apk", and finally FindAPKFile must match.
	 */
	class APKFilter implements FileFilter {
		private final String format = "apk";
		private final long sizes = 4 * 1024 * 1024;/* 4M */
		public ArrayList<File> dir;
		private String key = "kryq_";

		APKFilter() {
		}

		/**
		 * Must be called before each listing, because accept appends to dir and scanBooks expects
		 * a fresh list for every directory.
		 */
		public void inital() {
			dir = new ArrayList<File>();
		}

		@Override
		public boolean accept(File file) {
			if (file.isFile()) {
				if (file.length() < sizes)
					return false;
				String fileName = file.getName();
				if (StringUtil.isEmpty(fileName) || fileName.length() < 4)
					return false;
				int index1 = fileName.lastIndexOf(".");/* 文件后缀名分割符的位置 */
				if (index1 < 0)
					return false;
				if (!StringUtil.isEmpty(key)) {/* 如果有关键字 */
					int index2 = fileName.indexOf(key);
					/* 如果文件名不含关键字或关键字在文件后缀之后 */
					if (index2 < 0 || index2 > index1)
						return false;
				}
				boolean isapk = isSuffix(index1, fileName, format);
				if (isapk) {
					boolean res = FindAPKFile(file);
					return res;
				}
			} else if (!file.isHidden()) {/* 如果不是隐藏文件加入列表 */
				// Directories are never accepted; non-hidden ones are collected here for scanBooks
				// to visit next.
				dir.add(file);
			}
			return false;
		}
	}

	/**
	 * 通过向服务器上传取得渠道编号
	 */
	private void uploadYQNumber(String yqnumber) {
		// Both callbacks defer to NBSApiCallback, so the outcome of the upload is not acted on
		// here.
		INBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				super.onFinished(result);
			}

			@Override
			public void onFailed(NBSError err) {
				super.onFailed(err);
			}

		};
		ApplicationInfo.nbsApi.uploadYQNumber(context, yqnumber, callback, null);
	}

	/**
	 * 查找apk完成的标志
	 */
	public static boolean finishSearchApk(Context ctx) {
		// The search counts as finished only when the stored value is "1"; a missing key reads as
		// "0".
		String value = StorageService.readPreferences(ctx,
				"user_data", "apk_yqm", "0");
		if ("1".equals(value))
			return true;
		else
			return false;
	}

	private void finishedSearchApkYQNumber() {
		StorageService.writePreferences(context,
				"user_data", "apk_yqm", "1");
	}

}
