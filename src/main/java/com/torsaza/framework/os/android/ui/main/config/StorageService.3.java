package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persists banner ("FENGTUI") entries and the per-user cloud bookshelf ("NETBOOKSHELF") in SQLite.
 * Every public method checks for a missing or closed database and returns an empty or default
 * value instead of throwing.
 */
public final class StorageService implements IViewerSettingDao {

    // 封推表
    private static final String[] TABLE_FENGTUI_FLDS = {
            "_ID",
            "BANNER_ID",
            "COVER",
            "TYPE",
            "GOURL",
            "EXTRA",
            "CNAME",
            "XID"
    };

    /**
     * Readers fetch columns by position, so the index order here is fixed: 1 URLID, 3 NETBOOKID, 4
     * NETRECORDID, 5 ISLB, 6 VCT, 7 CPRS, 8 MOID. Inserting a name shifts every later index.
     */
    private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = {"_ID", "URLID", "BOOKID", "NETBOOKID", "NETRECORDID",
            "ISLB", "VCT", "CPRS", "MOID", "WOID", "HEID", "CHEID", "CWOID", "CWOCHID", "READERACCESS", "dput"};
    private static final String[] TABLE_NETBOOKSHELF_ES_FLD = {"ES"};
    private static final String[] TABLE_NETBOOKSHELF_CPRS_FLD = {"CPRS"};

    private SQLiteDatabase db;

