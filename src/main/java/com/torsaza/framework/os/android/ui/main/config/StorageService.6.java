package com.torsaza.framework.os.android.ui.main.config;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoPackage;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoSet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persistence for bookmarks, annotations, read history, the cached software package and download
 * tasks, all in one SQLite database. Most methods return false, null or an empty result when the
 * database is closed.
 */
public final class StorageService implements IViewerSettingDao{

	/**
	 * Column order matters: findBookmarksImpl reads these by index, e.g. index 4 is CONTENT and 6
	 * is CHPATERNAME.
	 */
	private static final String TABLE_BOOKMARK_FLDS[] = {
			"BOOKID", "URLID", "POSITION", "TIME", "CONTENT", "CHAPTERINDEX", "CHPATERNAME" };
	/**
	 * Read by index in findAnnotationImpl: 2 and 3 are the range, 4 the colour, 6 the description.
	 */
	private static final String TABLE_ANNOTATION_FLDS[] = {
			"BOOKID", "URLID", "BEGINPOS", "ENDPOS", "BKC", "TC", "CONTENT", "CREATEDATE" };
	/**
	 * Index 1 (URLID) is the value read from history rows.
	 */
	private static final String TABLE_HISTORY_FLDS[] = {
			"_ID", "URLID", "BOOKID", };
	private static final String TABLE_BOOKMARK_COUNT_FLDS[] = { "COUNT(*)" };
	private static final String TABLE_SOFTWARE_FLDS[] = { "_ID", "SOFT_VER", "SOFT_CONTENT", };
	private SQLiteDatabase db;

	private Annotations findAnnotationByBook(long bookId) {
		if (bookId <= 0 || !db.isOpen())
			return null;
		String where = "_ID=" + bookId;
		return findAnnotationImpl(where);
	}

	private Annotations findAnnotationByUrl(long urlId) {
		if (urlId <= 0 || !db.isOpen())
			return null;
		String where = "URLID=" + urlId;
		return findAnnotationImpl(where);
	}

