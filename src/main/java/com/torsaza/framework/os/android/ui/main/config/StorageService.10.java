package com.torsaza.framework.os.android.ui.main.config;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persists reading data in SQLite and SharedPreferences. Every method expects db to be opened
 * elsewhere, and most of them first check isOpen(). Methods that touch the charge-list table use
 * the BookChargeList field as the table name, so that field must be set before any of them runs.
 */
public final class StorageService implements IViewerSettingDao {
    private Context context;
    private SQLiteDatabase db;

    public String BookChargeList;

    /**
     * Removes the chapters after the given index and keeps the given one itself. For example,
     * chapter 5 deletes 6, 7 and so on. A null bookId does nothing.
     */
    public void deleteChaptersByIdAndChapterId(String bookId, int chapter) {
        if (bookId != null && db.isOpen()) {
            // The chapter number is concatenated into the clause as an int. Only bookId is bound
            // as an argument.
            db.delete("BOOKLIST", "BOOKID=? and CHAPTER>" + chapter, new String[]{bookId});
        }
    }

    /**
     * Falls back to getSDCardDir("/") when no path was saved.
     */
    public static String readBookPath(Context context) {
        SharedPreferences sp = context.getSharedPreferences("lastlocalbook",
                Context.MODE_WORLD_READABLE);
        return sp.getString("bookpath", getSDCardDir("/"));
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean writeBookPath(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences("lastlocalbook",
                Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("bookpath", value);
        return editor.commit();
    }

    /**
     * Returns false only if the CREATE fails. Failures of the later ALTER statements still return
     * true.
     */
    private boolean CreateWoReaderBookTable() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append("WOBOOK(");
        builder.append("_ID INTEGER PRIMARY KEY autoincrement, "); // 书籍记录ID
        builder.append("CNTINDEX TEXT, "); // 书籍本地记录
        builder.append("CHAPTERALLINDEX TEXT, "); // 书籍的章节号数组
        builder.append("VOLUMEALLINDEX TEXT, "); // 书籍的卷号数组
        builder.append("CHAPTERSENO LONG NULL);"); // 书籍的章节号
        String sql = builder.toString();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            return false;
        }
        // 已有旧表时补充新列，列已存在则忽略异常
        try {
            String sql2 = "ALTER TABLE WOBOOK ADD COLUMN BEGINCHARPTER LONG";
            db.execSQL(sql2);
            String sql3 = "ALTER TABLE WOBOOK ADD COLUMN BOOKID TEXT";
            db.execSQL(sql3);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Does nothing when a row with this CNTINDEX already exists, so existing data is never
     * overwritten. Empty strings leave their columns NULL. Insert failures are ignored.
     */
    public void InsertWoReaderAllColum(String cntindex, String chapterallindex,
                                       String volumeallindex, long chapterseno, long begincharpter, String bookid) {
        if (!hasWoReaderTheBook(cntindex)) {
            ContentValues v = new ContentValues();
            if (!StringUtil.isEmpty(cntindex)) {
                v.put("CNTINDEX", cntindex);
            }
            if (!StringUtil.isEmpty(chapterallindex)) {
                v.put("CHAPTERALLINDEX", chapterallindex);
            }
            if (!StringUtil.isEmpty(volumeallindex)) {
                v.put("VOLUMEALLINDEX", volumeallindex);
            }
            v.put("CHAPTERSENO", chapterseno);
            v.put("BEGINCHARPTER", begincharpter);
            v.put("BOOKID", bookid);

            try {
                db.insert("WOBOOK", "_ID", v);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns null when the db is closed or no row matches. BOOKID is not read into the model.
     */
    public WoReaderDBModel GetWoReaderBook(String cntindex) {
        WoReaderDBModel model = null;
        try {
            if (db != null && db.isOpen()) {
                String where = "CNTINDEX=?";
                String[] Field = new String[]{"CNTINDEX", "CHAPTERALLINDEX",
                        "VOLUMEALLINDEX", "CHAPTERSENO", "BEGINCHARPTER"};
                Cursor c = db.query("WOBOOK", Field, where, new String[]{cntindex}, null, null,
                        null);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    model = new WoReaderDBModel();
                    model.cntindex = c.getString(0);
                    model.chapterallindex = c.getString(1);
                    model.volumeallindex = c.getString(2);
                    model.chapterseno = c.getLong(3);
                    model.begincharpter = c.getLong(4);
                }
                c.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * Any failure counts as "not present", which lets InsertWoReaderAllColum insert.
     */
    public boolean hasWoReaderTheBook(String cntindex) {
        boolean hasBook = false;
        try {
            if (db != null && db.isOpen()) {
                String where = "CNTINDEX=?";
                String[] Filed = new String[]{"CNTINDEX"};
                Cursor c = db.query("WOBOOK", Filed, where, new String[]{cntindex}, null, null,
                        null);
                c.moveToFirst();

                if (!c.isAfterLast()) {
                    hasBook = true;
                }
                c.close();
            }
        } catch (Error | Exception e) {

        }
        return hasBook;
    }

    public void setReaderAccess(String userId, long netBookId, int readerFlag) {
        try {
            if (db != null && db.isOpen()) {
                ContentValues v = new ContentValues();
                // netBookId is appended as a decimal number, while userId is bound. A missing row
                // makes the update change nothing, and no row is inserted.
                String where = "USERID=? and NETBOOKID=" + Long.toString(netBookId);
                v.put("READERACCESS", readerFlag);
                db.update("NETBOOKSHELF", v, where, new String[]{String.valueOf(userId)});

            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void setBookMaxNum(String userId, long netBookId, int vct) {
        try {
            if (db != null && db.isOpen()) {
                ContentValues v = new ContentValues();
                // Only VCT changes. No row is created when the user and book pair is not on the
                // shelf.
                String where = "USERID=? and NETBOOKID=" + Long.toString(netBookId);
                v.put("VCT", vct);
                db.update("NETBOOKSHELF", v, where, new String[]{String.valueOf(userId)});

            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    // 清空WOBOOK表中的全部记录
    public void DeleteWoreaderBoook(String userId) {
        try {
            if (db != null && db.isOpen()) {
                db.delete("WOBOOK", null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are matched by BOOKID alone. userId is not part of the condition.
     */
    public void DeleteWoShelf(String userId, String bookid) {
        try {
            if (db != null && db.isOpen()) {
                String where = " BOOKID=?";

                db.delete("WOBOOK", where, new String[]{bookid});
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only for a null bookId or a closed db. Failures inside the loop are swallowed
     * and still return true.
     */
    public boolean insertBoughtChapters(String bookId, String userId, NBSBookVolumeSet chapters, boolean hasPayInfo) {
        try {
            if (bookId == null || !db.isOpen()) {
                return false;
            }
            if (chapters != null) {
                NBSBookVolume chapter = null;
                ContentValues v = new ContentValues();
                for (Iterator<NBSBookVolume> iter = chapters.iterator(); iter.hasNext(); ) {
                    chapter = iter.next();
                    // One ContentValues is reused for every chapter, so it must be cleared first
                    // or the previous chapter's columns would leak into this row.
                    v.clear();
                    int iscp = hasChapter(bookId, userId, chapter.index);
                    // hasChapter returns -1 when the chapter has no row yet.
                    if (-1 != iscp) {
                        // 已有记录时只更新购买状态
                        if (hasPayInfo) {
                            if (chapter.purchaseType == 2 && chapter.iscp == 1) {
                                v.put("HASPAY", 1);
                            } else if (chapter.purchaseType == 2 && chapter.iscp == 0) {
                                v.put("HASPAY", 0);
                            }
                        }
                        if (v.size() > 0) {
                            String where = "BOOKID=? and USERID=? and CHAPTER=" + chapter.index;
                            synchronized (db) {
                                db.update("BOOKLIST", v, where, new String[]{bookId, String.valueOf(userId)});
                            }
                        }
                        Log.i("YAN", chapter.index + "");
                    } else {
                        v.put("USERID", userId);
                        v.put("BOOKID", bookId);
                        v.put("CHAPTER", chapter.index);
                        v.put("VOLUMENAME", chapter.name);
                        v.put("FILEEXT", chapter.extName);
                        v.put("WORDS", chapter.word);
                        v.put("SIZE", chapter.size);
                        v.put("DOWNLOADTYPE", chapter.downloadType);
                        v.put("VOLUMEID", chapter.id);
                        v.put("PURCHASETYPE", chapter.purchaseType);

                        // A new row without pay info is recorded as unpaid. With pay info but a
                        // purchaseType other than 2, HASPAY is left unset.
                        if (hasPayInfo) {
                            if (chapter.purchaseType == 2 && chapter.iscp == 1) {
                                v.put("HASPAY", 1);
                            } else if (chapter.purchaseType == 2 && chapter.iscp == 0) {
                                v.put("HASPAY", 0);
                            }
                        } else {
                            v.put("HASPAY", 0);//默认是没买
                        }

                        synchronized (db) {
                            db.insert("BOOKLIST", "_ID", v);
                        }
                    }
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The table name comes from BookChargeList, so the table is created under whatever name that
     * field holds at this moment.
     */
    private boolean CreateWoReaderBookListTable() {
        String s = BookChargeList + "(";
        String sql = "CREATE TABLE IF NOT EXISTS " + s + "CNTINDEX TEXT, "
                + "VOLUMELIST TEXT, CHARGENUMS INTEGER, BOOKID TEXT " + ");";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * With first true and a row already present, only CNTINDEX and VOLUMELIST are rewritten, and
     * BOOKID and CHARGENUMS keep their stored values. With first false and a row present, nothing
     * happens. With no row, a full row is inserted.
     */
    public void InsertWoReaderColumBookList(String cntindex,
                                            String columlist, String bookid, boolean first, long nums) {
        if (hasWoReaderTheBookList(cntindex) && first) {
            ContentValues v = new ContentValues();
            if (!StringUtil.isEmpty(cntindex)) {
                v.put("CNTINDEX", cntindex);
            }

            if (!StringUtil.isEmpty(columlist)) {
                v.put("VOLUMELIST", columlist);
            }
            try {
                String where = "CNTINDEX=?";
                // If both strings are empty, v is empty and the update is not expected to succeed.
                // The exception is caught here.
                long update = db.update(BookChargeList, v, where, new String[]{cntindex});
                System.out.println(update);
            } catch (Exception e) {
                e.getStackTrace();

            }

        } else if (!hasWoReaderTheBookList(cntindex)) {
            ContentValues v = new ContentValues();
            if (!StringUtil.isEmpty(cntindex)) {
                v.put("CNTINDEX", cntindex);
            }

            if (!StringUtil.isEmpty(columlist)) {
                v.put("VOLUMELIST", columlist);
            }
            v.put("BOOKID", bookid);
            v.put("CHARGENUMS", nums);

            try {
                long insert = db.insert(BookChargeList, null, v);
                System.out.println(insert);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public boolean hasWoReaderTheBookList(String cntindex) {
        boolean hasBook = false;
        try {
            if (db != null && db.isOpen()) {
                String where = "CNTINDEX=?";
                String[] Filed = new String[]{"CNTINDEX"};
                Cursor c = db.query(BookChargeList, Filed, where, new String[]{cntindex}, null,
                        null, null);
                c.moveToFirst();

                if (!c.isAfterLast()) {
                    hasBook = true;
                }
                c.close();
            }
        } catch (Error | Exception e) {

        }
        return hasBook;
    }

    /**
     * Returns 0 both when no row exists and when CHARGENUMS is 0 or NULL.
     */
    public int GetWoReaderTheBookListNums(String cntindex) {
        int nums = 0;
        try {
            if (db != null && db.isOpen()) {
                String where = "CNTINDEX=?";
                String[] Filed = new String[]{"CHARGENUMS"};
                Cursor c = db.query(BookChargeList, Filed, where, new String[]{cntindex}, null,
                        null, null);
                c.moveToFirst();

                if (!c.isAfterLast()) {
                    nums = c.getInt(0);
                }
                c.close();
            }
        } catch (Error | Exception e) {

        }
        return nums;
    }

    @SuppressLint("NewApi")
    public ThridPartyBookVolumeSet GetBooklistJson(String cntindex) {
        ThridPartyBookVolumeSet volsModel = null;
        String vol = "";
        int num = 0;
        if (db != null && db.isOpen()) {
            String where = "CNTINDEX=?";
            String[] Field = new String[]{"VOLUMELIST", "CHARGENUMS"};
            Cursor c = db.query(BookChargeList, Field, where, new String[]{String.valueOf(cntindex)}, null, null,
                    null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                vol = c.getString(0);
                num = c.getInt(1);
            }
            c.close();
        }
        if (!StringUtil.isEmpty(vol)) {
            volsModel = new ThridPartyBookVolumeSet();
            // VOLUMELIST holds serialized data parsed back into an NBSBookVolumeSet. It must be
            // written in the format ThridPartyHelper.parseDatas reads.
            NBSBookVolumeSet volist = (NBSBookVolumeSet) ThridPartyHelper.parseDatas(vol, NBSBookVolumeSet.class);
            volsModel.SetBookVolumLists(volist);
            volsModel.setNum(num);
        }
        return volsModel;
    }

    @SuppressLint("NewApi")
    public String GetBooklistString(String cntindex) {
        String vol = "";
        if (db != null && db.isOpen()) {
            String where = "CNTINDEX=?";
            String[] Field = new String[]{"VOLUMELIST", "CHARGENUMS"};
            Cursor c = db.query(BookChargeList, Field, where, new String[]{String.valueOf(cntindex)}, null, null,
                    null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                vol = c.getString(0);
            }
            c.close();
        }
        return vol;
    }

    /**
     * The number of deleted rows is only printed. Errors are swallowed.
     */
    public void DeleteBooklist(String cntindex) {
        try {
            if (db != null && db.isOpen()) {
                String where = "CNTINDEX=?";
                int c = db.delete(BookChargeList, where, new String[]{cntindex});
                System.out.println(c);
            }
        } catch (Error | Exception e) {

        }
    }

    private boolean CreateHeReaderBookListTable() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append("HEBOOKLIST(");
        builder.append("_ID INTEGER PRIMARY KEY autoincrement, "); // 书籍记录ID
        builder.append("BID TEXT, "); // 书籍本地记录
        builder.append("BOOKID TEXT, "); // 书籍本地记录
        builder.append("CHARGENUMS INTEGER, ");
        builder.append("VOLUMELIST TEXT); ");
        String sql = builder.toString();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Follows the same rules as InsertWoReaderColumBookList, keyed on BID in HEBOOKLIST. The
     * update path keeps the stored BOOKID and CHARGENUMS.
     */
    public void InsertHeReaderColumBookList(String bid,
                                            String volumelist, int nums, String bookid, boolean first) {
        if (hasHeReaderTheBookList(bid) && first) {
            ContentValues v = new ContentValues();
            if (!StringUtil.isEmpty(bid)) {
                v.put("BID", bid);
            }

            if (!StringUtil.isEmpty(volumelist)) {
                v.put("VOLUMELIST", volumelist);
            }
            try {
                String where = "BID=?";
                long update = db.update("HEBOOKLIST", v, where, new String[]{bid});
                System.out.println(update);
            } catch (Exception e) {
                e.getStackTrace();

            }

        } else if (!hasHeReaderTheBookList(bid)) {
            ContentValues v = new ContentValues();
            if (!StringUtil.isEmpty(bid)) {
                v.put("BID", bid);
            }

            if (!StringUtil.isEmpty(volumelist)) {
                v.put("VOLUMELIST", volumelist);
            }
            v.put("BOOKID", bookid);
            v.put("CHARGENUMS", nums);

            try {
                long insert = db.insert("HEBOOKLIST", null, v);
                System.out.println(insert);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public boolean hasHeReaderTheBookList(String bid) {
        boolean hasBook = false;
        try {
            if (db != null && db.isOpen()) {
                String where = "BID=?";
                String[] Filed = new String[]{"BID"};
                Cursor c = db.query("HEBOOKLIST", Filed, where, new String[]{bid}, null, null,
                        null);
                c.moveToFirst();

                if (!c.isAfterLast()) {
                    hasBook = true;
                }
                c.close();
            }
        } catch (Error | Exception e) {

        }
        return hasBook;
    }

    @SuppressLint("NewApi")
    public ThridPartyBookVolumeSet GetHeBooklistJson(String bid) {
        ThridPartyBookVolumeSet volsModel = null;
        String vol = "";
        int num = 0;
        if (db != null && db.isOpen()) {
            String where = "BID=?";
            String[] Field = new String[]{"VOLUMELIST", "CHARGENUMS"};
            Cursor c = db.query("HEBOOKLIST", Field, where, new String[]{String.valueOf(bid)}, null, null,
                    null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                vol = c.getString(0);
                num = c.getInt(1);
            }
            c.close();
        }
        if (!StringUtil.isEmpty(vol)) {
            volsModel = new ThridPartyBookVolumeSet();
            NBSBookVolumeSet volist = (NBSBookVolumeSet) ThridPartyHelper.parseDatas(vol, NBSBookVolumeSet.class);
            volsModel.SetBookVolumLists(volist);
            volsModel.setNum(num);
        }
        return volsModel;
    }

    /**
     * Compares cloud bookmarks with local ones and returns the marks whose chapter list changed. A
     * mark with no local record is skipped and is neither returned nor saved.
     */
    public List<BookNetMark> checkNeedUpdateChapters(String userId, List<BookNetMark> list) {
        List<BookNetMark> updateList = new ArrayList<BookNetMark>();
        for (BookNetMark newMark : list) {
            BookNetMark oldMark = getBookNetMark(userId, newMark.book_identity);
            if(null != oldMark ){
                long oldUpdateTime = oldMark.dput;
                // A stored dput of 0 means no update time was ever saved. The cloud values are
                // copied in and saved, and the book is not reported as updated.
                if (0 == oldUpdateTime) {
                    oldMark.moid = newMark.moid;
                    oldMark.vct = newMark.vct;
                    oldMark.dput = newMark.dput;
                    saveSingleCloudReadHistory(userId, oldMark, true);
                } else {
                    long newUpdateTime = newMark.dput;
                    // A newer cloud time means the chapter list changed. The new mark is returned,
                    // and the old record is saved with needSaveUpdateTime false, so the next call
                    // compares against the old time again.
                    if (newUpdateTime > oldUpdateTime) {
                        updateList.add(newMark);
                        saveSingleCloudReadHistory(userId, oldMark, false);
                    } else {
                        // The cloud time is the same or older. The local record takes the cloud
                        // values, including the time.
                        oldMark.dput = newMark.dput;
                        oldMark.moid = newMark.moid;
                        oldMark.vct = newMark.vct;
                        saveSingleCloudReadHistory(userId, oldMark, true);
                    }
                }
            }
        }
        return updateList;
    }

    /**
     * Runs on a new thread, so callback.onFinished(null) is called from that thread and not from
     * the caller's thread.
     */
    public void deleteLocalCache(final List<BookNetMark> list, final NBSApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The user is read from the global nbsApi, and the list's owner is not passed in.
                String userId = com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName();
                for (BookNetMark mark : list) {
                    // This delete has no condition, so every BOOKLIST row is removed on each pass,
                    // not only the rows for this mark.
                    db.delete("BOOKLIST", null, null);
                    String path = KOCFileUtil.getBookPath(context, userId, mark.book_name);
                    String kocPath = KOCFileUtil.getSingleKocPath(context, userId, mark.book_name);
                    File file = new File(path);
                    if (file.exists()) {
                        FileSystem.deleteAllFile(file);
                        MLog.d("Berlin", "---------call deleteAllFile result----------" + FileSystem.deleteAllFile(file));
                    }
                    file = new File(kocPath);
                    if (file.exists()) {
                        file.delete();
                        MLog.d("Berlin", "---------call file.delete() result----------" + file.delete());
                    }
                    // The mark is saved with needSaveUpdateTime true after its files are gone.
                    saveSingleCloudReadHistory(userId, mark, true);
                }

                if (callback != null) {
                    callback.onFinished(null);
                }
            }
        }).start();
    }

    /**
     * Returns false only if an exception or error is thrown on the way. That includes a
     * non-numeric vct, which makes Integer.parseInt throw.
     */
    public boolean saveSingleCloudReadHistory(String userId, BookNetMark bnm, boolean needSaveUpdateTime) {

        try {
            // 云阅读记录下载多话记录，判断实际已经下载的数量
            if (bnm != null && bnm.cprs == 2) {
                int downCount = 0;
                KOCHeader koch = KOCFileUtil.readKocHeader(
                        com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName(),
                        bnm.book_name, bnm.book_identity + "");
                if (koch != null) {
                    downCount = koch.maxIndex(Long.toString(bnm.book_identity)) + 1;
                    // 书籍目录已更新，需要重新下载
                    if (bnm.vct != null && Integer.parseInt(bnm.vct) < downCount) {
                        downCount = Integer.parseInt(bnm.vct);
                    }
                    bnm.downCount = downCount;
                } else {
                    Log.i("yanlog", "-------------KOC文件不存在---------------");
                }
            }

            saveOrUpdateCloudBookShelf(userId, bnm, false, needSaveUpdateTime);

        } catch (Error e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return true;
    }

}
