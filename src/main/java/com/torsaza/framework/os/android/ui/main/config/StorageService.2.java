package com.torsaza.framework.os.android.ui.main.config;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StorageService implements IViewerSettingDao {
	private static StorageService MANAGER = null;

	private static final String[] TABLE_BOOKS_FLDS = { "_ID", "BOOKPATH",
			"LASTURLID" };
	private static final String[] TABLE_BOOKS_FLDS2 = { "_ID", "BOOKPATH",
			"LASTURLID", "FACEBOOK3" };
	private static final String[] TABLE_URLS_FLDS = { "_ID", "BOOKID",
			"FULLPATH", "LASTREADDATE", "CHAPTERCREATEDATE", "LASTREADPOS",
			"LASTREADCONTENT", "READPERCENT" };
	private static final String[] TABLE_BOOKMARK_COUNT_FLDS = { "COUNT(*)" };
	private static final String[] TABLE_TASKS_FLDS = { "_ID", "RES_URL",
			"RES_DESC", "RES_SAVE_PATH", "RES_LEN", "RES_DOWNLOAD_LEN",
			"RES_STATUS", "RES_ERR_CODE", "RES_ETAG", "RES_LAST_MODIFY",
			"RES_TAG", "RES_CONN_PARAMS" };
	private static final String[] TABLE_THEME_FLDS = { "_ID", "NAME",
			"BKGTYPE", "BKGCOLOR", "BKGIMG", "BKGFILLMODE", "FONTCOLOR",
			"FONTSIZE", "FONTNAME", "COLGAP", "ROWGAP", "ISBOLD", "FONTSHADOW",
			"QUALITY", "INFOFONTSIZE", "PADDINGLEFT", "PADDINGTOP",
			"PADDINGRIGHT", "PADDINGBOTTOM", "SELTXTCOLOR", "SELBKGCOLOR",
			"TXTLINKCOLOR", "IMGLINKCOLOR", "CLKLINKCOLOR", "LINKUNDERLINE",
			"ANNOTXTCOLOR", "ANNOBKGCOLOR" };
	private static final String[] TABLE_THEME_FLDS2 = { "NAME" };
	private static final String[] TABLE_UPLOAD_FLDS = { "book_id",
			"book_name", "book_progress", "book_readtime", "book_author",
			"book_channel" };
	private static final String[] TABLE_BD_FLDS = { "_id", "user_name",
			"book_id", "vcount", "isremember" };
	private static final String[] TABLE_BOUGHT_VOLUMS_FLDS = { "CHAPTER",
			"BOOKID", "VOLUMENAME", "FILEEXT", "WORDS", "SIZE",
			"DOWNLOADTYPE", "VOLUMEID", "PURCHASETYPE", "HASPAY" };

	public static StorageService instance() {
		return MANAGER;
	}

	public static StorageService startService(Context _context) {
		// A null context leaves the singleton unset and returns null; later calls with a different
		// context reuse the first instance.
		if (MANAGER == null && _context != null) {
			MANAGER = new StorageService(_context);
		}
		return instance();
	}

	public static void stopService() {
		if (instance() != null) {
			instance().close();
			MANAGER = null;
		}
	}

	public static boolean existDatabase(Context ctx) {
		boolean ret = false;
		try {
			File dbFile = ctx.getDatabasePath("kingSDK.db");
			ret = dbFile.exists();
		} catch (Error e) {
			ret = true;
		} catch (Exception e) {
			ret = true;
		}

		return ret;
	}

	private SQLiteDatabase db;
	private SharedPreferences.Editor spe;
	int lastIndex = 0;
	private final String WOBOOK;
	public String BookChargeList;
	private final String HEBOOKLIST;
	private Context context;
	private SharedPreferences sp;

	protected StorageService(Context _context) {
		WOBOOK = "WOBOOK";
		BookChargeList = "WOBOOKLIST";
		HEBOOKLIST = "HEBOOKLIST";
		context = _context;
		sp = context.getSharedPreferences("kingSDK",
				Context.MODE_PRIVATE);

		context = _context;
		sp = context.getSharedPreferences("kingSDK",
				Context.MODE_PRIVATE);
		reopenDatabase();
	}

	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	@Override
	public void close() {
		// Fields are cleared only when an open database was closed; a second close is a no-op, but
		// context and sp then stay null.
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
			context = null;
			sp = null;
		}
	}

	/**
	 * Errors are printed and swallowed, so after a failure db may be null or a handle whose tables
	 * were not created.
	 */
	protected void reopenDatabase() {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
			db = context.openOrCreateDatabase("kingSDK.db",
					Context.MODE_PRIVATE, null);
			this.createTable();
			this.updateDatabase();
		} catch (Error err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateDatabase() {
		int version = db.getVersion();
		// Version is set to 3 before the ALTER statements run; if one throws, reopenDatabase
		// swallows it and later opens skip this block.
		if (version < 3) {
			db.setVersion(3);
			// Only databases older than version 2 lose their NETBOOKSHELF rows.
			if (version < 2) {
				db.delete("NETBOOKSHELF", null, null);
			}
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHAPTERINDEX LONG");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHPATERNAME TEXT");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN NETBOOKID LONG");
		}
	}

	private static String getPrefPath(Context _context) {
		// This fallback path is used when dataDir is null or reading it fails.
		String retVal = "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml";
		try {
			ApplicationInfo info = _context.getApplicationInfo();
			String dataPath = info.dataDir;
			if (dataPath == null)
				return retVal;
			retVal = dataPath + "/shared_prefs/kingreaderv3.xml";
		} catch (Error err) {
		} catch (Exception e) {
		}
		return retVal;
	}

	public static void backup(Context _context) throws Exception {
		File file = _context.getDatabasePath("kingSDK.db");
		String path = file.getAbsolutePath();
		// The copy uses appBackDir, which is only set by initAppRootDir; before that call the
		// target path begins with "null/".
		if (!FileSystem.copyFile(path, appBackDir + "/kingSDK.db", false)) {
			Log.e("", "Backup database:kingSDK.db failed");
		}
		String sharePrefPath = getPrefPath(_context);
		if (!FileSystem.copyFile(sharePrefPath, appBackDir + "/kingSDK.xml",
				false)) {
			Log.e("", "Backup database:kingSDK.db failed");
		}
	}

	public static void restore(Context _context) throws Exception {
		File file = _context.getDatabasePath("kingSDK.db");
		String path = file.getAbsolutePath();

		String sharePrefPath = getPrefPath(_context);

		// Both copies must succeed; the database file is overwritten before the preferences copy
		// is tried, so a missing preferences backup still leaves the restored database in place.
		if (!FileSystem.copyFile(appBackDir + "/kingSDK.db", path, false)
				|| !FileSystem.copyFile(appBackDir + "/kingSDK.xml",
						sharePrefPath, false)) {
			throw new Exception(
					_context.getString(R.string.err_restore_not_found_bkdir));
		}
		// The running instance still holds a handle on the replaced file, so it is reopened to see
		// the restored data and to rerun table creation and the version upgrade.
		if (instance() != null) {
			instance().reopenDatabase();
		}
	}

	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private static String appRootDir;
	private static String appFontsDir;
	private static String appCoverDir;
	private static String appCacheDir;
	private static String appShelfDir;
	private static String appDownDir;
	private static String appOnlineCacheDir;
	private static String appBackDir;

	public static String getAppRootDir() {
		if (appRootDir == null) {
			appRootDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName());
		}
		return appRootDir;
	}

	public static String getAppFontDir() {
		if (appFontsDir == null) {
			appFontsDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/Fonts";
		}
		return appFontsDir;
	}

	public static String getBookShelfDir() {
		if (appShelfDir == null) {
			appShelfDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/BookShelf";
		}
		return appShelfDir;
	}

	/**
	 * Returns null if external storage is unavailable, and every dependent path then starts with
	 * "null".
	 */
	public static String getSDCardDir(String subDir) {
		String rootDir = null;
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard != null) {
				rootDir = sdcard.getAbsolutePath() + subDir;
			}
		} catch (Exception e) {
		}
		return rootDir;

	}

	public static String getCoverfDir() {
		if (appCoverDir == null) {
			appCoverDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/Covers";
		}
		return appCoverDir;
	}

	public static String getCacheDir() {
		if (appCacheDir == null) {
			appCacheDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/.Cache";
		}
		return appCacheDir;
	}

	public static String getAppDownloadDir() {
		if (appDownDir == null) {
			appDownDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/Downloads";
		}
		return appDownDir;
	}

	public static String getOnlineCacheDir() {
		if (appOnlineCacheDir == null) {
			appOnlineCacheDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/.Online";
		}
		return appOnlineCacheDir;
	}

	public static String getOnlineSingleChapterCacheDir(Context _context,
			String userName, String bookName) {
		// Relies on appOnlineCacheDir already being set by initAppRootDir or getOnlineCacheDir;
		// otherwise the path starts with "null".
		String path = appOnlineCacheDir + "/" + userName + "/" + bookName;
		return path;
	}

	public static String getFullChapterKocFilePath(String userName,
			String bookName) {
		if (appOnlineCacheDir == null) {
			appOnlineCacheDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName())
					+ "/.Online";
		}
		StringBuilder kocPathBuilder = new StringBuilder(appOnlineCacheDir);
		kocPathBuilder.append("/").append(userName).append("/")
				.append(bookName).append(".koc");
		String path = kocPathBuilder.toString();
		return path;
	}

	public static String assureSingleChapterKocPath(String userName,
			String bookName, int chapterIndex) {
		String kocDir = getSingleChapterKocDirectory(userName, bookName);
		if (!FileSystem.dirIsExist(kocDir)) {
			// 如果文件不存在则新建。
			FileSystem.createDir(kocDir);
		}
		return getSingleChapterKocFilePath(userName, bookName, chapterIndex);
	}

	public static String getSingleChapterKocDirectory(String userName,
			String bookName) {
		StringBuilder kocPathBuilder = new StringBuilder(appOnlineCacheDir);
		kocPathBuilder.append("/").append(userName).append("/")
				.append(bookName).append("/");
		String path = kocPathBuilder.toString();
		return path;
	}

	public static String getSingleChapterKocFilePath(String userName,
			String bookName, int chapterIndex) {
		StringBuilder singleKocPathBuilder = new StringBuilder(
				appOnlineCacheDir);
		singleKocPathBuilder.append("/").append(userName).append("/")
				.append(bookName).append("/").append(bookName).append("_")
				.append(chapterIndex).append(".koc");
		String path = singleKocPathBuilder.toString();
		return path;
	}

	/**
	 * Every cached directory is overwritten from the current external storage root, and each
	 * folder is created if missing.
	 */
	public static void initAppRootDir() throws Exception {
		appRootDir = getSDCardDir("/"
				+ com.torsaza.framework.os.android.model.ApplicationInfo
						.getAppPackageName());
		if (!FileSystem.dirIsExist(appRootDir)) {
			FileSystem.createDir(appRootDir);
		}
		appBackDir = appRootDir + "/Backup";
		if (!FileSystem.dirIsExist(appBackDir)) {
			FileSystem.createDir(appBackDir);
		}

		appFontsDir = appRootDir + "/Fonts";
		if (!FileSystem.dirIsExist(appFontsDir)) {
			FileSystem.createDir(appFontsDir);
		}

		appDownDir = appRootDir + "/Downloads";
		if (!FileSystem.dirIsExist(appDownDir)) {
			FileSystem.createDir(appDownDir);
		}

		appShelfDir = appRootDir + "/BookShelf";
		if (!FileSystem.dirIsExist(appShelfDir)) {
			FileSystem.createDir(appShelfDir);
		}

		appCoverDir = appRootDir + "/Covers";
		if (!FileSystem.dirIsExist(appCoverDir)) {
			FileSystem.createDir(appCoverDir);
		}

		appCacheDir = appRootDir + "/.Cache";
		if (!FileSystem.dirIsExist(appCacheDir)) {
			FileSystem.createDir(appCacheDir);
		}

		appOnlineCacheDir = appRootDir + "/.Online";
		if (!FileSystem.dirIsExist(appOnlineCacheDir)) {
			FileSystem.createDir(appOnlineCacheDir);
		}
	}

	public void createTable() {
		createBookTable();
		createUrlTable();
		createCloudBookshelfTable();
		createBookmarkTable();
		createHistoryTable();
		createDownloadTaskTable();
		createSoftwareTable();
		createThemeTable();
		createAnnotationTable();
		createNBSTable();
		createNAMESTable();
		createPasswordTable();
		createWhatNewTable();
		createCloundMsgTable();
		createBannerTable();
		createUserProfileTable();
		createUploadBookTable();
		createBatchDownloadTable();
		createListTable();
		CreateWoReaderBookTable();
		CreateWoReaderBookListTable();
		CreateHeReaderBookListTable();
	}

	private boolean tableIsExist(String tableName) {
		long rcdCount = 0;
		try {
			if (db == null || !db.isOpen()) {
				return false;
			}
			// COUNT(*) over sqlite_master returns one row, so the loop reads a single value; the
			// name is concatenated unescaped.
			Cursor cursor = db.query("sqlite_master",
					TABLE_BOOKMARK_COUNT_FLDS, "type='table' and name='"
							+ tableName + "'", null, null, null, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				rcdCount = cursor.getLong(0);
			}
			cursor.close();
		} catch (Exception e) {
		} catch (Error e) {
		}
		// Any failure, or a closed database, reports the table as missing.
		return rcdCount > 0;
	}

	public void clearLocalBookShelf() {
		try {
			db.delete("HISTORY", null, null);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	public void clearDB() {
		try {
			db.delete("ANNOTATION", null, null);
			db.delete("BOOKMARK2", null, null);
			db.delete("BOOKS", null, null);
			db.delete("URLS", null, null);
			db.delete("HISTORY", null, null);
			db.delete("BOOKLIST", null, null);
			// removeTasks is called with 8 as its argument to drop matching download tasks
			// together with the book tables.
			removeTasks(8);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	public void compressDB() {
		try {
			db.execSQL("VACUUM");
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	private boolean createBookTable() {
		boolean retVal = false;
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append("BOOKS");
		builder.append("(");
		builder.append("_ID INTEGER PRIMARY KEY autoincrement, ");
		builder.append("BOOKPATH TEXT, ");
		builder.append("LASTURLID LONG, ");
		builder.append("FACEBOOK BLOB NULL);");
		String sql = builder.toString();
		try {
			db.execSQL(sql);
			// The unique index makes a second BOOKS row with the same BOOKPATH fail on insert, so
			// paths map to at most one book.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IX_BOOKPATH ON BOOKS(BOOKPATH);");
			retVal = true;
		} catch (Exception e) {
			return retVal;
		}
		// The ALTER throws once FACEBOOK3 already exists, so the failure is ignored; this adds the
		// column to tables created before it was part of the schema.
		try {
			db.execSQL("ALTER TABLE BOOKS ADD COLUMN FACEBOOK3 BLOB NULL");
		} catch (Exception e) {
		}
		return retVal;
	}

	public Book findBookByPath(String bookPath) {
		// Single quotes are doubled so a path such as "a'b" becomes BOOKPATH='a''b'; a null path
		// yields BOOKPATH='null', matching only the literal text.
		String where = "BOOKPATH='"
				+ (bookPath != null ? bookPath.replace("'", "''") : bookPath)
				+ "'";
		return findBookImpl(where);
	}

	public Book findBookById(long id) {
		Book book = null;
		// Ids of zero or below are treated as absent and return null without a query.
		if (id > 0) {
			String where = "_ID=" + id;
			book = findBookImpl(where);
		}
		return book;
	}

	public boolean renameBook(String oldBookPath, String newBookPath) {
		try {
			Book book = findBookByPath(oldBookPath);
			if (book != null && book.isValid()) {
				ContentValues cv = new ContentValues();
				cv.put("BOOKPATH", newBookPath);
				db.update("BOOKS", cv, "_ID=" + book.id, null);

				List<BookUrl> bookUrls = new ArrayList<BookUrl>();
				Cursor cursor = db.query("URLS", TABLE_URLS_FLDS, "BOOKID="
						+ book.id, null, null, null, null);
				// Rows are collected first and updated after the cursor is closed, so updates
				// never run against an open cursor over the same table.
				cursor.moveToFirst();
				cv.clear();
				while (!cursor.isAfterLast()) {
					BookUrl url = new BookUrl();
					url.url = cursor.getString(2);
					url.id = cursor.getLong(0);
					if (url.url != null) {
						// Every occurrence of the old path inside FULLPATH is replaced, not only a
						// leading prefix.
						url.url = url.url.replace(oldBookPath, newBookPath);
						bookUrls.add(url);
					}
					cursor.moveToNext();
				}
				cursor.close();
				for (int i = 0; i < bookUrls.size(); i++) {
					BookUrl url = bookUrls.get(i);
					cv.put("FULLPATH", url.url);
					db.update("URLS", cv, "_ID=" + url.id, null);
				}
				return true;
			}
		} catch (Exception err) {
			err.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}
		return false;
	}

	private Book findBookImpl(String where) {
		Book book = null;
		try {
			if (db != null && db.isOpen()) {
				Cursor cursor = db.query("BOOKS", TABLE_BOOKS_FLDS, where,
						null, null, null, null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					book = new Book();
					book.id = cursor.getLong(0);
					book.path = cursor.getString(1);
					book.lastUrlId = cursor.getLong(2);
				}
				cursor.close();
			}
		} catch (Exception err) {
			err.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}
		return book;
	}

	private boolean saveOrUpdateBook(Book book) {
		boolean retVal = false;
		if (book != null && db.isOpen()) {
			ContentValues v = new ContentValues();
			v.put("BOOKPATH", book.path);
			v.put("LASTURLID", book.lastUrlId);

			// A book that is not valid is inserted and receives the new row id; a valid one is
			// updated in place by id.
			if (!book.isValid()) {
				book.id = db.insert("BOOKS", "_ID", v);
			} else {
				db.update("BOOKS", v, "_ID=" + Long.toString(book.id), null);
			}
			retVal = true;
		}
		return retVal;
	}

	public void deleteBookById(long bookId) {
		if (bookId > 0 && db.isOpen()) {
			db.delete("HISTORY", "BOOKID=" + bookId, null);
			db.delete("BOOKMARK2", "BOOKID=" + bookId, null);
			db.delete("URLS", "BOOKID=" + bookId, null);
			// ANNOTATION rows are matched on _ID rather than BOOKID, the same key
			// deleteUnuseBookInfosInDb uses for that table.
			db.delete("ANNOTATION", "_ID=" + bookId, null);
			db.delete("BOOKS", "_ID=" + bookId, null);
			db.delete("BOOKLIST", "BOOKID=" + bookId, null);
		}
	}

	public void clearAllBook() {
		if (db.isOpen()) {
			db.delete("HISTORY", null, null);
			db.delete("BOOKMARK2", null, null);
			db.delete("URLS", null, null);
			db.delete("ANNOTATION", null, null);
			db.delete("BOOKS", null, null);
			db.delete("BOOKLIST", null, null);
		}
	}

	public void deleteUnuseBookInfosInDb() {
		// %1$s is the table and %2$s its book key; a row is kept if its book appears in either
		// HISTORY or NETBOOKSHELF. For BOOKS the key is _ID, e.g. "delete from BOOKS where _ID not
		// in (...)".
		final String sql = "delete from %1$s where %2$s not in (select BOOKID from HISTORY) and %2$s not in (select BOOKID from NETBOOKSHELF)";
		final String[] tables = { "BOOKMARK2", "URLS", "ANNOTATION", "BOOKS" };
		final String[] keys = { "BOOKID", "BOOKID", "_ID", "_ID" };
		try {
			// BOOKS is last so child tables are pruned before the books they reference.
			for (int i = 0; i < tables.length; ++i) {
				db.execSQL(String.format(sql, tables[i], keys[i]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap getFaceBook(long bookId) {
		Bitmap bmp = null;
		byte[] data = getFaceBookImpl(bookId);
		if (data != null) {
			try {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		return bmp;
	}

	public boolean hasFaceBook(long bookId) {
		byte[] data = getFaceBookImpl(bookId);
		return (data != null);
	}

	private byte[] getFaceBookImpl(long bookId) {
		byte[] data = null;
		String where = "_ID=" + bookId;
		try {
			if (db != null && db.isOpen()) {
				// TABLE_BOOKS_FLDS2 puts FACEBOOK3 at index 3, which is the column read below;
				// FACEBOOK is never read here.
				Cursor cursor = db.query("BOOKS", TABLE_BOOKS_FLDS2, where,
						null, null, null, null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					data = cursor.getBlob(3);
				}
				cursor.close();
			}
		} catch (Exception err) {
			err.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}
		return data;
	}

	public boolean saveFaceBook(long bookId, Bitmap bmp) {
		boolean retVal = false;
		try {
			String where = "_ID=" + bookId;
			if (db != null && db.isOpen()) {
				ContentValues cv = new ContentValues();

				byte[] array = null;
				if (bmp != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					array = out.toByteArray();
					out.close();
				}
				// A null bitmap stores NULL, which clears the cover so hasFaceBook then returns
				// false.
				cv.put("FACEBOOK3", array);
				// Returns true only when a BOOKS row with this id exists and was updated.
				if (db.update("BOOKS", cv, where, null) > 0) {
					retVal = true;
				}
			}
		} catch (Exception err) {
		}
		return retVal;
	}
}