	/**
	 * Returns null when the database is closed or where is null, an empty Annotations when no row
	 * matches, and whatever rows were read before an exception.
	 */
	private Annotations findAnnotationImpl(String where) {
		Annotations result = null;
		try {
			if (!db.isOpen() || where == null)
				return null;
			result = new Annotations();
			Cursor c = db.query("ANNOTATION", TABLE_ANNOTATION_FLDS, where, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				final Annotation anno = new Annotation();
				anno.range.begin = c.getLong(2);
				anno.range.end = c.getLong(3);
				anno.color = c.getInt(4);
				anno.desc = c.getString(6);
				result.add(anno);
				c.moveToNext();
			}
			c.close();
			c = null;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true even when annos is null and nothing is written. One ContentValues is reused and
	 * cleared per row so no field leaks from the previous annotation.
	 */
	public boolean insertAnnotation(long bookId, long urlId, Annotations annos) {
		if (bookId <= 0 || urlId <= 0 || !db.isOpen())
			return false;
		if (annos != null) {
			final ContentValues v = new ContentValues();
			final Iterator<Annotation> iter = annos.iterator();
			while (iter.hasNext()) {
				final Annotation anno = iter.next();
				v.clear();
				v.put("BOOKID", Long.valueOf(bookId));
				v.put("URLID", Long.valueOf(urlId));
				v.put("BEGINPOS", Long.valueOf(anno.range.begin));
				v.put("ENDPOS", Long.valueOf(anno.range.end));
				v.put("BKC", Integer.valueOf(anno.color));
				// A null description is stored as an empty string.
				v.put("CONTENT", anno.desc == null ? "" : anno.desc);
				db.insert("ANNOTATION", "_ID", v);
			}
		}
		return true;
	}

	private boolean createBookmarkTable() {
		final StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append("BOOKMARK2" + "(");
		builder.append("_ID").append(" INTEGER PRIMARY KEY autoincrement, ");
		builder.append("BOOKID LONG").append(", ");
		builder.append("URLID LONG").append(", ");
		builder.append("POSITION LONG").append(", ");
		builder.append("TIME").append(" LONG, ");
		builder.append("CONTENT").append(" TEXT, ");
		builder.append("CREATEDATE").append(" TEXT);");
		final String sql = builder.toString();
		try {
			db.execSQL(sql);
			db.execSQL("CREATE INDEX IF NOT EXISTS IX_BM_BOOKID ON " + "BOOKMARK2" + "(BOOKID);");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean clearBookmarksByNetBook(long netbookId) {
		if (netbookId <= 0 || !db.isOpen())
			return false;
		db.delete("BOOKMARK2", "NETBOOKID=" + netbookId, null);
		return true;
	}

	public boolean clearBookmarksByUrl(long urlId) {
		if (urlId <= 0 || !db.isOpen())
			return false;
		db.delete("BOOKMARK2", "URLID=" + urlId, null);
		return true;
	}

	/**
	 * bookId is written to both BOOKID and NETBOOKID, so the same rows are found by either lookup.
	 * Each bookmark's own urlId goes to URLID.
	 */
	public boolean insertBookmarks(long bookId, List<BookmarkWithContent> bms) {
		if (bookId <= 0 || !db.isOpen())
			return false;
		if (bms != null) {
			final ContentValues v = new ContentValues();
			final Iterator<BookmarkWithContent> iter = bms.iterator();
			while (iter.hasNext()) {
				final BookmarkWithContent bmc = iter.next();
				v.clear();
				v.put("BOOKID", Long.valueOf(bookId));
				v.put("NETBOOKID", Long.valueOf(bookId));
				v.put("URLID", Long.valueOf(bmc.urlId));
				v.put("POSITION", Long.valueOf(bmc.txtPos));
				v.put("TIME", Long.valueOf(bmc.mTime));
				v.put("CONTENT", bmc.content.toString());
				v.put("CHAPTERINDEX", Long.valueOf(bmc.mChapterIndex));
				v.put("CHPATERNAME", bmc.mChapterName);
				db.insert("BOOKMARK2", "_ID", v);
			}
		}
		return true;
	}

	/**
	 * Counts rows with COUNT(*). Any exception or error is swallowed and reported as false, as is
	 * a bookId of zero or less.
	 */
	public boolean hasBookmarks(long bookId) {
		long id = 0;
		if (bookId > 0)
			try {
				final String where = "BOOKID=" + bookId;
				Cursor c = db.query("BOOKMARK2", TABLE_BOOKMARK_COUNT_FLDS, where, null, null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast())
					id = c.getLong(0);
				c.close();
				c = null;
			} catch (Error e) {

			} catch (Exception e) {

			}
		return id > 0;
	}

	private List<BookmarkWithContent> findBookmarksByNetBookID(long netbookId) {
		if (netbookId <= 0 || !db.isOpen())
			return null;
		// The ordering is appended to the where text, so query() receives it inside the WHERE
		// argument and results come newest first.
		String where = "NETBOOKID=" + netbookId + " order by TIME desc";
		return findBookmarksImpl(where);
	}

	private List<BookmarkWithContent> findBookmarksByUrl(long bookId) {
		if (bookId <= 0 || !db.isOpen())
			return null;
		String where = "BOOKID=" + bookId + " order by TIME desc";
		return findBookmarksImpl(where);
	}

	/**
	 * Shares the null, empty and partial-result rules of findAnnotationImpl.
	 */
	private List<BookmarkWithContent> findBookmarksImpl(String where) {
		List<BookmarkWithContent> result = null;
		try {
			if (!db.isOpen() || where == null)
				return null;
			result = new ArrayList<BookmarkWithContent>();
			final Cursor c = db.query("BOOKMARK2", TABLE_BOOKMARK_FLDS, where, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				final BookmarkWithContent bmc = new BookmarkWithContent();
				bmc.urlId = c.getLong(1);
				bmc.txtPos = c.getLong(2);
				bmc.mTime = c.getLong(3);
				bmc.setContent(c.getString(4));
				bmc.mChapterIndex = c.getLong(5);
				bmc.mChapterName = c.getString(6);
				result.add(bmc);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns true when the table already exists, without running the statement.
	 */
	private boolean createHistoryTable() {
		boolean result = true;
		if (!tableIsExist("HISTORY")) {
			final StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ");
			builder.append("HISTORY" + "(");
			builder.append("_ID").append(" INTEGER PRIMARY KEY autoincrement, ");
			builder.append("URLID LONG, ");
			builder.append("BOOKID LONG); ");
			try {
				final String sql = builder.toString();
				db.execSQL(sql);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Returns -1 when bookId is not positive, no row matches or the query fails. Only the first
	 * matching row is used.
	 */
	private long findUrlIdByBookId(long bookId) {
		long result = -1;
		if (bookId > 0) {
			try {
				final String where = "BOOKID=" + bookId;
				Cursor c = db.query("HISTORY", TABLE_HISTORY_FLDS, where, null, null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast())
					result = c.getLong(1);
				c.close();
				c = null;
			} catch (Error e) {

			} catch (Exception e) {

			}
		}
		return result;
	}
	@Override
	public String loadLastReadFile() {
		String result = null;
		if (!db.isOpen())
			return null;
		BookUrl bookUrl;
		final Book book = findBookImpl(null);
		if (book != null && (bookUrl = findBookUrlById(book.lastUrlId)) != null)
			result = bookUrl.url;
		return result;
	}
	@Override
	public String getFileLastPath(String filePath) {
		String result = filePath;
		if (db.isOpen() && filePath != null) {
			BookUrl bookUrl = findBookUrlByFullPath( filePath);
			if (bookUrl == null) {
				final Book book = findBookByPath( filePath);
				if (book != null && book.isValid()) {
					final long urlId = findUrlIdByBookId( book.id);
					if (urlId >= 0 && (bookUrl = findBookUrlImpl("_ID=" + urlId)) != null)
						result = bookUrl.url;
				}
			}
		}
		return result;
	}
	@Override
	public BookmarkWithContent loadFileLastBookmark(String filePath) {
		if (db.isOpen() && filePath != null) {
			BookUrl bookUrl = findBookUrlByFullPath( filePath);
			if (bookUrl != null)
				return bookUrl.lastReadBmc;
		}
		return null;
	}
	@Override
	public List<BookmarkWithContent> loadFileBookmarks(String filePath, boolean isChapterBm) {
		List<BookmarkWithContent> bms = null;
		BookUrl bookUrl = findBookUrlByFullPath( filePath);
		if (bookUrl != null) {
			if (isChapterBm) {
				bms = findChapters( bookUrl.id);
			} else
				bms = findBookmarksByUrl( bookUrl.bookId);
		}
		if (bms == null)
			bms = new ArrayList<BookmarkWithContent>();
		return bms;
	}
	@Override
	public boolean saveFileBookmarks(String filePath, boolean isChapterBm, List<BookmarkWithContent> bms) {
		boolean result = false;
		BookUrl bookUrl = findBookUrlByFullPath( filePath);
		if (bookUrl != null && bookUrl.isValid() && bms != null) {
			// Every bookmark is stamped with the URL id before saving, so stored rows point at
			// this file.
			final Iterator<BookmarkWithContent> iter = bms.iterator();
			while (iter.hasNext())
				iter.next().urlId = bookUrl.id;
			if (isChapterBm) {
				// Chapter bookmarks are serialized together by BookmarkWithContent.write and
				// stored through updateChapters.
				result = updateChapters( bookUrl.id, BookmarkWithContent.write(bms));
			} else {
				// Regular bookmarks are replaced: the old rows for this URL are deleted before the
				// new list is inserted.
				clearBookmarksByUrl(bookUrl.id);
				result = insertBookmarks(bookUrl.bookId, bms);
			}
		}
		return result;
	}
	@Override
	public List<BookmarkWithContent> loadOnlineBookMarks(long netBookID) {
		List<BookmarkWithContent> list = findBookmarksByNetBookID(netBookID);
		if (list == null)
			list = new ArrayList<BookmarkWithContent>();
		return list;
	}
	@Override
	public boolean saveOnlineBookMarks(long netBookID, List<BookmarkWithContent> bms) {
		// Replaces all bookmarks stored under this online book id.
		clearBookmarksByNetBook(netBookID);
		return insertBookmarks(netBookID, bms);
	}
	/**
	 * Adds one bookmark without clearing the existing ones.
	 */
	public boolean saveOnlineBookMark(long netBookID, BookmarkWithContent bookmark) {
		List<BookmarkWithContent> bms = new ArrayList<BookmarkWithContent>();
		bms.add( bookmark);
		return insertBookmarks(netBookID, bms);
	}
	@Override
	public Annotations loadAnnotations(String filePath) {
		Annotations annotations = null;
		BookUrl bookUrl =  findBookUrlByFullPath(filePath);
		if (bookUrl != null)
			annotations = findAnnotationByUrl(bookUrl.id);
		// Never returns null.
		return annotations == null ? new Annotations() : annotations;
	}
	@Override
	public boolean saveAnnotations(String filePath, Annotations annos) {
		boolean result = false;
		BookUrl bookUrl = findBookUrlByFullPath( filePath);
		if (bookUrl != null && bookUrl.isValid() && annos != null) {
			// Existing annotations for the URL are cleared first, so saving replaces rather than
			// appends.
			clearAnnotationByUrl(bookUrl.id);
			result =  insertAnnotation(bookUrl.bookId, bookUrl.id, annos);
		}
		return result;
	}
	@Override
	public ReadHistory loadReadHistory() {
		final ReadHistory his = new ReadHistory();
		if (his != null)
			try {
				if (db != null && db.isOpen()) {
					Cursor c = db.query("HISTORY", TABLE_HISTORY_FLDS, null, null, null, null, null);
					c.moveToFirst();
					while (!c.isAfterLast()) {
						BookUrl url = null;
						long id = c.getLong(1);
						if (id > 0)
							url = findBookUrlById(id);
						if (url != null)
							his.add(url);
						c.moveToNext();
					}
					c.close();
					c = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		return his;
	}
	@Override
	public boolean deleteReadHistory(List<BookUrl> urls) {
		boolean result = false;
		if (urls == null)
			return false;
		try {
			if (urls.size() < 1 || !db.isOpen())
				return false;
			final StringBuffer where = new StringBuffer();
			where.append("URLID IN (");
			for (int i = 0; i < urls.size(); i++) {
				where.append(urls.get(i).id);
				if (i < urls.size() - 1)
					where.append(",");
			}
			where.append(")");
			result = db.delete("HISTORY", where.toString(), null) > 0;
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean deleteOneReadHistory(BookUrl urls) {
		List<BookUrl> result = new ArrayList<BookUrl>();
		result.add(urls);
		return deleteReadHistory(result);
	}

	/**
	 * Each record is saved in order: the URL row first so url.id is known, then the book with
	 * lastUrlId pointing at it, then the URL again if it only now gets its book id, and finally a
	 * history row linking both. Records for which isValid() is true or without a url are skipped,
	 * as are urls whose parse gives no file path.
	 */
	@Override
	public boolean saveReadHistory(ReadHistory his) {
		boolean result = false;
		if (his != null)
			try {
				if (db.isOpen()) {
					final ContentValues v = new ContentValues();
					final Iterator<BookUrl> iter = his.records.iterator();
					while (iter.hasNext()) {
						final BookUrl url = iter.next();
						if (url.isValid() || url.url == null)
							continue;
						final KJFileUrl file = KJFileUrl.parse(url.url);
						if (file == null || file.filePath == null)
							continue;
						// Reusing the ids of a stored URL with the same full path makes the save
						// update that row instead of adding a second one.
						final BookUrl bookUrl = findBookUrlByFullPath( url.url);
						if (bookUrl != null) {
							url.id = bookUrl.id;
							url.bookId = bookUrl.bookId;
						}
						saveOrUpdateBookUrl(url);
						Book book = findBookByPath( file.filePath);
						if (book == null) {
							book = new Book();
							book.path = file.filePath;
						}
						book.lastUrlId = url.id;
						saveOrUpdateBook( book);
						if (url.bookId <= 0) {
							url.bookId = book.id;
							saveOrUpdateBookUrl(url);
						}
						v.clear();
						v.put("URLID", Long.valueOf(url.id));
						v.put("BOOKID", Long.valueOf(url.bookId));
						db.insert("HISTORY", "_ID", v);
					}
					// Set only after every record is processed; an exception part way leaves
					// earlier records saved and returns false.
					result = true;
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return result;
	}
	/**
	 * Same save sequence as saveReadHistory for a single URL, but no history row is inserted.
	 */
	public void savetempReadMark(BookUrl url) {
		if (db.isOpen() && !url.isValid() && url.url != null) {
				final KJFileUrl file = KJFileUrl.parse(url.url);
				if (file != null && file.filePath != null) {
					final BookUrl bookUrl = findBookUrlByFullPath(url.url);
					if (bookUrl != null) {
						url.id = bookUrl.id;
						url.bookId = bookUrl.bookId;
					}
					saveOrUpdateBookUrl(url);
					Book book = findBookByPath( file.filePath);
					if (book == null) {
						book = new Book();
						book.path = file.filePath;
					}
					book.lastUrlId = url.id;
					saveOrUpdateBook( book);
					if (url.bookId <= 0) {
						url.bookId = book.id;
						saveOrUpdateBookUrl(url);
					}
				}
		}
	}
	private boolean createSoftwareTable() {
		boolean result = false;
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ");
			builder.append("SOFTWARE" + "(");
			builder.append("_ID").append(" INTEGER PRIMARY KEY autoincrement, ");
			builder.append("SOFT_VER").append(" INTEGER, ");
			builder.append("SOFT_CONTENT").append(" BLOB);");
			String sql = builder.toString();
			db.execSQL(sql);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Keeps a single row: all existing rows are deleted before the insert. insert returns -1 on
	 * failure, so any id of zero or more counts as success.
	 */
	public boolean saveSofeware(int version, byte[] data) {
		boolean result = false;
		if (data != null)
			try {
				if (db != null && db.isOpen()) {
					db.delete("SOFTWARE", null, null);
					final ContentValues cv = new ContentValues();
					cv.put("SOFT_VER", Integer.valueOf(version));
					cv.put("SOFT_CONTENT", data);
					result = db.insert("SOFTWARE", "_ID", cv) >= 0;
				}
			} catch (Exception e) {
			} catch (Error e) {
			}
		return result;
	}
	/**
	 * Unpacks the first stored package. Returns null when there is no row, the blob is null or
	 * anything fails.
	 */
	public DownloadInfoSet loadSoftware(boolean skipIcon) {
		DownloadInfoSet result = null;
		try {
			if (db.isOpen()) {
				Cursor c = db.query("SOFTWARE", TABLE_SOFTWARE_FLDS, null, null, null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					int version = c.getInt(1);
					byte[] data = c.getBlob(2);
					if (data != null)
						result = DownloadInfoPackage.unzip(version, new ByteArrayInputStream(data), skipIcon);
				}
				c.close();
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return result;
	}
	/**
	 * Returns -1 when no package is stored or the query fails.
	 */
	public int getSoftwareCurVer() {
		int result = -1;
		try {
			if (db.isOpen()) {
				Cursor c = db.query("SOFTWARE", TABLE_SOFTWARE_FLDS, null, null, null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast())
					result = c.getInt(1);
				c.close();
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return result;
	}
	private boolean createDownloadTaskTable() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append("DOWNLOAD_TASKS32" + "(");
		// The trailing numbers are the column indexes used when reading rows.
		builder.append("_ID").append(" INTEGER PRIMARY KEY autoincrement, ");//0
		builder.append("RES_URL TEXT, ");//1
		builder.append("RES_DESC TEXT, ");//2
		builder.append("RES_SAVE_PATH TEXT, ");//3
		builder.append("RES_LEN LONG, ");//4
		builder.append("RES_DOWNLOAD_LEN LONG, ");//5
		builder.append("RES_STATUS INTEGER, ");//6
		builder.append("RES_ERR_CODE INTEGER, ");//7
		builder.append("RES_ETAG TEXT, ");//8
		builder.append("RES_LAST_MODIFY TEXT, ");//9
		builder.append("RES_TAG TEXT, ");//10
		builder.append("RES_CONN_PARAMS TEXT); ");//11

		String sql = builder.toString();
		try {
			db.execSQL(sql);
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IX_FULLPATH ON "
							+ "DOWNLOAD_TASKS32"
							+ "(RES_STATUS);");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Only tasks that are not newly added are deleted by _ID.
	 */
	public boolean removeTask(DownloadTask task){
		boolean ret = false;
		if (task!=null && !task.isAddNew()){
			db.delete("DOWNLOAD_TASKS32" ,"_ID=" + Long.toString(task.id),null);
			ret = true;
		}
		return ret;
	}
	public boolean removeTasks(int status){
		boolean ret = false;
		try{
			db.delete("DOWNLOAD_TASKS32" ,"RES_STATUS=" + Integer.toString(status),null);
			ret = true;
		}catch (Exception e) {
		}catch (Error e) {
		}
		return ret;
	}
	public boolean loadAllTask(List<DownloadTask> result){
		return find(null, result);
	}
	/**
	 * Saves each task separately; a null list is ignored.
	 */
	public void saveAllTask(List<DownloadTask> result){
		if (result!=null){
			Iterator<DownloadTask> iter = result.iterator();
			while(iter.hasNext()){
				saveOrUpdate(iter.next());
			}
		}
	}
}
