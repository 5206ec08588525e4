package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;
import java.util.List;

public final class StorageService implements IViewerSettingDao {

	private SQLiteDatabase db;
	private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = {"_ID", "URLID", "BOOKID", "NETBOOKID", "NETRECORDID", "ISLB", //
				"VCT", "CPRS", "MOID", "WOID", "HEID", "CHEID", "CWOID", "CWOCHID", "READERACCESS", "dput"};

	private static final String[] TABLE_URLS_FLDS = { //
			"_ID", "BOOKID", "FULLPATH", "LASTREADDATE", "CHAPTERCREATEDATE", "LASTREADPOS", "LASTREADCONTENT", "READPERCENT"};

	private static final String[] TABLE_URLS_FLDS2 = { //
			"_ID", "BOOKID", "FULLPATH", "LASTREADDATE", "CHAPTERCREATEDATE", "LASTREADPOS", "LASTREADCONTENT", "CHAPTERS", "READPERCENT"};

	private static final String[] TABLE_PWD_FLDS = { "ID", "PWD", "UNAME", "NOUSE1", "NOUSE2", "NOUSE3"};

	/**
	 * 保存或更新云书架记录
	 * 
	 * @param user
	 *            当前用户
	 * @param bookMark
	 *            阅读记录
	 * @param isReadingSave
	 *            是否为阅读时保存
	 * @param bool
	 *            是否更新收藏时间
	 * @return 是否已保存
	 */
	@Override
	public boolean saveOrUpdateCloudBookShelf(String user, BookNetMark bookMark, boolean isReadingSave, boolean bool) {
		if (null == bookMark || null == bookMark.Url) {
			return false;
		}
		if (!this.db.isOpen()) {
			return false;
		}
		if (bookMark.Url.netBookId <= 0 || StringUtil.isEmpty(user)) {
			return false;
		}
		if (!compareUpdateBookUrl(user, bookMark.Url, isReadingSave)) {
			return false;
		}
		if (bookMark.Url.isNeedUpload) {
			updateNetMarkPartColum(user, bookMark, isReadingSave, bool);
		} else {
			updateNetMarkAllColum(user, bookMark, isReadingSave, bool);
		}
		return true;
	}