    /**
     * IF NOT EXISTS makes this safe to run on every start. The result is false only when execSQL
     * throws.
     */
    private boolean createBannerTable() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("FENGTUI(");
        sql.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sql.append("BANNER_ID TEXT, ");
        sql.append("COVER TEXT, ");
        sql.append("TYPE TEXT, ");
        sql.append("GOURL TEXT, ");
        sql.append("EXTRA TEXT, ");
        sql.append("CNAME TEXT, ");
        sql.append("XID LONG)");
        try {
            db.execSQL(sql.toString());
            return true;
        } catch (Exception err) {
        }
        return false;
    }

    /**
     * Returns an empty list, never null, for an empty id, a closed database, or a query error.
     */
    public List<NBSAdInfo> findAdinfoById(String id) {
        List<NBSAdInfo> temp = new ArrayList<>();
        if (StringUtil.isEmpty(id))
            return temp;
        try {
            if (db == null || !db.isOpen())
                return temp;
            String where = "BANNER_ID=?";
            Cursor c = db.query("FENGTUI",
                    TABLE_FENGTUI_FLDS, where, new String[]{id}, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                NBSAdInfo info = new NBSAdInfo();
                // Positions follow TABLE_FENGTUI_FLDS: 2 COVER, 4 GOURL, 5 EXTRA, 6 CNAME, 7 XID.
                // TYPE (3) is stored but not read back here.
                info.coverUrl = c.getString(2);
                info.goUrl = c.getString(4);
                info.extra = c.getString(5);
                info.categoryName = c.getString(6);
                info.id = c.getLong(7);
                temp.add(info);
                c.moveToNext();
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return temp;
    }

    public void deletByBannerId(String id) {
        if (StringUtil.isEmpty(id))
            return;
        try {
            if (db == null || !db.isOpen())
                return;
            String where = "BANNER_ID=?";
            db.delete("FENGTUI", where, new String[]{id});
        } catch (Exception err) {
        }
    }

    /**
     * Replaces the whole set for one banner id. An empty or null list returns before the delete,
     * so it leaves the old rows in place rather than clearing them.
     */
    public void saveBannerS(String id, List<NBSAdInfo> infos) {
        if (infos == null || infos.size() == 0 || StringUtil.isEmpty(id))
            return;
        // Deleting first means calling this twice with the same list gives no duplicate rows.
        deletByBannerId(id);
        try {
            if (db == null || !db.isOpen())
                return;
            Iterator<NBSAdInfo> iter = infos.iterator();
            while (iter.hasNext()) {
                NBSAdInfo info = iter.next();
                ContentValues cv = new ContentValues();
                cv.put("BANNER_ID", id);
                // Empty strings are not written, so those columns stay NULL and come back as null
                // from getString.
                if (!StringUtil.isEmpty(info.coverUrl)) {
                    cv.put("COVER", info.coverUrl);
                }
                if (!StringUtil.isEmpty(info.type)) {
                    cv.put("TYPE", info.type);
                }
                if (!StringUtil.isEmpty(info.goUrl)) {
                    cv.put("GOURL", info.goUrl);
                }
                if (!StringUtil.isEmpty(info.extra)) {
                    cv.put("EXTRA", info.extra);
                }
                if (!StringUtil.isEmpty(info.categoryName)) {
                    cv.put("CNAME", info.categoryName);
                }
                cv.put("XID", info.id);
                db.insert("FENGTUI", "_ID", cv);
            }
        } catch (Exception err) {
        }
    }

    /**
     * Creates the table with its first columns, then adds later columns one at a time. On an older
     * database each ALTER adds the missing column. Where the column already exists, SQLite throws
     * and the catch ignores it.
     */
    private boolean createCloudBookshelfTable() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("NETBOOKSHELF(");
        sql.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sql.append("URLID LONG, ");
        sql.append("BOOKID LONG, ");
        sql.append("NETBOOKID LONG, ");
        sql.append("NETRECORDID LONG, ");
        sql.append("USERID TEXT, ");
        sql.append("ONLINEBOOKTYPE TEXT, ");
        sql.append("VOLUMEUPDATETIME TEXT, ");
        sql.append("IMAGEURL TEXT, ");
        sql.append("GROUPNAME TEXT, ");
        sql.append("ISWR TEXT, ");
        sql.append("WRVD TEXT, ");
        sql.append("UAT TEXT, ");
        sql.append("VCT TEXT, ");
        sql.append("VID TEXT, ");
        // 卷名
        sql.append("VN TEXT, ");
        sql.append("OID TEXT, ");
        sql.append("ISC TEXT, ");
        sql.append("BN TEXT, ");
        sql.append("ISLOCK TEXT);");

        try {
            db.execSQL(sql.toString());
        } catch (Exception err) {
            return false;
        }

        // 对以前版本的表结构进行插入表字段；即在字段名没有的情况下才会进行，否则不操作
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN ISLB LONG");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN ES LONG");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN CPRS LONG");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN MOID LONG"); // 订单id
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN DOWNCOUNT INTEGER");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN WOID TEXT");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN HEID TEXT");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN CHEID TEXT");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN CWOID TEXT");
        } catch (Exception e) {
        }
        try {
            // These two share one try. If the first statement throws, the second is not run in
            // this call.
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN  CWOCHID TEXT");
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN  READERACCESS INTEGER");
        } catch (Exception e) {
        }
        try {// 书籍到期时间
            db.execSQL("ALTER TABLE NETBOOKSHELF ADD COLUMN DPUT TEXT");
        } catch (Exception e) {
        }
        return true;
    }

    // 插入书籍下载量
    public boolean insertDownCounts(String NetBookId, String userId,
                                    int nDownCounts) {
        boolean bSucess = false;
        try {
            if (NetBookId != null && db.isOpen()) {
                ContentValues cv = new ContentValues();
                boolean isExist = hasTheBook(NetBookId, userId);
                if (isExist) {// 如果存在则更新，否则无操作
                    cv.put("DOWNCOUNT", nDownCounts);
                    cv.put("CPRS", 2);
                    String where = "NETBOOKID=?"
                            + " and USERID=?";
                    db.update("NETBOOKSHELF", cv, where,
                            new String[]{NetBookId, String.valueOf(userId)});
                    bSucess = true;
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return bSucess;
    }

    /**
     * Same update-only rule as insertDownCounts. info.id is converted to text to match NETBOOKID.
     */
    public boolean updateCPRS(NBSBookInfo info, String userId) {
        boolean bSucess = false;
        try {
            if (info != null && db.isOpen()) {
                ContentValues cv = new ContentValues();
                boolean isExist = hasTheBook(info.id, userId);
                if (isExist) {// 如果存在则更新，否则无操作
                    cv.put("CPRS", info.cprs);
                    cv.put("ES", info.es);
                    String where = "NETBOOKID=?"
                            + " and USERID=?";
                    db.update("NETBOOKSHELF", cv, where,
                            new String[]{String.valueOf(info.id), String.valueOf(userId)});
                    bSucess = true;
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return bSucess;
    }

    private static final String[] TABLE_NETBOOKSHELF_DOWNCOUNT_FLD = new String[]{"DOWNCOUNT"};

    // 判断是否存在书籍
    public boolean hasTheBook(String NetBookId, String userId) {
        boolean bIsExist = false;
        try {
            if (db != null && db.isOpen() && NetBookId != null) {
                String where = "NETBOOKID=?"
                        + " and USERID=?";
                Cursor cursor = db.query("NETBOOKSHELF",
                        TABLE_NETBOOKSHELF_DOWNCOUNT_FLD, where,
                        new String[]{NetBookId, String.valueOf(userId)}, null,
                        null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    bIsExist = true;
                }
                cursor.close();
            }
        } catch (Error error) {
        } catch (Exception e) {
        }
        return bIsExist;
    }

    // 获取书籍下载量
    public int getTheBookDownCount(String NetBookId, String userId) {
        // Returns 0 both for a missing row and for a row whose DOWNCOUNT is NULL.
        int nDownCount = 0;
        try {
            if (db != null && db.isOpen() && NetBookId != null) {
                String where = "NETBOOKID=?"
                        + " and USERID=?";
                Cursor cursor = db.query("NETBOOKSHELF",
                        TABLE_NETBOOKSHELF_DOWNCOUNT_FLD, where,
                        new String[]{NetBookId, String.valueOf(userId)}, null,
                        null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    nDownCount = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Error error) {
        } catch (Exception e) {
        }
        return nDownCount;
    }

    // 清空云书架表及内存中的云书架记录
    public void clearCloudTable() {
        try {
            db.delete("NETBOOKSHELF", null, null);
            if (com.torsaza.framework.os.android.model.ApplicationInfo.cloudHistory != null)
                com.torsaza.framework.os.android.model.ApplicationInfo.cloudHistory.clear();
        } catch (Exception err) {
        } catch (Error error) {
        }
    }


    @Override
    public ReadHistory loadCloudReadHistory(String userId) {
        ReadHistory his = new ReadHistory();
        if (StringUtil.isEmpty(userId))
            return his;
        if (his == null)
            return his;
        try {
            if (db == null || !db.isOpen())
                return his;
            // The ORDER BY is appended to the selection text, because query() places the selection
            // right after WHERE. Rows then come back in insertion order.
            String where = "USERID=?"
                    + " order by _ID asc";
            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_URL_FLDS, where, new String[]{userId}, null, null, null);
            c.moveToFirst();

            // A row is skipped when URLID is not positive or findBookUrlById finds nothing, so the
            // history can be shorter than the row count.
            while (!c.isAfterLast()) {
                BookUrl url = null;
                long urlId = c.getLong(1);
                long netbookId = c.getLong(3);
                long netRecordId = c.getLong(4);
                long islb = c.getLong(5);
                String vct = c.getString(6);
                Long cprs = c.getLong(7);
                long moid = c.getLong(8);
                if (urlId > 0) {
                    url = findBookUrlById(urlId);
                }

                if (url != null) {
                    url.netBookId = netbookId;
                    url.netRecodId = netRecordId;
                    // Only ISLB equal to 1 counts as updated here, while getBookNetMark treats any
                    // non-zero value as updated.
                    url.isUpdated = (islb == 1);
                    url.vct = vct;
                    url.cprs = cprs;
                    url.moid = moid;
                    his.add(url);
                }
                c.moveToNext();
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }

        return his;
    }


    /**
     * netbookId is a long concatenated straight into the SQL. Only userId is bound. Returns the
     * first match or null.
     */
    public String getBookFaceUrl(String userId, long netbookId) {
        String url = null;
        if (StringUtil.isEmpty(userId))
            return url;
        try {
            if (db == null || !db.isOpen())
                return url;

            String where = "USERID=?";
            where += " and NETBOOKID="
                    + Long.toString(netbookId);

            String[] finds = {"IMAGEURL"};

            Cursor c = db.query("NETBOOKSHELF",
                    finds, where, new String[]{userId}, null, null, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                url = c.getString(0);
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return url;
    }

    /**
     * Removes any existing row for this URL, writes it fresh, then appends the URL to the
     * in-memory history. Because of the delete, the row is replaced, not duplicated. Nothing is
     * done if cloudHistory is null.
     */
    public void addBookToCloudSheets(String userId, BookNetMark inMark, boolean isReadsaving) {
        if (inMark == null || inMark.Url == null)
            return;
        if (com.torsaza.framework.os.android.model.ApplicationInfo.cloudHistory == null)
            return;
        if (db == null)
            return;
        if (StringUtil.isEmpty(userId))
            return;

        // 更新属性
        deletCloudBookShelfOneBook(userId, inMark.Url);
        saveOrUpdateCloudBookShelf(userId, inMark, isReadsaving, false);
        com.torsaza.framework.os.android.model.ApplicationInfo.cloudHistory.add(inMark.Url);
    }

    public BookUrl findBookUrlByNetBookId(String userId, long netbookId) {
        BookUrl book = null;
        if (StringUtil.isEmpty(userId))
            return book;
        try {
            if (db == null || !db.isOpen()) {
                return book;
            }
            String where = "USERID=?";
            where += " and NETBOOKID="
                    + Long.toString(netbookId);

            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_URL_FLDS, where, new String[]{userId}, null, null, null);
            c.moveToFirst();

            // Only the first matching row is used. A zero count leaves the result null.
            int cont = c.getCount();
            if (cont > 0) {
                long urlId = c.getLong(1);
                long netBookId = c.getLong(3);
                long netRecordId = c.getLong(4);
                long islb = c.getLong(5);
                String vct = c.getString(6);
                if (urlId > 0) {
                    book = findBookUrlById(urlId);
                }

                if (book != null) {
                    book.netBookId = netBookId;
                    book.netRecodId = netRecordId;
                    book.isUpdated = (islb == 1);
                    book.vct = vct;
                }
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return book;
    }

    // 获得云书架的书
    public BookNetMark getBookNetMark(String userId, long NetBookId) {
        BookNetMark mark = null;
        if (StringUtil.isEmpty(userId))
            return mark;
        try {
            if (db == null || !db.isOpen())
                return mark;

            String where = "USERID=?"
                    + " and NETBOOKID="
                    + NetBookId;

            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_FLDS, where, new String[]{userId}, null, null, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                mark = new BookNetMark();
                mark.Url.id = c.getLong(0);
                mark.Url.bookId = c.getLong(1);
                mark.book_identity = c.getLong(2);
                mark.recodId = c.getLong(3);
                mark.online_book_type = c.getString(5);
                mark.volume_update_time = c.getString(6);
                mark.front_image_url = c.getString(7);
                mark.group_name = c.getString(8);
                String strLock = c.getString(9);
                // ISLOCK is stored as text. An empty value leaves is_lock at its default. A
                // non-numeric value throws, which is caught below, so the method returns with
                // whatever was filled in up to that point.
                if (!StringUtil.isEmpty(strLock))
                    mark.is_lock = Integer.parseInt(strLock);
                mark.iswr = c.getString(10);
                mark.wrvd = c.getString(11);
                mark.uat = c.getString(12);
                mark.vct = c.getString(13);
                mark.Url.vct = mark.vct;
                mark.vid = c.getString(14);
                mark.vn = c.getString(15);
                mark.oid = c.getString(16);
                mark.isc = c.getString(17);
                mark.book_name = c.getString(18);
                long islb = c.getLong(19);
                mark.Url.isUpdated = (islb != 0);
                // ES is read by a second query on the same keys rather than from this cursor.
                String es = getBookEs(userId, Long.toString(NetBookId));
                mark.es = es;
                mark.cprs = c.getLong(21);
                mark.downCount = c.getInt(20);
                mark.moid = c.getLong(22);
                mark.woid = c.getString(23);
                mark.heid = c.getString(24);
                mark.cheid = c.getString(25);
                mark.cwoid = c.getString(26);
                mark.cwochid = c.getString(27);
                mark.readeraccess = c.getInt(28);//是否能通过内部阅读器阅读
                mark.dput = c.getLong(29);//到期时间
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return mark;
    }

    // 获取书籍的ES属性
    public String getBookEs(String userId, String NetBookId) {
        String strEs = null;
        try {
            if (db == null || !db.isOpen())
                return strEs;
            String where = "USERID=?"
                    + " and NETBOOKID=?";
            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_ES_FLD, where,
                    new String[]{String.valueOf(userId), String.valueOf(NetBookId)}, null, null, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                strEs = c.getString(0);
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return strEs;
    }

    // 根据本地书籍ID获取书籍的cprs属性
    public int getBookCprs(String userId, long NetBookId) {
        int nCprs = 0;
        try {
            if (db == null || !db.isOpen()) {
                return nCprs;
            }
            String where = "USERID=?"
                    + " and BOOKID="
                    + Long.toString(NetBookId);
            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_CPRS_FLD, where,
                    new String[]{String.valueOf(userId)}, null, null, null);
            c.moveToFirst();

            if (!c.isAfterLast()) {
                nCprs = c.getInt(0);
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return nCprs;
    }

    // 获取书籍的cprs属性
    public int getBookCprsByNetBookId(String userId, String netBookId) {
        int nCprs = 0;
        try {
            if (db == null || !db.isOpen()) {
                return nCprs;
            }
            String where = "USERID=?"
                    + " and NETBOOKID=?";
            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_CPRS_FLD, where,
                    new String[]{String.valueOf(userId), String.valueOf(netBookId)}, null, null, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                nCprs = c.getInt(0);
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return nCprs;
    }


    /**
     * Matches BOOKID, like getBookCprs, and returns DOWNCOUNT. Returns 0 when there is no row.
     */
    public int getBookDownCounts(String userId, long NetBookId) {
        int nCprs = 0;
        try {
            if (db == null || !db.isOpen()) {
                return nCprs;
            }
            String where = "USERID=?"
                    + " and BOOKID="
                    + Long.toString(NetBookId);
            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_DOWNCOUNT_FLD, where,
                    new String[]{String.valueOf(userId)}, null, null, null);
            c.moveToFirst();

            if (!c.isAfterLast()) {
                nCprs = c.getInt(0);
            }
            c.close();
        } catch (Exception err) {
            err.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return nCprs;
    }

    /**
     * 保存云历史
     *
     * @param userId 用户名
     * @param list   BookNetMark 列表
     * @return true 保存成功，或者 false 保存失败
     */
    @Override
    public boolean saveCloudReadHistory(String userId,
                                        List<BookNetMark> list) {
        boolean bSavedOK = false;
        if (list == null)
            return bSavedOK;
        try {
            if (!db.isOpen() || StringUtil.isEmpty(userId)) {
                return false;
            }

            int nCount = list.size();

            // Walks the list from the last element to the first, so rows are saved in reverse of
            // list order.
            for (int t = nCount - 1; t >= 0; --t) {
                BookNetMark mark = list.get(t);
                // For a book marked downloaded, the count is taken from the local KOC file header
                // rather than trusted from the mark.
                if (mark != null && mark.cprs == 2) {//该书籍下载过
                    KOCHeader header = KOCFileUtil.readKocHeader(com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName(), mark.book_name, mark.book_identity + "");
                    if (header != null) {
                        // Worked example: a max index of 9 gives 10 chapters downloaded, and a vct
                        // of "8" then caps it at 8. A non-numeric vct throws
                        // NumberFormatException, which ends the whole save.
                        int downCount = header.maxIndex(Long.toString(mark.book_identity)) + 1;//koc索引从0开始的
                        if (mark.vct != null && Integer.parseInt(mark.vct) < downCount) {
                            downCount = Integer.parseInt(mark.vct);
                        }
                        mark.downCount = downCount;
                    } else {
                        Log.i("dbglog", "-------------KOC文件不存在---------------");
                    }
                }
                // Null marks are still passed on here. Only the download count step above skips
                // them.
                saveOrUpdateCloudBookShelf(userId, mark, false,false);
            }
            return true;
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSavedOK;
    }
}