	/**
	 * 保存收藏记录或更新其全部字段
	 * 
	 * @param user
	 *            当前用户
	 * @param bookMark
	 *            阅读记录
	 */
	private void updateNetMarkAllColum(String user, BookNetMark bookMark, boolean isReadingSave, boolean bool) {
		if (StringUtil.isEmpty(user)) {
			return;
		}
		long id = findByNetBookId(user, bookMark.Url.netBookId);
		ContentValues values = new ContentValues();
		if (id < 0) {
			values.put("URLID", bookMark.Url.id);
			values.put("BOOKID", bookMark.Url.bookId);
			values.put("NETBOOKID", bookMark.Url.netBookId);
			values.put("USERID", user);
			if (bookMark.Url.netRecodId > -1L) {
				values.put("NETRECORDID", bookMark.Url.netRecodId);
			}
			values.put("VOLUMEUPDATETIME", bookMark.volume_update_time);
			if (!StringUtil.isEmpty(bookMark.front_image_url)) {
				values.put("IMAGEURL", bookMark.front_image_url);
			}
			values.put("ISLB", bookMark.Url.isUpdated ? 1 : 0);
			values.put("dput", bookMark.dput);
		} else {
			values.put("URLID", bookMark.Url.id);
			values.put("BOOKID", bookMark.Url.bookId);
			values.put("NETBOOKID", bookMark.Url.netBookId);
			if (bookMark.Url.netRecodId > -1L) {
				values.put("NETRECORDID", bookMark.Url.netRecodId);
			}
			if (!StringUtil.isEmpty(bookMark.front_image_url)) {
				values.put("IMAGEURL", bookMark.front_image_url);
			}
			if (!isReadingSave && isVolumeUpate(user, bookMark)) {
				values.put("ISLB", bookMark.Url.isUpdated ? 1 : 0);
			}
			if (!StringUtil.isEmpty(bookMark.volume_update_time)) {
				values.put("VOLUMEUPDATETIME", bookMark.volume_update_time);
			}
		}
		if (!StringUtil.isEmpty(bookMark.iswr)) {
			values.put("ISWR", bookMark.iswr);
		}
		if (!StringUtil.isEmpty(bookMark.wrvd)) {
			values.put("WRVD", bookMark.wrvd);
		}
		if (!StringUtil.isEmpty(bookMark.uat)) {
			values.put("UAT", bookMark.uat);
		}
		if (!StringUtil.isEmpty(bookMark.vid)) {
			values.put("VID", bookMark.vid);
		}
		if (!StringUtil.isEmpty(bookMark.vn)) {
			values.put("VN", bookMark.vn);
		}
		if (!StringUtil.isEmpty(bookMark.oid)) {
			values.put("OID", bookMark.oid);
		}
		if (!StringUtil.isEmpty(bookMark.isc)) {
			values.put("ISC", bookMark.isc);
		}
		if (!StringUtil.isEmpty(bookMark.book_name)) {
			values.put("BN", bookMark.book_name);
		}
		if (!StringUtil.isEmpty(bookMark.es)) {
			values.put("ES", bookMark.es);
		}
		values.put("CPRS", bookMark.cprs);
		values.put("MOID", bookMark.moid);
		values.put("DOWNCOUNT", bookMark.downCount);
		values.put("WOID", bookMark.woid);
		values.put("HEID", bookMark.heid);
		values.put("CHEID", bookMark.cheid);
		values.put("CWOID", bookMark.cwoid);
		values.put("CWOCHID", bookMark.cwochid);
		try {
			if (bool) {
				values.put("dput", bookMark.dput);
			}
			if (id < 0) {
				if (!StringUtil.isEmpty(bookMark.vct)) {
					values.put("VCT", bookMark.vct);
				}
				this.db.insert("NETBOOKSHELF", "_ID", values);
			} else {
				if (bookMark.cprs != 3) {
					if (!StringUtil.isEmpty(bookMark.vct)) {
						values.put("VCT", bookMark.vct);
					}
				}
				this.db.update("NETBOOKSHELF", values, "_ID=" + Long.toString(id), null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 只更新收藏记录的部分字段
	 * 
	 * @param strUserId
	 *            当前用户
	 * @param markMark
	 *            阅读记录
	 */
	public void updateNetMarkPartColum(String strUserId, BookNetMark markMark, boolean isReadingSave, boolean bool) {
		if (StringUtil.isEmpty(strUserId)) {
			return;
		}
		long id = findByNetBookId(strUserId, markMark.Url.netBookId);
		ContentValues values = new ContentValues();
		if (markMark.Url.netRecodId > -1L) {
			values.put("NETRECORDID", markMark.Url.netRecodId);
		}
		// 是否执行更新
		if (!isReadingSave && isVolumeUpate(strUserId, markMark)) {
			values.put("ISLB", markMark.Url.isUpdated ? 1 : 0);
		}
		if (!StringUtil.isEmpty(markMark.volume_update_time)) {
			values.put("VOLUMEUPDATETIME", markMark.volume_update_time);
		}
		if (!StringUtil.isEmpty(markMark.vct)) {
			values.put("VCT", markMark.vct);
		}
		if (!StringUtil.isEmpty(markMark.es)) {
			values.put("ES", markMark.es);
		}
		values.put("CPRS", markMark.cprs);
		if (bool) {
			values.put("dput", markMark.dput);
		}
		if (id > 0L) {
			this.db.update("NETBOOKSHELF", values, "_ID=" + Long.toString(id), null);
		}
	}

	/**
	 * 比对是否有更新
	 * 
	 * @param user
	 *            当前用户
	 * @param bookMark
	 *            阅读记录
	 * @return 是否有更新
	 */
	private boolean isVolumeUpate(String user, BookNetMark bookMark) {
		BookNetMark localdMark = this.getBookNetMark(user, bookMark.Url.netBookId);
		String localUpdate = localdMark.volume_update_time;
		int local_vct = 0; // 已更新最大卷id
		int remoate_vct = 0; // 有更新最大卷id
		try {
			local_vct = Integer.parseInt(localdMark.vct);
			remoate_vct = Integer.parseInt(bookMark.vct);
		} catch (Exception e) {
			local_vct = 0;
		}
		if (local_vct < remoate_vct) {
			bookMark.Url.isUpdated = true;
			return true;
		} else if (!StringUtil.isEmpty(bookMark.volume_update_time)) {
			if (!StringUtil.isEmpty(localUpdate)) {
				// 与上次保存数据库的时间比较
				if (StringUtil.compactTime(localUpdate, bookMark.volume_update_time) < 0) {
					bookMark.Url.isUpdated = true;
					return true;
				}
				bookMark.volume_update_time = localUpdate;
				bookMark.Url.isUpdated = false;
				return false;
			}
		}
		return false;
	}

	private boolean compareUpdateBookUrl(String user, BookUrl urls, boolean isReadingSave) {
		if (!urls.isValid()) {
			/**
			 * 1. 没有地址或地址无法解析时不处理
			 */
			if (null == urls.url) {
				return false;
			}
			KJFileUrl kj = KJFileUrl.parse(urls.url);
			if (null == kj || null == kj.filePath) {
				return false;
			}

			/**
			 * 2. 与该书在本地的记录比较
			 */
			BookUrl tempUrl = this.findBookUrlByNetBookId(user, urls.netBookId);
			if (null != tempUrl) {
				// 2.1. 阅读时保存
				if (isReadingSave) {
					urls.bookId = tempUrl.bookId;
					// 地址一致时保存到url表
					if (urls.url.equalsIgnoreCase(tempUrl.url)) {
						saveOrUpdateBookUrl(urls);
					}
				} else { // 2.2. 非阅读时保存
					// 2.2.1. 比较本次记录与本地记录的阅读时间
					if (StringUtil.compactTime(urls.lastReadDate, tempUrl.lastReadDate) >= 0) {
						urls.bookId = tempUrl.bookId;
						// 地址相同，覆盖
						if (urls.url.equalsIgnoreCase(tempUrl.url)) {
							if (null != urls.lastReadBmc && null != tempUrl.lastReadBmc&& urls.lastReadBmc.txtPos == tempUrl.lastReadBmc.txtPos) {
								urls.id = tempUrl.id;
							} else {
								urls.id = tempUrl.id;
								saveOrUpdateBookUrl(urls);
							}
						}
					} else { // 2.2.2. 本地记录较新，改用本地记录并标记需要上传
						urls.bookId = tempUrl.bookId;
						urls.id = tempUrl.id;
						urls.lastReadDate = tempUrl.lastReadDate;
						urls.lastReadBmc = tempUrl.lastReadBmc;
						urls.url = tempUrl.url;
						urls.isNeedUpload = true;
					}
				}
			}

			if (urls.isValid()) {
				return true;
			}

			/**
			 * 3. 本地无记录，将本次记录保存到URLS和BOOK表中
			 */
			tempUrl = this.findBookUrlByFullPath(urls.url);
			if (null != tempUrl) {
				urls.id = tempUrl.id;
				urls.bookId = tempUrl.bookId;
				if (null != urls.lastReadBmc && null != tempUrl.lastReadBmc) {
					saveOrUpdateBookUrl(urls);
				}
				if (urls.isValid()) {
					return true;
				}
			}
			saveOrUpdateBookUrl(urls);
			com.torsaza.framework.model.viewer.Book book = this.findBookByPath(kj.filePath);
			if (null == book) {
				book = new com.torsaza.framework.model.viewer.Book();
				book.path = kj.filePath;
			}
			book.lastUrlId = urls.id;
			saveOrUpdateBook(book);

			if (urls.bookId <= 0) {
				urls.bookId = book.id;
				saveOrUpdateBookUrl(urls);
			}
		}
		return true;
	}

	/**
	 * 清除收藏记录的更新标记
	 * 
	 * @param user
	 *            当前用户
	 * @param netBookId
	 *            书籍的网络id
	 * @return 是否已执行
	 */
	public boolean updateVolumeUpdateTime(String user, long netBookId) {
		if (StringUtil.isEmpty(user) || !this.db.isOpen()) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("ISLB", 0);
			String where = "NETBOOKID=" + Long.toString(netBookId) + " and USERID=?";
			this.db.update("NETBOOKSHELF", values, where, new String[] { user });
		} catch (Exception ex) {

		}
		return true;
	}

	/**
	 * 根据当前用户删除一条数据
	 * 
	 * @param strUserId
	 *            当前用户
	 * @param urls
	 *            书籍记录
	 * @return 是否已删除
	 */
	@Override
	public boolean deletCloudBookShelfOneBook(String strUserId, BookUrl urls) {
		if (StringUtil.isEmpty(strUserId) || urls == null) {
			return false;
		}
		try {
			if (!this.db.isOpen()) {
				return false;
			}
			String where = "NETBOOKID IN (" + Long.toString(urls.netBookId) + ") " + "and USERID=?";
			int n = this.db.delete("NETBOOKSHELF", where, new String[] { strUserId });
			if (n <= 0) {
				return false;
			}
		} catch (Error err) {
			err.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}


	/**
	 * 批量删除
	 * 
	 * @param strUserId
	 *            当前用户
	 * @param urls
	 *            书籍记录
	 * @return 是否已删除
	 */
	@Override
	public boolean deleteCloudMoreRecord(String strUserId, List<BookUrl> urls) {
		if (StringUtil.isEmpty(strUserId) || urls == null) {
			return false;
		}
		try {
			if (urls.size() < 1 || !this.db.isOpen()) {
				return false;
			}
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("NETBOOKID IN (");
			int nSize = urls.size();
			for (int i = 0; i < nSize; i++) {
				strbuf.append(urls.get(i).netBookId);
				if (i < urls.size() - 1) {
					strbuf.append(",");
				}
			}
			strbuf.append(")").append(" and ").append("USERID").append("=?");
			int n = this.db.delete("NETBOOKSHELF", strbuf.toString(), new String[] { strUserId });
			if (n > 0) {
				return true;
			}
		} catch (Error err) {
			err.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private long findByNetBookId(String strUserId, long netBookId) {
		if (StringUtil.isEmpty(strUserId) || netBookId <= 0L) {
			return -1;
		}
		long id = -1L;
		try {
			String where = "NETBOOKID=" + Long.toString(netBookId) + " and USERID=?";
			Cursor cs = this.db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_URL_FLDS, where, new String[] { strUserId }, null, null, null);
			cs.moveToFirst();
			if (!cs.isAfterLast()) {
				id = cs.getLong(0);
			}
			cs.close();
		} catch (Error err) {

		} catch (Exception ex) {

		}

		return id;
	}

	private boolean createUrlTable() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("URLS(");
		sql.append("_ID INTEGER PRIMARY KEY autoincrement, ");
		sql.append("BOOKID LONG, ");
		sql.append("FULLPATH TEXT, ");
		sql.append("LASTREADDATE TEXT, ");
		sql.append("CHAPTERCREATEDATE TEXT, ");
		sql.append("LASTREADPOS LONG, ");
		sql.append("LASTREADCONTENT TEXT, ");
		sql.append("CHAPTERS BLOB NULL, ");
		sql.append("READPERCENT FLOAT NULL);");

		try {
			String createSql = sql.toString();
			this.db.execSQL(createSql);
			this.db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IX_FULLPATH ON URLS(FULLPATH);");
			this.db.execSQL("CREATE INDEX IF NOT EXISTS IX_BOOKID ON URLS(BOOKID);");

			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	private com.torsaza.framework.model.viewer.BookUrl findBookUrlByFullPath(String fullPath) {
		if (null != fullPath) {
			fullPath = fullPath.replace("'", "''"); // 对单引号做SQL转义
		}
		String condition = "FULLPATH='" + fullPath + "'";

		return findBookUrlImpl(condition);
	}

	private com.torsaza.framework.model.viewer.BookUrl findBookUrlById(long urlId) {
		if (urlId <= 0) {
			return null;
		}
		String condition = "_ID=" + urlId;

		return this.findBookUrlImpl(condition);
	}

	public String findBookPathByName(String name) {
		String path = null;
		if (name != null) {
			// 对单引号做SQL转义
			String condition = "FULLPATH like " + "'%" + name.replace("'", "''") + "%'";
			com.torsaza.framework.model.viewer.BookUrl u = findBookUrlImpl(condition);
			if (u != null) {
				path = u.url;
			}
		}
		return path;
	}
	
	public int getDownCountFromURLByPath(String path){
		int downCount = 0;
		com.torsaza.framework.model.viewer.BookUrl url = this.findBookUrlByFullPath(path);
		String main_user = com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName();
		if (url != null && main_user !=null) {
			downCount = this.getBookDownCounts(main_user, url.bookId);
		}
		return downCount;
	}

	public int getCopyrightFromURLByPath(String path) {
		int cprs = 0;
		com.torsaza.framework.model.viewer.BookUrl url = this.findBookUrlByFullPath(path);
		String main_user = com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName();
		if (url != null && main_user !=null) {
			cprs = this.getBookCprs(main_user, url.bookId);
		}
		return cprs;
	}

	private com.torsaza.framework.model.viewer.BookUrl findBookUrlImpl(String condition) {
		com.torsaza.framework.model.viewer.BookUrl bu = null;
		try {

			if (this.db == null || !this.db.isOpen()) {
				return bu;
			}
			Cursor cs = this.db.query("URLS", TABLE_URLS_FLDS, condition, null, null, null, null);
			cs.moveToFirst();
			if (!cs.isAfterLast()) {
				bu = new com.torsaza.framework.model.viewer.BookUrl();
				bu.id = cs.getLong(0);
				bu.bookId = cs.getLong(1);
				bu.url = cs.getString(2);
				bu.lastReadDate = cs.getString(3);
				bu.lastReadBmc = new BookmarkWithContent();
				bu.lastReadBmc.txtPos = cs.getLong(5);
				bu.lastReadBmc.setContent(cs.getString(6));
				bu.lastReadBmc.percent = cs.getFloat(7);
			}
			cs.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}

		return bu;
	}

	private boolean saveOrUpdateBookUrl(com.torsaza.framework.model.viewer.BookUrl url) {
		if (null == url) {
			return false;
		}

		if (!this.db.isOpen()) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("FULLPATH", url.url);
		values.put("BOOKID", url.bookId);
		values.put("LASTREADDATE", url.lastReadDate);
		values.put("LASTREADPOS", url.lastReadBmc.txtPos);
		values.put("LASTREADCONTENT", url.lastReadBmc.content.toString());
		values.put("READPERCENT", url.lastReadBmc.percent);
		if (!url.isValid()) {
			url.id = this.db.insert("URLS", "_ID", values);
		} else {
			this.db.update("URLS", values, "_ID=" + Long.toString(url.id), null);
		}

		return true;
	}

	private boolean clearChapters(long urlId) {
		if (urlId <= 0) {
			return false;
		}

		if (!this.db.isOpen()) {
			return false;
		}

		String sqlStmt = "UPDATE URLS SET CHAPTERS = NULL WHERE _ID=" + Long.toString(urlId);

		this.db.execSQL(sqlStmt);
		return true;
	}

	private boolean updateChapters(long urlId, byte[] bmBuf) {
		if (urlId <= 0 || null == bmBuf) {
			return false;
		}

		if (!this.db.isOpen()) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("CHAPTERS", bmBuf);
			this.db.update("URLS", values, "_ID=" + urlId, null);
		} catch (Exception ex) {

			return false;
		}

		return true;
	}

	private List<BookmarkWithContent> findChapters(long urlId) {
		List<BookmarkWithContent> chapters = null;
		if (urlId <= 0) {
			return chapters;
		}

		try {
			if (this.db != null && this.db.isOpen()) {
				Cursor cs = this.db.query("URLS", TABLE_URLS_FLDS2, "_ID=" + urlId, null, null, null, null);
				cs.moveToFirst();
				if (!cs.isAfterLast()) {
					byte[] blob = cs.getBlob(7);
					if (null != blob) {
						chapters = BookmarkWithContent.read(blob);
					}
				}
				cs.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}

		return chapters;
	}

	private boolean createPasswordTable() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("PWD(");
		sql.append("ID TEXT, ");
		sql.append("PWD TEXT, ");
		sql.append("UNAME TEXT, ");
		sql.append("NOUSE1 TEXT, ");
		sql.append("NOUSE2 TEXT, ");
		sql.append("NOUSE3 TEXT);");

		try {
			String createSql = sql.toString();
			this.db.execSQL(createSql);
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	public boolean savePassword(String pwd) {
		try {
			this.db.delete("PWD", null, null);
			if (null != pwd && pwd.length() > 0) {
				ContentValues values = new ContentValues();
				String base64Str = new String(Base64.encode(pwd.getBytes()));
				values.put("PWD", base64Str);
				this.db.insert("PWD", TABLE_PWD_FLDS[1], values);
			}
			return true;
		} catch (Exception ex) {
		}

		return false;
	}

	public String loadPassword() {
		String pwd = null;
		try {
			if (this.db != null && this.db.isOpen()) {
				Cursor cs = this.db.query("PWD", TABLE_PWD_FLDS, null, null, null, null, null);
				cs.moveToFirst();
				if (!cs.isAfterLast()) {
					pwd = cs.getString(1);
					if (null != pwd) {
						pwd = new String(Base64.decode(pwd));
					}
				}

				cs.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}

		return pwd;
	}

	private boolean createWhatNewTable() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("WHATNEW(");
		sql.append("VERCODE TEXT, ");
		sql.append("VERACT TEXT, ");
		sql.append("NOUSE1 TEXT, ");
		sql.append("NOUSE2 TEXT, ");
		sql.append("NOUSE3 TEXT);");

		try {
			String createSql = sql.toString();
			this.db.execSQL(createSql);
			return true;
		} catch (Exception ex) {
		}
		return false;
	}
}
