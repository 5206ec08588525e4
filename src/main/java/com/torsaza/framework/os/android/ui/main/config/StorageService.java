package com.torsaza.framework.os.android.ui.main.config;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.PicNormalSetting;
import com.torsaza.framework.model.viewer.config.PluginSetting;
import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.model.viewer.config.SelectionTheme;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoPackage;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.search.BookInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/*
 * Storage path constants, the database name and version, and the table and
 * column name constants and arrays used for local data storage.
 */
public final class StorageService implements IViewerSettingDao {

    public static String USER_BOOKSHELF_DIR = "/";
    /**
     * Absolute folder paths under external storage, cached once computed. Each getter below fills
     * its field on first use, and initAppRootDir recomputes all of them and creates the folders.
     * appBackDir has no getter of its own, so backup and restore see a real path only after
     * initAppRootDir has run.
     */
    private static String appRootDir;
    private static String appCacheDir;
    private static String appFontsDir;
    private static String appOnlineCacheDir;
    private static String appCoverDir;
    private static String appShelfDir;
    private static String appDownDir;
    private static String appBackDir;
    /**
     * The shared instance returned by instance(). It stays null until startService receives a
     * non-null Context and is reset to null by stopService, so every caller of instance() has to
     * handle null.
     */
    private static StorageService MANAGER = null;
    public static final String PREFERENCES_PATH2 = "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml";
    public static final String PREFERENCES_PATH = "/shared_prefs/kingreaderv3.xml";

    /**
     * Schema version of the database. updateDatabase compares db.getVersion() against the same
     * number 3 written as a literal, so raising the schema means changing both places.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "kingSDK.db";

    /**
     * Password table. savePassword deletes every row before inserting, so it holds at most one
     * Base64-encoded password, which loadPassword reads back from index 1 of TABLE_PWD_FLDS.
     */
    private static final String TABLE_PWD = "PWD";

    private static final String TABLE_PWD_ID = "ID";

    /**
     * Table of account names that have logged in. saveUserName adds or refreshes one row per NAME,
     * and loadUserNames lists them newest first by descending _ID.
     */
    private static final String TABLE_NAMES = "USERS";

    private static final String TABLE_FLD_ID = "_ID";

    private static final String TABLE_FLD_NAME = "NAME";

    private static final String TABLE_FLD_PASWD = "PASWD";

    private static final String TABLE_FLD_REM_PASWD = "REM_PASWD";

    /**
     * Cached profile per user. saveUserProfile updates the row whose USER_NAME matches or inserts
     * one otherwise, and loadUserProfile copies it back into an NBSUserInfo.
     */
    private static final String TABLE_USER_PROFILE = "USER_PROFILE";

    private static final String TABLE_USER_PROFILE_FLD_USER_NAME = "USER_NAME";

    private static final String TABLE_USER_PROFILE_FLD_JSON_DATA = "JSON_DATA";

    private static final String TABLE_USER_PROFILE_FLD_AVATAR = "AVATAR";

    /**
     * Of these columns, saveUserProfile and loadUserProfile use NOUSE1 to hold the user-info
     * modified time. createUserProfileTable creates the others, but this class gives them no
     * value.
     */
    private static final String TABLE_USER_PROFILE_NOUSE1 = "NOUSE1";
    private static final String TABLE_USER_PROFILE_NOUSE2 = "NOUSE2";
    private static final String TABLE_USER_PROFILE_NOUSE3 = "NOUSE3";
    private static final String TABLE_USER_PROFILE_NOUSE4 = "NOUSE4";
    private static final String TABLE_USER_PROFILE_NOUSE5 = "NOUSE5";

    /**
     * ULVR stores NBSUserInfo.vipday and ULVE its memberUnuselessTime. createUserProfileTable adds
     * both with ALTER TABLE, so older databases gain them on the next open.
     */
    private static final String TABLE_USER_PROFILE_ULVR ="ULVR";

    private static final String TABLE_USER_PROFILE_ULVE ="ULVE";

    private static final String TABLE_PWD_NOUSE1 = "NOUSE1";
    private static final String TABLE_PWD_NOUSE2 = "NOUSE2";
    private static final String TABLE_PWD_NOUSE3 = "NOUSE3";

    /**
     * UNAME and PWD of the password table. savePassword writes only PWD, so UNAME and the NOUSE
     * columns stay NULL.
     */
    private static final String TABLE_PWD_USER_NAME = "UNAME";
    private static final String TABLE_PWD_PWD = "PWD";

    /**
     * Columns of batch_download_count: one row per user_name and book_id, with a remaining count
     * in vcount and a flag in isremember. The methods below address them through TABLE_BD_FLDS
     * positions.
     */
    private static final String TABLE_BD_FLD_ID = "_id";
    private static final String TABLE_BD_FLD_USER = "user_name";
    private static final String TABLE_BD_FLD_BOOK = "book_id";
    private static final String TABLE_BD_FLD_NUM = "vcount";
    private static final String TABLE_BD_FLD_RM = "isremember";

    /**
     * One row per local book file. IX_BOOKPATH makes BOOKPATH unique, and LASTURLID points at the
     * URLS row read last, which loadLastReadFile follows.
     */
    private static final String TABLE_BOOKS = "BOOKS";
    private static final String TABLE_BOOKS_FLD_ID = "_ID";
    private static final String TABLE_BOOKS_FLD_BOOKPATH = "BOOKPATH";
    private static final String TABLE_BOOKS_FLD_LASTURL_ID = "LASTURLID";
    /**
     * The cover image lives in the column FACEBOOK3 (the constant ending in 2 holds that name),
     * which createBookTable adds by ALTER TABLE. getFaceBookImpl and saveFaceBook use that column,
     * not FACEBOOK.
     */
    private static final String TABLE_BOOKS_FLD_FACEBOOK = "FACEBOOK";
    private static final String TABLE_BOOKS_FLD_FACEBOOK2 = "FACEBOOK3";
    /**
     * Projection read by position in findBookImpl: 0 _ID, 1 BOOKPATH, 2 LASTURLID.
     */
    private static final String[] TABLE_BOOKS_FLDS = {
            TABLE_BOOKS_FLD_ID,
            TABLE_BOOKS_FLD_BOOKPATH,
            TABLE_BOOKS_FLD_LASTURL_ID, };
    /**
     * The same projection with the cover column appended at index 3, which getFaceBookImpl reads
     * as a blob.
     */
    private static final String[] TABLE_BOOKS_FLDS2 = {
            TABLE_BOOKS_FLD_ID,
            TABLE_BOOKS_FLD_BOOKPATH,
            TABLE_BOOKS_FLD_LASTURL_ID,
            TABLE_BOOKS_FLD_FACEBOOK2 };

    /**
     * Holds at most one row, because saveSofeware deletes the table before inserting the version
     * number and its data blob.
     */
    private static final String TABLE_SOFTWARE = "SOFTWARE";
    private static final String SOFTWARE_TASKS_FLD_ID = "_ID";
    private static final String SOFTWARE_TASKS_FLD_VER = "SOFT_VER";
    private static final String SOFTWARE_TASKS_FLD_CONTENT = "SOFT_CONTENT";

    /**
     * Banner rows grouped by BANNER_ID. saveBannerS replaces a whole group at once, and
     * findAdinfoById reads it back by column position in TABLE_FENGTUI_FLDS.
     */
    private static final String TABLE_FENGTUI = "FENGTUI";
    private static final String TABLE_FENGTUI_FLD_ID = "_ID";
    private static final String TABLE_FENGTUI_FLD_BANID = "BANNER_ID";
    private static final String TABLE_FENGTUI_FLD_COVER = "COVER";
    private static final String TABLE_FENGTUI_FLD_TYPE = "TYPE";
    private static final String TABLE_FENGTUI_FLD_GOURL = "GOURL";
    private static final String TABLE_FENGTUI_FLD_EXTRA = "EXTRA";
    private static final String TABLE_FENGTUI_FLD_CNAME = "CNAME";
    private static final String TABLE_FENGTUI_FLD_XID = "XID";
    // 封推表
    private static final String[] TABLE_FENGTUI_FLDS = {
            TABLE_FENGTUI_FLD_ID,
            TABLE_FENGTUI_FLD_BANID,
            TABLE_FENGTUI_FLD_COVER,
            TABLE_FENGTUI_FLD_TYPE,
            TABLE_FENGTUI_FLD_GOURL,
            TABLE_FENGTUI_FLD_EXTRA,
            TABLE_FENGTUI_FLD_CNAME,
            TABLE_FENGTUI_FLD_XID, };

    /**
     * Per-user chapter list of online books: one row per BOOKID, USERID and CHAPTER index. HASPAY
     * set to 1 marks a chapter as bought, and TABLE_BOUGHT_VOLUMS_FLDS gives the read order.
     */
    private static final String TABLE_BOUGHT_LIST = "BOOKLIST";
    private static final String TABLE_BOUGHT_LIST_ID = "_ID";
    private static final String TABLE_BOUGHT_LIST_USERID = "USERID";
    private static final String TABLE_BOUGHT_LIST_FLD_NETBOOKID = "BOOKID";

    /**
     * Name of the preferences the instance keeps its settings in. The constructor and
     * reloadSetting open them by the same literal, and getPrefPath points at their XML file.
     */
    public static final String PREF_NAME = "kingSDK";

    private static final String TABLE_BOUGHT_FLD_BOUGHT_VOLUMEID = "VOLUMEID";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_VOLUMENAME = "VOLUMENAME";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_CHAPTER = "CHAPTER";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_PURCHASETYPE = "PURCHASETYPE";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_DOWNLOADTYPE = "DOWNLOADTYPE";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_SIZE = "SIZE";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_WORDS = "WORDS";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_FILEEXT = "FILEEXT";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_HASPAY = "HASPAY";

    /**
     * Cloud shelf: one row per USERID and NETBOOKID pair, kept single by findByNetBookId checks
     * before inserting. Each row links a network book to local URLS and BOOKS rows through URLID
     * and BOOKID.
     */
    private static final String TABLE_NETBOOKSHELF = "NETBOOKSHELF";
    private static final String TABLE_NETBOOKSHELF_FLD_ID = "_ID";
    private static final String TABLE_NETBOOKSHELF_FLD_URLID = "URLID";
    private static final String TABLE_NETBOOKSHELF_FLD_BOOKID = "BOOKID";
    private static final String TABLE_NETBOOKSHELF_FLD_NETBOOKID = "NETBOOKID";
    private static final String TABLE_NETBOOKSHELF_FLD_NETRECORDID ="NETRECORDID";
    private static final String TABLE_NETBOOKSHELF_FLD_GROUPNAME = "GROUPNAME";

    private static final String TABLE_NETBOOKSHELF_FLD_USERID ="USERID";

    private static final String TABLE_NETBOOKSHELF_FLD_VOLUMEUPDATETIME = "VOLUMEUPDATETIME";
    private static final String TABLE_NETBOOKSHELF_FLD_ISLOCK = "ISLOCK";
    private static final String TABLE_NETBOOKSHELF_FLD_ISWR = "ISWR";
    private static final String TABLE_NETBOOKSHELF_FLD_WRVD = "WRVD";
    private static final String TABLE_NETBOOKSHELF_FLD_UAT = "UAT";
    private static final String TABLE_NETBOOKSHELF_FLD_VCT = "VCT";
    private static final String TABLE_NETBOOKSHELF_FLD_VID = "VID";
    private static final String TABLE_NETBOOKSHELF_FLD_VN = "VN";
    private static final String TABLE_NETBOOKSHELF_FLD_IMAGEURL = "IMAGEURL";
    private static final String TABLE_NETBOOKSHELF_FLD_ISC = "ISC";
    private static final String TABLE_NETBOOKSHELF_FLD_BN = "BN";
    private static final String TABLE_NETBOOKSHELF_FLD_ISLB = "ISLB";
    private static final String TABLE_NETBOOKSHELF_FLD_DOWNCOUNT = "DOWNCOUNT";
    private static final String TABLE_NETBOOKSHELF_FLD_OID = "OID";
    private static final String TABLE_NETBOOKSHELF_FLD_ES = "ES";
    private static final String TABLE_NETBOOKSHELF_FLD_ONLINEBOOKTYPE = "ONLINEBOOKTYPE";
    /**
     * Written in lower case as dput but created as DPUT by ALTER TABLE. SQLite column names are
     * case-insensitive, so both spellings refer to the same column.
     */
    private static final String TABLE_NETBOOKSHELF_FLD_UPDATE_TIME = "dput";

    /**
     * Projection for getBookNetMark, which reads by position: 0 URLID, 1 BOOKID, 2 NETBOOKID, 3
     * NETRECORDID, 4 USERID, 5 ONLINEBOOKTYPE, 6 VOLUMEUPDATETIME, 7 IMAGEURL, 8 GROUPNAME, 9
     * ISLOCK, 10 ISWR, 11 WRVD, 12 UAT, 13 VCT, 14 VID, 15 VN, 16 OID, 17 ISC, 18 BN, 19 ISLB, 20
     * DOWNCOUNT, 21 CPRS, 22 MOID, 23 WOID, 24 HEID, 25 CHEID, 26 CWOID, 27 CWOCHID, 28
     * READERACCESS, 29 dput. Inserting or moving an entry shifts every index read there.
     */
    private static final String[] TABLE_NETBOOKSHELF_FLDS = {
            TABLE_NETBOOKSHELF_FLD_URLID,
            TABLE_NETBOOKSHELF_FLD_BOOKID,
            TABLE_NETBOOKSHELF_FLD_NETBOOKID,
            TABLE_NETBOOKSHELF_FLD_NETRECORDID,
            TABLE_NETBOOKSHELF_FLD_USERID,
            TABLE_NETBOOKSHELF_FLD_ONLINEBOOKTYPE,
            TABLE_NETBOOKSHELF_FLD_VOLUMEUPDATETIME,
            TABLE_NETBOOKSHELF_FLD_IMAGEURL,
            TABLE_NETBOOKSHELF_FLD_GROUPNAME,
            TABLE_NETBOOKSHELF_FLD_ISLOCK,
            TABLE_NETBOOKSHELF_FLD_ISWR,
            TABLE_NETBOOKSHELF_FLD_WRVD,
            TABLE_NETBOOKSHELF_FLD_UAT,
            TABLE_NETBOOKSHELF_FLD_VCT,
            TABLE_NETBOOKSHELF_FLD_VID,
            TABLE_NETBOOKSHELF_FLD_VN,
            "OID",
            TABLE_NETBOOKSHELF_FLD_ISC,
            TABLE_NETBOOKSHELF_FLD_BN,
            TABLE_NETBOOKSHELF_FLD_ISLB,
            TABLE_NETBOOKSHELF_FLD_DOWNCOUNT,
            "CPRS",
            "MOID",
            "WOID",
            "HEID",
            "CHEID",
            "CWOID",
            "CWOCHID",
            "READERACCESS",
            TABLE_NETBOOKSHELF_FLD_UPDATE_TIME };

    /**
     * Shorter projection read by position: 0 _ID, 1 URLID, 2 BOOKID, 3 NETBOOKID, 4 NETRECORDID, 5
     * ISLB, 6 VCT, 7 CPRS, 8 MOID. findByNetBookId takes index 0; loadCloudReadHistory and
     * findBookUrlByNetBookId take the others.
     */
    private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = {
            TABLE_NETBOOKSHELF_FLD_ID,
            TABLE_NETBOOKSHELF_FLD_URLID,
            TABLE_NETBOOKSHELF_FLD_BOOKID,
            TABLE_NETBOOKSHELF_FLD_NETBOOKID,
            TABLE_NETBOOKSHELF_FLD_NETRECORDID,
            TABLE_NETBOOKSHELF_FLD_ISLB,
            TABLE_NETBOOKSHELF_FLD_VCT,
            "CPRS","MOID",
            "WOID", "HEID","CHEID",
            "CWOID","CWOCHID",
            "READERACCESS", TABLE_NETBOOKSHELF_FLD_UPDATE_TIME
    };

    /**
     * Single-column projections, so each caller reads its value at index 0.
     */
    private static final String[] TABLE_NETBOOKSHELF_ES_FLD = {"ES"};

    private static final String[] TABLE_NETBOOKSHELF_CPRS_FLD = { "CPRS" };

    private static final String[] TABLE_NETBOOKSHELF_DOWNCOUNT_FLD = {TABLE_NETBOOKSHELF_FLD_DOWNCOUNT};

    /**
     * One row per read location. IX_FULLPATH makes FULLPATH unique and BOOKID links to BOOKS; the
     * row carries the last read date, position, content and percent, plus an optional CHAPTERS
     * blob.
     */
    private static final String TABLE_URLS = "URLS";
    private static final String TABLE_URLS_FLD_ID = "_ID";
    private static final String TABLE_URLS_FLD_BOOK_ID = "BOOKID";
    private static final String TABLE_URLS_FLD_FULLPATH = "FULLPATH";
    private static final String TABLE_URLS_FLD_READDATE = "LASTREADDATE";
    private static final String TABLE_URLS_FLD_CHAPTERCREATDATE = "CHAPTERCREATEDATE";
    private static final String TABLE_URLS_FLD_READPOS = "LASTREADPOS";
    private static final String TABLE_URLS_FLD_READCONTENT = "LASTREADCONTENT";
    private static final String TABLE_URLS_FLD_CHAPTERS = "CHAPTERS";
    private static final String TABLE_URLS_FLD_PERCENT = "READPERCENT";
    /**
     * Projection for findBookUrlImpl: 0 _ID, 1 BOOKID, 2 FULLPATH, 3 LASTREADDATE, 4
     * CHAPTERCREATEDATE, 5 LASTREADPOS, 6 LASTREADCONTENT, 7 READPERCENT. renameBook also reads
     * indices 0 and 2 from it.
     */
    private static final String[] TABLE_URLS_FLDS = {
            TABLE_URLS_FLD_ID,
            TABLE_URLS_FLD_BOOK_ID,
            TABLE_URLS_FLD_FULLPATH,
            TABLE_URLS_FLD_READDATE,
            TABLE_URLS_FLD_CHAPTERCREATDATE,
            TABLE_URLS_FLD_READPOS,
            TABLE_URLS_FLD_READCONTENT, TABLE_URLS_FLD_PERCENT, };

    /**
     * The same list with CHAPTERS inserted before READPERCENT, so findChapters finds the blob at
     * index 7 and the percent moves to 8.
     */
    private static final String[] TABLE_URLS_FLDS2 = {
            TABLE_URLS_FLD_ID,
            TABLE_URLS_FLD_BOOK_ID,
            TABLE_URLS_FLD_FULLPATH,
            TABLE_URLS_FLD_READDATE,
            TABLE_URLS_FLD_CHAPTERCREATDATE,
            TABLE_URLS_FLD_READPOS,
            TABLE_URLS_FLD_READCONTENT,
            TABLE_URLS_FLD_CHAPTERS, TABLE_URLS_FLD_PERCENT, };

    /**
     * Order matters: loadPassword reads index 1 (PWD), and savePassword passes the same entry as
     * the null-column hack of insert.
     */
    private static final String[] TABLE_PWD_FLDS = {
            TABLE_PWD_ID, TABLE_PWD_PWD, TABLE_PWD_USER_NAME,
            TABLE_PWD_NOUSE1, TABLE_PWD_NOUSE2, TABLE_PWD_NOUSE3 };

    /**
     * Highlights per book and location. findAnnotationImpl selects them by BOOKID or URLID, and
     * IX_ANNO_URLID serves the URLID lookups.
     */
    private static final String TABLE_ANNOTATION = "ANNOTATION";
    private static final String TABLE_ANNOTATION_FLD_ID = "_ID";
    private static final String TABLE_ANNOTATION_FLD_BOOKID = "BOOKID";
    private static final String TABLE_ANNOTATION_FLD_URL_ID = "URLID";
    private static final String TABLE_ANNOTATION_FLD_BEGIN_POS = "BEGINPOS";
    private static final String TABLE_ANNOTATION_FLD_END_POS = "ENDPOS";
    private static final String TABLE_ANNOTATION_FLD_BKC = "BKC";
    private static final String TABLE_ANNOTATION_FLD_TC = "TC";
    private static final String TABLE_ANNOTATION_FLD_CONTENT = "CONTENT";
    private static final String TABLE_ANNOTATION_FLD_CREATEDATE = "CREATEDATE";

    /**
     * Projection read by position in findAnnotationImpl: 0 BOOKID, 1 URLID, 2 BEGINPOS, 3 ENDPOS,
     * 4 BKC, 5 TC, 6 CONTENT, 7 CREATEDATE.
     */
    private static final String[] TABLE_ANNOTATION_FLDS = {
            TABLE_ANNOTATION_FLD_BOOKID,
            TABLE_ANNOTATION_FLD_URL_ID,
            TABLE_ANNOTATION_FLD_BEGIN_POS,
            TABLE_ANNOTATION_FLD_END_POS,
            TABLE_ANNOTATION_FLD_BKC, TABLE_ANNOTATION_FLD_TC,
            TABLE_ANNOTATION_FLD_CONTENT, TABLE_ANNOTATION_FLD_CREATEDATE, };

    // 批量下载次数。
    private static final String TABLE_BATCH_DOWN_COUNT = "batch_download_count";

    //书籍上传
    private static final String TABLE_UPLOAD_BOOK = "upload_book";

    /**
     * Columns of upload_book. book_id is the autoincrement key; addUpload stores the book url in
     * book_name, the percent as text in book_progress, and the read date in book_readtime.
     */
    private static final String TABLE_FLD_UPLOAD_ID = "book_id";

    private static final String TABLE_FLD_UPLOAD_NAME = "book_name";

    private static final String TABLE_FLD_UPLOAD_CHANNEL = "book_channel";

    private static final String TABLE_FLD_UPLOAD_PROGRESS = "book_progress";

    private static final String TABLE_FLD_UPLOAD_DATE = "book_readtime";

    private static final String TABLE_FLD_UPLOAD_AUTHOR = "book_author";

    /**
     * Login table holding at most one row, since saveNBSLoginInfo deletes all rows before
     * inserting. UNAME, UPWD, UTK and NOUSE1 hold Base64 text, LMODE holds 1 or 0, and NOUSE2
     * holds the plain userID joined to an id by an underscore.
     */
    private static final String TABLE_NBS = "NBS4";

    private static final String TABLE_NBS_DEVICE_ID = "DID";

    private static final String TABLE_NBS_USER_NAME = "UNAME";

    private static final String TABLE_NBS_USER_PWD = "UPWD";

    private static final String TABLE_NBS_USER_ICON = "UIC";

    private static final String TABLE_NBS_USER_TOKEN = "UTK";

    private static final String TABLE_NBS_LOGIN_MODE = "LMODE";

    private static final String TABLE_NBS_NOUSE1 = "NOUSE1";

    private static final String TABLE_NBS_NOUSE2 = "NOUSE2";

    private static final String TABLE_NBS_NOUSE3 = "NOUSE3";

    /**
     * Order matters twice: createNBSTable builds its CREATE statement from these positions, and
     * loadNBSLoginInfo reads 1 UNAME, 2 UPWD, 4 UTK, 5 LMODE, 6 NOUSE1 and 7 NOUSE2 by index.
     */
    private static final String[] TABLE_NBS_FLDS = {
            TABLE_NBS_DEVICE_ID, TABLE_NBS_USER_NAME, TABLE_NBS_USER_PWD,
            TABLE_NBS_USER_ICON, TABLE_NBS_USER_TOKEN, TABLE_NBS_LOGIN_MODE,
            TABLE_NBS_NOUSE1, TABLE_NBS_NOUSE2, TABLE_NBS_NOUSE3 };

    /**
     * Cloud messages. NOUSE1, reached as TABLE_CM_FLDS[4], holds the user name each row belongs
     * to, and the per-user queries filter on it.
     */
    private static final String TABLE_CM = "CLOUNDMSG";

    private static final String TABLE_CM_ID = "ID";

    private static final String TABLE_CM_DATA = "DATA";

    private static final String TABLE_CM_READED = "READED";

    private static final String TABLE_CM_LASTTIME = "LASTTIME";

    private static final String TABLE_CM_NOUSE1 = "NOUSE1";

    private static final String TABLE_CM_NOUSE2 = "NOUSE2";

    private static final String TABLE_CM_NOUSE3 = "NOUSE3";

    private static final String TABLE_CM_NOUSE4 = "NOUSE4";

    /**
     * Positions used by the message methods: 0 ID, 1 DATA (JSON text), 2 READED (integer flag), 3
     * LASTTIME (milliseconds as text), 4 NOUSE1 (user name).
     */
    private static final String[] TABLE_CM_FLDS = {
            TABLE_CM_ID, TABLE_CM_DATA, TABLE_CM_READED, TABLE_CM_LASTTIME,
            TABLE_CM_NOUSE1, TABLE_CM_NOUSE2, TABLE_CM_NOUSE3, TABLE_CM_NOUSE4 };

    /**
     * Version notes already handled. saveWhatNew inserts a VERCODE and VERACT pair only when
     * existWhatNew finds no equal row.
     */
    private static final String TABLE_WN = "WHATNEW";

    private static final String TABLE_WN_VER_CODE = "VERCODE";

    private static final String TABLE_WN_VER_ACT = "VERACT";

    private static final String TABLE_WN_NOUSE1 = "NOUSE1";

    private static final String TABLE_WN_NOUSE2 = "NOUSE2";

    private static final String TABLE_WN_NOUSE3 = "NOUSE3";

    private static final String[] TABLE_WN_FLDS = {
            TABLE_WN_VER_CODE, TABLE_WN_VER_ACT,
            TABLE_WN_NOUSE1, TABLE_WN_NOUSE2, TABLE_WN_NOUSE3 };

    /**
     * Entries 0 to 7 build the CREATE statement in createUserProfileTable. ULVR and ULVE, at 8 and
     * 9, come from its ALTER TABLE, and both load and save use the whole array.
     */
    private static final String[] TABLE_USER_PROFILE_FLDS = {
            TABLE_USER_PROFILE_FLD_USER_NAME,
            TABLE_USER_PROFILE_FLD_AVATAR,
            TABLE_USER_PROFILE_FLD_JSON_DATA,
            TABLE_USER_PROFILE_NOUSE1, TABLE_USER_PROFILE_NOUSE2,
            TABLE_USER_PROFILE_NOUSE3, TABLE_USER_PROFILE_NOUSE4,
            TABLE_USER_PROFILE_NOUSE5,
            TABLE_USER_PROFILE_ULVR, TABLE_USER_PROFILE_ULVE };

    /**
     * Bookmarks. CHAPTERINDEX, CHPATERNAME and NETBOOKID are not in the CREATE statement;
     * updateDatabase adds them, so insertBookmarks needs the version 3 schema.
     */
    private static final String TABLE_BOOKMARK = "BOOKMARK2";

    private static final String TABLE_BOOKMARK_FLD_ID = "_ID";

    private static final String TABLE_BOOKMARK_FLD_BOOKID = "BOOKID";

    private static final String TABLE_BOOKMARK_FLD_URL_ID = "URLID";

    private static final String TABLE_BOOKMARK_FLD_POS = "POSITION";

    private static final String TABLE_BOOKMARK_FLD_TIME = "TIME";

    private static final String TABLE_BOOKMARK_FLD_CONTENT = "CONTENT";

    private static final String TABLE_BOOKMARK_FLD_CREATEDATE = "CREATEDATE";

    /**
     * Projection read by position in findBookmarksImpl: 0 BOOKID, 1 URLID, 2 POSITION, 3 TIME, 4
     * CONTENT, 5 CHAPTERINDEX, 6 CHPATERNAME.
     */
    private static final String[] TABLE_BOOKMARK_FLDS = {
            TABLE_BOOKMARK_FLD_BOOKID,
            TABLE_BOOKMARK_FLD_URL_ID,
            TABLE_BOOKMARK_FLD_POS, TABLE_BOOKMARK_FLD_TIME,
            TABLE_BOOKMARK_FLD_CONTENT, "CHAPTERINDEX", "CHPATERNAME" };
    /**
     * COUNT(*) returns one row with the count at index 0. tableIsExist and hasBookmarks both reuse
     * this projection.
     */
    private static final String[] TABLE_BOOKMARK_COUNT_FLDS = { "COUNT(*)" };

    /**
     * User themes, one row per Theme. createThemeTable creates the table, and TABLE_THEME_FLDS
     * lists its columns in read order.
     */
    private static final String TABLE_THEME = "THEME";

    private static final String TABLE_THEME_FLD_ID = "_ID";

    private static final String TABLE_THEME_FLD_NAME = "NAME";

    private static final String TABLE_THEME_FLD_BKG_TYPE = "BKGTYPE";

    private static final String TABLE_THEME_FLD_BKG_FILL_MODE = "BKGFILLMODE";

    private static final String TABLE_THEME_FLD_FONT_SHADOW = "FONTSHADOW";

    private static final String TABLE_THEME_FLD_BKG_IMG = "BKGIMG";

    private static final String TABLE_THEME_FLD_BKG_COLOR = "BKGCOLOR";

    private static final String TABLE_THEME_FLD_SEL_TXT_COLOR = "SELTXTCOLOR";

    private static final String TABLE_THEME_FLD_SEL_BKG_COLOR = "SELBKGCOLOR";

    private static final String TABLE_THEME_FLD_ANNO_TXT_COLOR = "ANNOTXTCOLOR";

    private static final String TABLE_THEME_FLD_ANNO_BKG_COLOR = "ANNOBKGCOLOR";

    private static final String TABLE_THEME_FLD_CLK_LINK_COLOR = "CLKLINKCOLOR";

    private static final String TABLE_THEME_FLD_TXT_LINK_COLOR = "TXTLINKCOLOR";

    private static final String TABLE_THEME_FLD_IMG_LINK_COLOR = "IMGLINKCOLOR";

    private static final String TABLE_THEME_FLD_LINK_UNDERLINE = "LINKUNDERLINE";

    private static final String TABLE_THEME_FLD_FONT_NAME = "FONTNAME";

    private static final String TABLE_THEME_FLD_FONT_SIZE = "FONTSIZE";

    private static final String TABLE_THEME_FLD_INFO_FONT_SIZE = "INFOFONTSIZE";

    private static final String TABLE_THEME_FLD_FONT_COLOR = "FONTCOLOR";

    private static final String TABLE_THEME_FLD_FONT_QUALITY = "QUALITY";

    private static final String TABLE_THEME_FLD_FONT_IS_BOLD = "ISBOLD";

    private static final String TABLE_THEME_FLD_PADDING_LEFT = "PADDINGLEFT";

    private static final String TABLE_THEME_FLD_PADDING_RIGHT = "PADDINGRIGHT";

    private static final String TABLE_THEME_FLD_PADDING_TOP = "PADDINGTOP";

    private static final String TABLE_THEME_FLD_PADDING_BOTTOM = "PADDINGBOTTOM";

    private static final String TABLE_THEME_FLD_FONT_ROW_GAP = "ROWGAP";

    private static final String TABLE_THEME_FLD_FONT_COL_GAP = "COLGAP";

    /**
     * Local read history. saveReadHistory keeps one row per URLID by deleting the old row before
     * inserting, and loadReadHistory turns the rows back into BookUrl records.
     */
    private static final String TABLE_HISTORY = "HISTORY";

    private static final String TABLE_HISTORY_FLD_ID = "_ID";

    private static final String TABLE_HISTORY_FLD_URLID = "URLID";

    private static final String TABLE_HISTORY_FLD_BOOKID = "BOOKID";

    /**
     * Projection read by position: 0 _ID, 1 URLID, 2 BOOKID.
     */
    private static final String[] TABLE_HISTORY_FLDS = { TABLE_HISTORY_FLD_ID,
            TABLE_HISTORY_FLD_URLID, TABLE_HISTORY_FLD_BOOKID, };

    /**
     * Projection read by position: 0 _ID, 1 SOFT_VER, 2 SOFT_CONTENT.
     */
    private static final String[] TABLE_SOFTWARE_FLDS = {
            SOFTWARE_TASKS_FLD_ID, SOFTWARE_TASKS_FLD_VER,
            SOFTWARE_TASKS_FLD_CONTENT, };

    /**
     * Name of the preferences file that the bookstore-version and book-list-tip helpers open; they
     * spell it as a literal.
     */
    private static final String SETTING_PREF_VERSION = "bookstore_version";

    public static final String MX_BOOKS_DIR = "/墨香搜书/Books";

    public static final String QQ_BOOKS_DIR = "/QQReader/Download/Books";

    public static final String IREADER_BOOKS_DIR = "/iReader/books";

    public static final String PANDA_BOOKS_DIR = "/91PandaReader";

    public static final String ANYVIEW_BOOKS_DIR = "/Anyview/Books";

    /**
     * <p>
     * 任务下载的数据库表
     * </p>
     */
    private static final String TABLE_TASKS = "DOWNLOAD_TASKS32";

    public static final String STORE_VERSION = "store_version";

    /******************************************************************************
     * field name of <i>tasks</i> table;
     ******************************************************************************/
    // 任务表主键
    private static final String TABLE_TASKS_FLD_ID = "_ID";

    // 下载标签
    private static final String TABLE_TASKS_FLD_TAG = "RES_TAG";

    // 下载地址
    private static final String TABLE_TASKS_FLD_RES_URL = "RES_URL";

    // 保存路径
    private static final String TABLE_TASKS_FLD_RES_SAVE_PATH = "RES_SAVE_PATH";

    // 文件描述
    private static final String TABLE_TASKS_FLD_RES_DESC = "RES_DESC";

    // 文件大小
    private static final String TABLE_TASKS_FLD_RES_LENGTH = "RES_LEN";

    // 已经下载文件大小
    private static final String TABLE_TASKS_FLD_RES_DOWNLOAD_LENGTH = "RES_DOWNLOAD_LEN";

    // 任务状态
    private static final String TABLE_TASKS_FLD_RES_STATUS = "RES_STATUS";

    // 连接参数
    private static final String TABLE_TASKS_FLD_CONN_PARAMS = "RES_CONN_PARAMS";

    // LastModify
    private static final String TABLE_TASKS_FLD_LAST_MODIFY = "RES_LAST_MODIFY";

    // Etag
    private static final String TABLE_TASKS_FLD_ETAG = "RES_ETAG";

    // 错误码
    private static final String TABLE_TASKS_FLD_RES_ERR_CODE = "RES_ERR_CODE";

	/**
	 * Projection read by position in find(): 0 _ID, 1 RES_URL, 2 RES_DESC, 3 RES_SAVE_PATH, 4
	 * RES_LEN, 5 RES_DOWNLOAD_LEN, 6 RES_STATUS, 7 RES_ERR_CODE, 8 RES_ETAG, 9 RES_LAST_MODIFY, 10
	 * RES_TAG, 11 RES_CONN_PARAMS. This is the same numbering as the CREATE statement.
	 */
	private static final String[] TABLE_TASKS_FLDS = { "_ID", "RES_URL",
			"RES_DESC", "RES_SAVE_PATH", "RES_LEN", "RES_DOWNLOAD_LEN",
			"RES_STATUS", "RES_ERR_CODE", "RES_ETAG", "RES_LAST_MODIFY",
			"RES_TAG", "RES_CONN_PARAMS" };
	/**
	 * Projection read by position in loadAllUserThemes and used by saveUserTheme's existence
	 * check. Its order equals the CREATE statement, so index 2 is BKGTYPE, 7 is FONTSIZE, 15 to 18
	 * are the paddings, and 26 is ANNOBKGCOLOR.
	 */
	private static final String[] TABLE_THEME_FLDS = { "_ID", "NAME",
			"BKGTYPE", "BKGCOLOR", "BKGIMG", "BKGFILLMODE", "FONTCOLOR",
			"FONTSIZE", "FONTNAME", "COLGAP", "ROWGAP", "ISBOLD", "FONTSHADOW",
			"QUALITY", "INFOFONTSIZE", "PADDINGLEFT", "PADDINGTOP",
			"PADDINGRIGHT", "PADDINGBOTTOM", "SELTXTCOLOR", "SELBKGCOLOR",
			"TXTLINKCOLOR", "IMGLINKCOLOR", "CLKLINKCOLOR", "LINKUNDERLINE",
			"ANNOTXTCOLOR", "ANNOBKGCOLOR" };
	private static final String[] TABLE_THEME_FLDS2 = { "NAME" };
	/**
	 * Projection read by position in readUpload: 0 book_id, 1 book_name, 2 book_progress, 3
	 * book_readtime. addUpload and updateUpload use the same indices as column names.
	 */
	private static final String[] TABLE_UPLOAD_FLDS = { "book_id",
			"book_name", "book_progress", "book_readtime", "book_author",
			"book_channel" };
	/**
	 * Positions used by the batch-download methods: 0 _id, 1 user_name, 2 book_id, 3 vcount, 4
	 * isremember.
	 */
	private static final String[] TABLE_BD_FLDS = { "_id", "user_name",
			"book_id", "vcount", "isremember" };
	/**
	 * Serves BOOKLIST both as a projection and as the source of column names: 0 CHAPTER, 1 BOOKID,
	 * 2 VOLUMENAME, 3 FILEEXT, 4 WORDS, 5 SIZE, 6 DOWNLOADTYPE, 7 VOLUMEID, 8 PURCHASETYPE, 9
	 * HASPAY. The readers fill an NBSBookVolume's fields in this order.
	 */
	private static final String[] TABLE_BOUGHT_VOLUMS_FLDS = { "CHAPTER",
			"BOOKID", "VOLUMENAME", "FILEEXT", "WORDS", "SIZE",
			"DOWNLOADTYPE", "VOLUMEID", "PURCHASETYPE", "HASPAY" };

	/**
	 * Returns the shared instance without creating it, so the result is null before startService
	 * and after stopService.
	 */
	public static StorageService instance() {
		return MANAGER;
	}

	/**
	 * Creates the instance on the first call that passes a non-null Context. Later calls return
	 * the existing one whatever Context they pass, and a call with null before any instance exists
	 * returns null.
	 */
	public static StorageService startService(Context _context) {
		if (MANAGER == null && _context != null) {
			MANAGER = new StorageService(_context);
		}
		return instance();
	}

	/**
	 * Closes the database and clears the instance, so the next startService builds a fresh one
	 * with a new Context.
	 */
	public static void stopService() {
		if (instance() != null) {
			instance().close();
			MANAGER = null;
		}
	}

	/**
	 * Reports whether kingSDK.db exists in the app's database folder. If the lookup itself throws,
	 * it answers true, so callers treat that case as an existing database.
	 */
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

	/* sql语句执行对象 */
	private SQLiteDatabase db;
	/**
	 * Editor used only between edit() and commit() inside saveSetting and saveOnlyNetSetting.
	 * putInt, putBoolean and the save helpers write through it, so they must run only inside those
	 * two methods.
	 */
	private SharedPreferences.Editor spe;
	/**
	 * State left by findBookVolums: the index of the last chapter in the unbroken run it returned,
	 * or indexStart - 1 when it accepted none. Each call resets it.
	 */
	int lastIndex = 0;
	private final String WOBOOK;
	/**
	 * Name of the chapter-list table. CreateWoReaderBookListTable and the BookList methods paste
	 * it into their SQL, so its value decides which table all of them use.
	 */
	public String BookChargeList;
	private final String HEBOOKLIST;
	/**
	 * Set by the constructor and cleared by close(), together with db and sp.
	 */
	private Context context;
	/**
	 * The kingSDK preferences. loadSetting and saveSetting return false while this is null, which
	 * is the case after close().
	 */
	private SharedPreferences sp;

	/**
	 * Fixes the table names first, opens the preferences, then lets reopenDatabase open the
	 * database and build the schema. The constructor is protected, so startService is the entry
	 * point that keeps a single instance.
	 */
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

	/**
	 * Closes the database when the object is collected without stopService having run.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	/**
	 * Acts only while the database is open. In that case it also drops context and sp, so the
	 * instance cannot reopen or load settings afterwards, which is why stopService discards it as
	 * well.
	 */
	@Override
	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
			context = null;
			sp = null;
		}
	}

	/**
	 * Closes any open handle, reopens kingSDK.db, and runs createTable before updateDatabase,
	 * because the upgrade alters BOOKMARK2, which must exist first. restore calls it so the copied
	 * file is used. Failures are printed and swallowed, leaving db as whatever it held before the
	 * failing step.
	 */
	protected void reopenDatabase() {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
			// MODE_PRIVATE opens the file in the app's own database folder, the same place
			// existDatabase, backup and restore resolve with getDatabasePath.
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

	/**
	 * Lifts versions 0 to 2 to version 3 in one pass. The version is written first, NETBOOKSHELF
	 * is emptied when the old version is below 2, and BOOKMARK2 gains three columns. Example: a
	 * new database reports 0 and createTable has just made BOOKMARK2 without those columns, so all
	 * three ALTERs run, and later opens at version 3 skip the block. An exception from an ALTER
	 * propagates to the catch in reopenDatabase.
	 */
	protected void updateDatabase() {
		int version = db.getVersion();
		if (version < 3) {
			db.setVersion(3);
			if (version < 2) {
				db.delete("NETBOOKSHELF", null, null);
			}
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHAPTERINDEX LONG");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHPATERNAME TEXT");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN NETBOOKID LONG");
		}
	}

	/**
	 * Path of the kingSDK preferences XML, built from the app's data folder as
	 * <dataDir>/shared_prefs/kingSDK.xml. backup, restore and settingExist all use it.
	 */
	private static String getPrefPath(Context _context) {
		// This fallback path is used when dataDir is null or reading it fails.
		// The settings live in the "kingSDK" preferences (see the constructor), so that is the file.
		String retVal = "/data/data/com.torsaza.framework/shared_prefs/kingSDK.xml";
		try {
			ApplicationInfo info = _context.getApplicationInfo();
			String dataPath = info.dataDir;
			if (dataPath == null)
				return retVal;
			retVal = dataPath + "/shared_prefs/kingSDK.xml";
		} catch (Error err) {
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Copies the database file and the preferences XML into appBackDir as kingSDK.db and
	 * kingSDK.xml. appBackDir is set only by initAppRootDir, which has to run first. A failed copy
	 * is only logged, and the two copies do not depend on each other.
	 */
	public static void backup(Context _context) throws Exception {
		File file = _context.getDatabasePath("kingSDK.db");
		String path = file.getAbsolutePath();
		if (!FileSystem.copyFile(path, appBackDir + "/kingSDK.db", false)) {
			Log.e("", "Backup database:kingSDK.db failed");
		}
		String sharePrefPath = getPrefPath(_context);
		if (!FileSystem.copyFile(sharePrefPath, appBackDir + "/kingSDK.xml",
				false)) {
			Log.e("", "Backup database:kingSDK.db failed");
		}
	}

	/**
	 * Copies both backups back over the live files and throws with the localized not-found message
	 * when either copy fails. The || stops early: when the database copy fails the preferences
	 * copy is not tried, while a failing second copy leaves the database already replaced.
	 * Reopening makes the instance read the restored database; the preferences are read again only
	 * through reloadSetting.
	 */
	public static void restore(Context _context) throws Exception {
		File file = _context.getDatabasePath("kingSDK.db");
		String path = file.getAbsolutePath();

		String sharePrefPath = getPrefPath(_context);

		if (!FileSystem.copyFile(appBackDir + "/kingSDK.db", path, false)
				|| !FileSystem.copyFile(appBackDir + "/kingSDK.xml",
						sharePrefPath, false)) {
			throw new Exception(
					_context.getString(R.string.err_restore_not_found_bkdir));
		}
		if (instance() != null) {
			instance().reopenDatabase();
		}
	}

	/**
	 * True when external storage is mounted with read and write access; a read-only mount gives
	 * false.
	 */
	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Root folder <external storage>/<package name>, computed once and cached. When getSDCardDir
	 * returns null, the field stays null and the next call tries again.
	 */
	public static String getAppRootDir() {
		if (appRootDir == null) {
			appRootDir = getSDCardDir("/"
					+ com.torsaza.framework.os.android.model.ApplicationInfo
							.getAppPackageName());
		}
		return appRootDir;
	}

	/**
	 * The getters below share one pattern: the package root plus a fixed sub-folder, cached in its
	 * field after the first call and not created on disk. initAppRootDir is the method that
	 * creates the folders.
	 */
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
	 * Appends subDir to the external storage root as is, so subDir should start with a slash; for
	 * example, a root of /storage/emulated/0 and "/Books" give /storage/emulated/0/Books. Returns
	 * null when the root is null or the call throws.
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

	/**
	 * Uses appOnlineCacheDir as it stands, so initAppRootDir, getOnlineCacheDir or
	 * getFullChapterKocFilePath must have set it first.
	 */
	public static String getOnlineSingleChapterCacheDir(Context _context,
			String userName, String bookName) {
		String path = appOnlineCacheDir + "/" + userName + "/" + bookName;
		return path;
	}

	/**
	 * Path of a whole-book cache file; user u1 and book B give <online cache>/u1/B.koc. Unlike the
	 * single-chapter helpers, it fills appOnlineCacheDir itself when the field is unset.
	 */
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

	/**
	 * Creates the book's chapter folder when missing and returns the file path inside it; chapter
	 * 3 of book B for user u1 gives <online cache>/u1/B/B_3.koc.
	 */
	public static String assureSingleChapterKocPath(String userName,
			String bookName, int chapterIndex) {
		String kocDir = getSingleChapterKocDirectory(userName, bookName);
		if (!FileSystem.dirIsExist(kocDir)) {
			// 如果文件不存在则新建。
			FileSystem.createDir(kocDir);
		}
		return getSingleChapterKocFilePath(userName, bookName, chapterIndex);
	}

	/**
	 * Folder holding one book's chapter files, ending with a slash: <online cache>/u1/B/ for user
	 * u1 and book B.
	 */
	public static String getSingleChapterKocDirectory(String userName,
			String bookName) {
		StringBuilder kocPathBuilder = new StringBuilder(appOnlineCacheDir);
		kocPathBuilder.append("/").append(userName).append("/")
				.append(bookName).append("/");
		String path = kocPathBuilder.toString();
		return path;
	}

	/**
	 * Only builds the path and creates nothing; assureSingleChapterKocPath is the variant that
	 * makes the folder first.
	 */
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
	 * Recomputes the root and every sub-folder field without looking at the cached values, and
	 * creates each folder that is missing. It is the only place that sets appBackDir. FileSystem
	 * results are not checked, so a folder that cannot be created still has its path stored.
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

	/**
	 * Every table is created with IF NOT EXISTS, and HISTORY, THEME and BOOKLIST also check
	 * sqlite_master first, so this runs on each open without touching existing rows. Several
	 * creators also ALTER TABLE to add columns and ignore the error raised when a column already
	 * exists. The return values are ignored, so one failing table does not stop the others.
	 */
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

	/**
	 * Counts sqlite_master rows of type table with the given name through the COUNT(*) projection.
	 * The name is pasted into the SQL text, so only the fixed table names used here belong there.
	 * A closed database or any error gives false, and the callers then run their CREATE statement.
	 */
	private boolean tableIsExist(String tableName) {
		long rcdCount = 0;
		try {
			if (db == null || !db.isOpen()) {
				return false;
			}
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
		return rcdCount > 0;
	}

	/**
	 * Empties only HISTORY. BOOKS, URLS and the other rows stay until deleteUnuseBookInfosInDb
	 * removes the rows nothing refers to any more.
	 */
	public void clearLocalBookShelf() {
		try {
			db.delete("HISTORY", null, null);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * Empties the local reading tables and BOOKLIST, and removes download tasks whose RES_STATUS
	 * is 8; NETBOOKSHELF and the account tables are kept. If one delete throws, the deletes after
	 * it are skipped.
	 */
	public void clearDB() {
		try {
			db.delete("ANNOTATION", null, null);
			db.delete("BOOKMARK2", null, null);
			db.delete("BOOKS", null, null);
			db.delete("URLS", null, null);
			db.delete("HISTORY", null, null);
			db.delete("BOOKLIST", null, null);
			removeTasks(8);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * VACUUM rebuilds the database file to give back the space freed by deletes. SQLite refuses it
	 * inside an open transaction, and that error is swallowed.
	 */
	public void compressDB() {
		try {
			db.execSQL("VACUUM");
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * Returns false only when the CREATE or its unique index fails. The ALTER that adds FACEBOOK3
	 * succeeds once and throws on every later open because the column exists, which is why its
	 * error is ignored.
	 */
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
			// With this unique index, a path has at most one BOOKS row, so findBookByPath can take
			// the first match.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IX_BOOKPATH ON BOOKS(BOOKPATH);");
			retVal = true;
		} catch (Exception e) {
			return retVal;
		}
		try {
			db.execSQL("ALTER TABLE BOOKS ADD COLUMN FACEBOOK3 BLOB NULL");
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Single quotes are doubled so the path stays one SQL literal; O'Neil.txt becomes
	 * BOOKPATH='O''Neil.txt'. A null path gives BOOKPATH='null', which matches only a book stored
	 * with that text.
	 */
	public Book findBookByPath(String bookPath) {
		String where = "BOOKPATH='"
				+ (bookPath != null ? bookPath.replace("'", "''") : bookPath)
				+ "'";
		return findBookImpl(where);
	}

	/**
	 * Ids of zero or below are not looked up, and the result is null.
	 */
	public Book findBookById(long id) {
		Book book = null;
		if (id > 0) {
			String where = "_ID=" + id;
			book = findBookImpl(where);
		}
		return book;
	}

	/**
	 * Moves a book to a new path. It updates BOOKPATH, then rewrites each URLS row of the book by
	 * plain text replacement of the old path inside FULLPATH. The rows are collected first and
	 * written after the cursor is closed. Returns false when no valid book has the old path or an
	 * error occurs; URLS rows whose FULLPATH does not contain the old path are written back
	 * unchanged.
	 */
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
				cursor.moveToFirst();
				cv.clear();
				while (!cursor.isAfterLast()) {
					BookUrl url = new BookUrl();
					url.url = cursor.getString(2);
					url.id = cursor.getLong(0);
					if (url.url != null) {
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

	/**
	 * Reads only the first matching row. A null where selects every row, so the result is then
	 * simply the first book SQLite returns, which loadLastReadFile relies on. Returns null when
	 * nothing matches, the database is closed or an error occurs.
	 */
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

	/**
	 * Inserts when book.isValid() is false and stores the new row id in book.id; that id is -1
	 * when the insert fails, for example on a duplicate BOOKPATH under IX_BOOKPATH. Otherwise it
	 * updates the row with that id. The cover column is not touched here.
	 */
	private boolean saveOrUpdateBook(Book book) {
		boolean retVal = false;
		if (book != null && db.isOpen()) {
			ContentValues v = new ContentValues();
			v.put("BOOKPATH", book.path);
			v.put("LASTURLID", book.lastUrlId);

			if (!book.isValid()) {
				book.id = db.insert("BOOKS", "_ID", v);
			} else {
				db.update("BOOKS", v, "_ID=" + Long.toString(book.id), null);
			}
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Removes a book together with its history, bookmarks, locations, annotations and chapter
	 * rows. NETBOOKSHELF rows naming the book are kept, and ids of zero or below are ignored.
	 */
	public void deleteBookById(long bookId) {
		if (bookId > 0 && db.isOpen()) {
			db.delete("HISTORY", "BOOKID=" + bookId, null);
			db.delete("BOOKMARK2", "BOOKID=" + bookId, null);
			db.delete("URLS", "BOOKID=" + bookId, null);
			// ANNOTATION rows belong to the book through BOOKID, as in the other tables.
			db.delete("ANNOTATION", "BOOKID=" + bookId, null);
			db.delete("BOOKS", "_ID=" + bookId, null);
			db.delete("BOOKLIST", "BOOKID=" + bookId, null);
		}
	}

	/**
	 * Clears the same tables as deleteBookById, but for all books. Unlike clearDB it does not
	 * catch errors, and it leaves download tasks alone.
	 */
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

	/**
	 * For each table the format fills %1$s with the table and %2$s with its key. For example,
	 * BOOKMARK2 and BOOKID give "delete from BOOKMARK2 where BOOKID not in (select BOOKID from
	 * HISTORY) and BOOKID not in (select BOOKID from NETBOOKSHELF)". A book's rows survive while
	 * either the local history or any cloud-shelf row still names it.
	 */
	public void deleteUnuseBookInfosInDb() {
		final String sql = "delete from %1$s where %2$s not in (select BOOKID from HISTORY) and %2$s not in (select BOOKID from NETBOOKSHELF)";
		final String[] tables = { "BOOKMARK2", "URLS", "ANNOTATION", "BOOKS" };
		// ANNOTATION is keyed by BOOKID like BOOKMARK2 and URLS; only BOOKS uses _ID.
		final String[] keys = { "BOOKID", "BOOKID", "BOOKID", "_ID" };
		try {
			for (int i = 0; i < tables.length; ++i) {
				db.execSQL(String.format(sql, tables[i], keys[i]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the stored PNG bytes. Returns null when there is no cover, the bytes do not decode,
	 * or decoding fails with an error such as running out of memory.
	 */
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

	/**
	 * Loads the whole blob only to test it against null.
	 */
	public boolean hasFaceBook(long bookId) {
		byte[] data = getFaceBookImpl(bookId);
		return (data != null);
	}

	/**
	 * Reads the cover blob at index 3 of TABLE_BOOKS_FLDS2; the result is null when the book row
	 * is missing or the column is NULL.
	 */
	private byte[] getFaceBookImpl(long bookId) {
		byte[] data = null;
		String where = "_ID=" + bookId;
		try {
			if (db != null && db.isOpen()) {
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

	/**
	 * Stores the bitmap as PNG, or NULL when bmp is null, which removes the cover; the quality 100
	 * has no effect on the lossless PNG format. Returns true only when a BOOKS row with that id
	 * was updated.
	 */
	public boolean saveFaceBook(long bookId, Bitmap bmp) {
		boolean retVal = false;
		try {
			String where = "_ID=" + bookId;
			if (db != null && db.isOpen()) {
				ContentValues cv = new ContentValues();

				byte[] array = null;
				if (bmp != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					array = out.toByteArray();
					out.close();
				}
				cv.put("FACEBOOK3", array);
				if (db.update("BOOKS", cv, where, null) > 0) {
					retVal = true;
				}
			}
		} catch (Exception err) {
		}
		return retVal;
	}

    /**
     * Creates the banner table; returns false when the statement fails.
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
     * Returns every banner row stored for id, in table order, mapped by position: 2 cover, 4 link,
     * 5 extra, 6 category name, and 7 XID as the info id. An empty id or a closed database yields
     * an empty list rather than null.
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

    /**
     * Removes every row of one banner group; saveBannerS calls it before inserting the new rows.
     */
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
     * Replaces the group stored under id: the old rows are deleted first, then one row is inserted
     * per info. Empty strings are left out of the values, so those columns stay NULL. An empty or
     * null list returns before the delete, which keeps the old rows.
     */
    public void saveBannerS(String id, List<NBSAdInfo> infos) {
        if (infos == null || infos.size() == 0 || StringUtil.isEmpty(id))
            return;
        deletByBannerId(id);
        try {
            if (db == null || !db.isOpen())
                return;
            Iterator<NBSAdInfo> iter = infos.iterator();
            while (iter.hasNext()) {
                NBSAdInfo info = iter.next();
                ContentValues cv = new ContentValues();
                cv.put("BANNER_ID", id);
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
     * Returns false only when the CREATE fails. Each later column is then added by its own ALTER,
     * whose error on an existing column is ignored, so older databases are brought up to date on
     * open.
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
            // These two ALTERs share one try: when CWOCHID already exists the first one throws,
            // and READERACCESS is not attempted on that open.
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
                // Updates only an existing row for this book and user, setting DOWNCOUNT together
                // with CPRS 2. When no row exists nothing is written and the result is false.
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
     * Copies cprs and es from the server info into a known shelf row. The ids go in as bind
     * arguments, so a null userId is passed as the text "null" and matches only a user stored with
     * that text. Returns false when the row is missing.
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

    // 判断是否存在书籍
    public boolean hasTheBook(String NetBookId, String userId) {
        // Existence check on the NETBOOKID and USERID pair; any error counts as absent.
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
        // DOWNCOUNT of the pair, or 0 when the row is missing, the column is NULL or the query
        // fails.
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
        // Empties the cloud shelf for all users and clears the in-memory cloudHistory, so the
        // shelf list held in memory matches the empty table.
        try {
            db.delete("NETBOOKSHELF", null, null);
            if (com.torsaza.framework.os.android.model.ApplicationInfo.cloudHistory != null)
                com.torsaza.framework.os.android.model.ApplicationInfo.cloudHistory.clear();
        } catch (Exception err) {
        } catch (Error error) {
        }
    }


    /**
     * Builds the user's cloud history in insertion order. The selection text ends with " order by
     * _ID asc", which query() places after WHERE, so the rows come sorted by _ID. Each row is
     * joined to its URLS row through findBookUrlById, and rows whose URLID is 0 or whose URLS row
     * is gone are left out. The network fields of the shelf row are copied onto each BookUrl, with
     * ISLB 1 meaning updated.
     */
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
            String where = "USERID=?"
                    + " order by _ID asc";
            Cursor c = db.query("NETBOOKSHELF",
                    TABLE_NETBOOKSHELF_URL_FLDS, where, new String[]{userId}, null, null, null);
            c.moveToFirst();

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
     * Cover image url stored for the user's copy of the network book. Null when absent, when the
     * user is empty, or when the query fails.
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
     * Replaces the user's shelf row for this book. The old row is deleted so that
     * saveOrUpdateCloudBookShelf inserts a fresh one, and the url is then appended to the
     * in-memory cloudHistory. That append happens even when the save returns false.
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

    /**
     * Works like one step of loadCloudReadHistory: the first shelf row for the pair is resolved to
     * its URLS record, which receives the network id, record id, update flag and vct. Null when no
     * row or no URLS record exists.
     */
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
        // Reads the user's shelf row by the positions of TABLE_NETBOOKSHELF_FLDS. ES is not in
        // that projection, so a second query through getBookEs fills it. If a step throws, for
        // example on a non-numeric ISLOCK, the mark is returned with only the fields set before
        // that step.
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
                // dput is stored in a TEXT column and read with getLong, which SQLite converts;
                // text that is not a number reads as 0.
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
        // ES value for the user and network book, or null when missing.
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
        // The long is compared with the local BOOKID column, so callers such as
        // getCopyrightFromURLByPath pass a URLS row's bookId. Returns 0 when there is no row or no
        // value.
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
        // The same CPRS value, matched by NETBOOKID passed as a bound string; 0 when missing.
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
     * DOWNCOUNT matched by the local BOOKID column, since getDownCountFromURLByPath passes a URLS
     * row's bookId; 0 when missing.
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
        // Saves the list from last to first, so when rows are new the last entry gets the smallest
        // _ID, and loadCloudReadHistory returns them in that order. For marks with cprs 2,
        // downCount is recomputed from the local .koc header as its highest chapter index plus
        // one, capped at vct: a maximum index of 9 gives 10, and vct "8" lowers it to 8. An
        // exception, such as a non-numeric vct, ends the loop and returns false, with the earlier
        // marks already stored.
        boolean bSavedOK = false;
        if (list == null)
            return bSavedOK;
        try {
            if (!db.isOpen() || StringUtil.isEmpty(userId)) {
                return false;
            }

            int nCount = list.size();

            for (int t = nCount - 1; t >= 0; --t) {
                BookNetMark mark = list.get(t);
                if (mark != null && mark.cprs == 2) {//该书籍下载过
                    KOCHeader header = KOCFileUtil.readKocHeader(com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName(), mark.book_name, mark.book_identity + "");
                    if (header != null) {
                        int downCount = header.maxIndex(Long.toString(mark.book_identity)) + 1;//koc索引从0开始的
                        if (mark.vct != null && Integer.parseInt(mark.vct) < downCount) {
                            downCount = Integer.parseInt(mark.vct);
                        }
                        mark.downCount = downCount;
                    } else {
                        Log.i("dbglog", "-------------KOC文件不存在---------------");
                    }
                }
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
		// Runs the guards first. Then compareUpdateBookUrl makes sure URLS and BOOKS rows exist
		// for the mark's url, and may set isNeedUpload when the local record is newer. Returns
		// false for a missing url, a non-positive netBookId, an empty user or an unusable url.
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
		// isNeedUpload chooses the partial update, which keeps the local reading state, over the
		// full insert or update of the shelf row.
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
		// -1 means this user and book have no row yet, so the values below are inserted; otherwise
		// the row with that _ID is updated.
		long id = findByNetBookId(user, bookMark.Url.netBookId);
		ContentValues values = new ContentValues();
		// New rows always receive VOLUMEUPDATETIME, ISLB and dput. Existing rows change ISLB only
		// outside a reading save and only when isVolumeUpate finds newer volumes, and they keep
		// their VOLUMEUPDATETIME when the incoming one is empty. USERID is written only on insert.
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
		// Optional text fields are written only when non-empty, so an empty incoming value keeps
		// what the row already holds.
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
		// These are written unconditionally, so a mark whose woid or other ids are null stores
		// NULL over the old values.
		values.put("CPRS", bookMark.cprs);
		values.put("MOID", bookMark.moid);
		values.put("DOWNCOUNT", bookMark.downCount);
		values.put("WOID", bookMark.woid);
		values.put("HEID", bookMark.heid);
		values.put("CHEID", bookMark.cheid);
		values.put("CWOID", bookMark.cwoid);
		values.put("CWOCHID", bookMark.cwochid);
		try {
			// bool asks for the expiry time dput to be stored on updates too; inserts carry it
			// already.
			if (bool) {
				values.put("dput", bookMark.dput);
			}
			if (id < 0) {
				if (!StringUtil.isEmpty(bookMark.vct)) {
					values.put("VCT", bookMark.vct);
				}
				this.db.insert("NETBOOKSHELF", "_ID", values);
			} else {
				// An existing row keeps its VCT when the mark's cprs is 3; otherwise a non-empty
				// vct overwrites it.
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
		// Used when the local record is newer: only NETRECORDID, the update flag, the volume time,
		// vct, es, CPRS and optionally dput are refreshed. Unlike the full version it never
		// inserts, so a user and book without a row stay unchanged.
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
		// Decides whether the book has new volumes and writes the answer into
		// bookMark.Url.isUpdated. Example: a stored vct of "10" and an incoming "12" give true.
		// With an equal or smaller count it compares times: when StringUtil.compactTime(stored,
		// incoming) is negative it returns true; otherwise it copies the stored time into the
		// mark, clears isUpdated and returns false. If either vct is not a number, both counts end
		// at 0 and only the times decide. With no incoming time or no stored time, the flag is
		// left as it was.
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

	/**
	 * A url for which isValid() is true passes straight through as true. Otherwise it returns
	 * false only when the url is missing or KJFileUrl finds no file path in it. In every other
	 * case the steps give urls an id and bookId, taken from existing rows or from new URLS and
	 * BOOKS rows, and test urls.isValid() after each attempt.
	 */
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
							// Equal text positions mean nothing new was read, so only the id is
							// adopted; any other position overwrites the local URLS row.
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

			// Once adopting the local ids has made the url valid, step 3 is not needed.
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
				// A URLS row for this exact path already exists. Its ids are taken, and the row is
				// rewritten only when both sides carry a last-read bookmark.
				if (null != urls.lastReadBmc && null != tempUrl.lastReadBmc) {
					saveOrUpdateBookUrl(urls);
				}
				if (urls.isValid()) {
					return true;
				}
			}
			// No usable row yet. The URLS row is saved, which inserts it while the id is unset;
			// then the BOOKS row for the file path is found or created with LASTURLID pointing at
			// it. A URLS row still without a book id gets that id in a second save.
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
		// Clears the update flag ISLB of the user's row; VOLUMEUPDATETIME itself is not changed.
		// Returns true whenever the guards pass, including when no row matched or the update
		// threw.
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
		// Deletes the user's shelf row for urls.netBookId. Returns false when the guards fail or
		// nothing was deleted, and true after a caught exception.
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
		// Builds one IN list from all netBookIds, so the rows go in a single statement; for
		// example, 5 and 7 give "NETBOOKID IN (5,7) and USERID=?". True only when at least one row
		// was deleted.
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

	/**
	 * _ID of the user's shelf row for the book, read at index 0 of TABLE_NETBOOKSHELF_URL_FLDS.
	 * Returns -1 for an empty user, a non-positive id, a missing row or an error.
	 */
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

	/**
	 * Besides the unique FULLPATH index, IX_BOOKID serves the BOOKID lookups of renameBook and the
	 * delete helpers. The unique index refuses a second row with an existing FULLPATH.
	 */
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

	/**
	 * Quotes are doubled so the path stays one literal; a null path gives FULLPATH='null'.
	 */
	private com.torsaza.framework.model.viewer.BookUrl findBookUrlByFullPath(String fullPath) {
		if (null != fullPath) {
			fullPath = fullPath.replace("'", "''"); // 对单引号做SQL转义
		}
		String condition = "FULLPATH='" + fullPath + "'";

		return findBookUrlImpl(condition);
	}

	/**
	 * Ids of zero or below are treated as having no row.
	 */
	private com.torsaza.framework.model.viewer.BookUrl findBookUrlById(long urlId) {
		if (urlId <= 0) {
			return null;
		}
		String condition = "_ID=" + urlId;

		return this.findBookUrlImpl(condition);
	}

	/**
	 * Substring match with LIKE '%name%', returning the FULLPATH of the first URLS row found. %
	 * and _ inside name act as wildcards, and SQLite's LIKE ignores case for ASCII letters. Null
	 * when nothing matches.
	 */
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
	
	/**
	 * Maps a file path to its local book id through URLS, then reads DOWNCOUNT from the current
	 * user's shelf row with that BOOKID. Returns 0 when the path has no row or no user name is
	 * available.
	 */
	public int getDownCountFromURLByPath(String path){
		int downCount = 0;
		com.torsaza.framework.model.viewer.BookUrl url = this.findBookUrlByFullPath(path);
		String main_user = com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName();
		if (url != null && main_user !=null) {
			downCount = this.getBookDownCounts(main_user, url.bookId);
		}
		return downCount;
	}

	/**
	 * Takes the same route as getDownCountFromURLByPath but returns CPRS; 0 when nothing is found.
	 */
	public int getCopyrightFromURLByPath(String path) {
		int cprs = 0;
		com.torsaza.framework.model.viewer.BookUrl url = this.findBookUrlByFullPath(path);
		String main_user = com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName();
		if (url != null && main_user !=null) {
			cprs = this.getBookCprs(main_user, url.bookId);
		}
		return cprs;
	}

	/**
	 * Builds a BookUrl from the first matching row, with a fresh BookmarkWithContent for the last
	 * position. The CHAPTERS blob is not in TABLE_URLS_FLDS, so index 7 is the read percent. Null
	 * when nothing matches or the database is closed.
	 */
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

	/**
	 * Writes the path, the book id and the last-read position, content and percent, so
	 * url.lastReadBmc and its content must be set; CHAPTERS is left alone. An insert stores its
	 * row id in url.id, which is -1 when the insert fails, for example on a duplicate FULLPATH.
	 * The result is true in both cases.
	 */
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

	/**
	 * Sets the chapter blob of one URLS row to NULL; ids of zero or below are ignored.
	 */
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

	/**
	 * Stores the serialized chapter list in CHAPTERS. Returns false for a bad id, null data, a
	 * closed database or an exception, and true otherwise, even when no row has that id.
	 */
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

	/**
	 * Reads the CHAPTERS blob at index 7 of TABLE_URLS_FLDS2 and deserializes it with
	 * BookmarkWithContent.read. Null when the row or the blob is missing.
	 */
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

	/**
	 * Creates the password table; returns false when the statement fails.
	 */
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

	/**
	 * The table is emptied first, so a null or empty pwd just removes the stored one. The stored
	 * text is Base64 of the string's bytes in the platform charset, and loadPassword decodes it
	 * back the same way. True unless an exception occurs.
	 */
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

	/**
	 * Decodes PWD from the first row. Null when the table is empty, the database is closed or
	 * reading fails.
	 */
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

    /**
     * A pair that is already present counts as saved, and nothing is written. Empty values are
     * left out and stored as NULL, which the VERCODE=? and VERACT=? test in existWhatNew does not
     * match, so such a pair is inserted again on each call.
     */
    public boolean saveWhatNew(String verCode, String verAct) {
        boolean result = true;
        try {
            if (existWhatNew(verCode, verAct)) {
                return true;
            }
            ContentValues val = new ContentValues();
            if (!StringUtil.isEmpty(verCode)) {
                val.put(TABLE_WN_FLDS[0], verCode);
            }
            if (!StringUtil.isEmpty(verAct)) {
                val.put(TABLE_WN_FLDS[1], verAct);
            }
            db.insert("WHATNEW", null, val);

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Matches both values exactly; any error counts as absent.
     */
    public boolean existWhatNew(String verCode, String act) {
        boolean result = false;
        try {
            if (db != null && db.isOpen()) {
                String where = "VERCODE=? and VERACT=?";
                Cursor cursor = db.query("WHATNEW", TABLE_WN_FLDS, where, new String[]{verCode, act}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the exact pair; true when at least one row was removed.
     */
    public boolean deleteWhatNew(String verCode, String act) {
        try {
            if (db != null && db.isOpen()) {
                String where = "VERCODE=? and VERACT=?";
                int deleteCount = db.delete("WHATNEW", where, new String[]{verCode, act});
                return deleteCount > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Column names come from TABLE_CM_FLDS positions; READED is the only INTEGER column.
     */
    private boolean createCloundMsgTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("CLOUNDMSG(");
        sb.append(TABLE_CM_FLDS[0]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[1]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[2]);
        sb.append(" INTEGER, ");
        sb.append(TABLE_CM_FLDS[3]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[4]);//username
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[5]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[6]);
        sb.append(" TEXT, ");
        sb.append(TABLE_CM_FLDS[7]);
        sb.append(" TEXT);");

        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * String.format ignores its extra argument, so the selection is "ID=? and NOUSE1=?" and both
     * values are bound, not pasted. A null user name returns false at once.
     */
    public boolean existCloudMsg(String msgId, String lastUserName) {
        boolean result = false;
        if (lastUserName == null) {
            return false;
        }
        try {
            if (db != null && db.isOpen()) {
                String where = String.format("ID=? and %s=?", TABLE_CM_FLDS[4], lastUserName);
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, where, new String[]{msgId, lastUserName}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts a new row every time, stamping LASTTIME with the current milliseconds as text.
     * insertCloudMsg decides between this and an update.
     */
    public boolean saveCloudMsg(String msgId, String msgData, int readStata, String lastUserName) {
        boolean result = false;
        if (lastUserName == null) {
            return false;
        }
        try {
            ContentValues val = new ContentValues();
            if (!StringUtil.isEmpty(msgId)) {
                val.put(TABLE_CM_FLDS[0], msgId);
            }
            if (!StringUtil.isEmpty(msgData)) {
                val.put(TABLE_CM_FLDS[1], msgData);
            }
            if (!StringUtil.isEmpty(msgData)) {
                val.put(TABLE_CM_FLDS[4], lastUserName);
            }
            val.put(TABLE_CM_FLDS[2], readStata);
            val.put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
            db.insert("CLOUNDMSG", null, val);
            result = true;

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * ID of the user's first message row. There is no ORDER BY, so it is whichever row SQLite
     * returns first; null when there is none.
     */
    public String getFirstCloudId(String userName) {

        if (userName == null) {
            return null;
        }

        String ID = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{userName}, null, null, null);
                if (cursor.moveToFirst()) {
                    ID = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[0]));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ID;
    }

    /**
     * Parses the DATA JSON of the user's first row into an NBSAdInfo. Each of the keys ctx, pt,
     * ccu, ce, cn, id, sdtm, edtm and uptm must be present, and id must be numeric text; otherwise
     * the exception is printed and null is returned.
     */
    public NBSAdInfo getFirstCloudMsg(String userName) {
        NBSAdInfo msgData = null;
        if (userName == null) {
            return null;
        }
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{userName}, null, null, null);
                if (cursor.moveToFirst()) {
                    String msgStr = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                    JSONObject jsonObj = new JSONObject(msgStr);
                    msgData = new NBSAdInfo(jsonObj.getString("ctx"),
                            jsonObj.getString("pt"),
                            jsonObj.getString("ccu"),
                            jsonObj.getString("ce"),
                            jsonObj.getString("cn"),
                            Long.parseLong(jsonObj.getString("id")),
                            jsonObj.getString("sdtm"),
                            jsonObj.getString("edtm"),
                            jsonObj.getString("uptm")
                    );
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return msgData;
    }

    /**
     * Removes all of the user's messages and returns how many rows went; 0 on a closed database or
     * an error.
     */
    public int deleteAllCloudMsg(String userName) {

        int deleteCount = 0;
        try {
            if (db != null && db.isOpen()) {
                deleteCount = db.delete("CLOUNDMSG", TABLE_CM_FLDS[4] + "=?", new String[]{userName});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return deleteCount;
    }

    /**
     * Parses each of the user's rows like getFirstCloudMsg. A row that fails to parse ends the
     * loop, and the messages read so far are still returned. Null only for a null user name.
     */
    public NBSAdInfoSet getAllCloudMsg(String userName) {

        if (userName == null) {
            return null;
        }

        NBSAdInfoSet dataSet = new NBSAdInfoSet();
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{userName}, null, null, null);
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {

                    String msgStr = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                    JSONObject jsonObj = new JSONObject(msgStr);
                    NBSAdInfo msgData = new NBSAdInfo(jsonObj.getString("ctx"),
                            jsonObj.getString("pt"),
                            jsonObj.getString("ccu"),
                            jsonObj.getString("ce"),
                            jsonObj.getString("cn"),
                            Long.parseLong(jsonObj.getString("id")),
                            jsonObj.getString("sdtm"),
                            jsonObj.getString("edtm"),
                            jsonObj.getString("uptm")
                    );

                    dataSet.add(msgData);
                    i++;
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Compares msgId with the ID of the user's first row. When there is none or they differ, a new
     * row is inserted; when they are equal, the rows with that ID are updated in place. Example: a
     * first row of 42 with msgId 42 updates, while msgId 43 inserts.
     */
    public boolean insertCloudMsg(String msgId, String msgData, int readStata, String lastUserName) {

        boolean result = false;
        if (lastUserName == null) {
            return false;
        }

        String cloudID = getFirstCloudId(lastUserName);
        if (cloudID == null || !cloudID.equals(msgId)) {
            result = saveCloudMsg(msgId, msgData, readStata, lastUserName);
        } else {
            try {
                ContentValues val = new ContentValues();
                if (!StringUtil.isEmpty(msgId)) {
                    val.put(TABLE_CM_FLDS[0], msgId);
                }
                if (!StringUtil.isEmpty(msgData)) {
                    val.put(TABLE_CM_FLDS[1], msgData);
                }
                if (!StringUtil.isEmpty(lastUserName)) {
                    val.put(TABLE_CM_FLDS[4], lastUserName);
                }
                val.put(TABLE_CM_FLDS[2], readStata);
                val.put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
                String where = String.format("%s=?", TABLE_CM_FLDS[0]);
                db.update("CLOUNDMSG", val, where, new String[]{String.valueOf(cloudID)});
                result = true;

            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Sets the read flag and time of the user's message. True unless an exception occurs, even
     * when no row matched.
     */
    public boolean updateCloudMsg(String msgId, int readStata, String lastUserName) {
        boolean result = false;
        if (lastUserName == null) {
            return false;
        }
        try {
            ContentValues val = new ContentValues();
            if (!StringUtil.isEmpty(msgId)) {
                val.put(TABLE_CM_FLDS[0], msgId);
            }
            if (!StringUtil.isEmpty(lastUserName)) {
                val.put(TABLE_CM_FLDS[4], lastUserName);
            }
            val.put(TABLE_CM_FLDS[2], readStata);
            val.put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
            String where = String.format("%s=? and %s=?", TABLE_CM_FLDS[0], TABLE_CM_FLDS[4]);
            db.update("CLOUNDMSG", val, where, new String[]{String.valueOf(msgId), lastUserName});
            result = true;

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // 获取阅读状态，默认已读
    public boolean isCloudMsgReaded(String lastUserName) {

        // Also stays true when the query fails, so an error never reports unread messages.
        boolean result = true;
        if (lastUserName == null) {
            return true;
        }
        try {
            if (db != null && db.isOpen()) {
                // The flag comes from the first row of this user's messages (NOUSE1 holds the
                // user, as in the other cloud-message queries). Only the value 1 counts as read.
                Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, TABLE_CM_FLDS[4] + "=?", new String[]{lastUserName}, null, null, null);
                if (cursor.moveToFirst()) {
                    int readFlg = cursor.getInt(cursor.getColumnIndex(TABLE_CM_FLDS[2]));
                    if (readFlg == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the CREATE statement from TABLE_NBS_FLDS, with UIC as a BLOB and LMODE as an INTEGER.
     */
    private boolean createNBSTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("NBS4(");
        sb.append(TABLE_NBS_FLDS[0]);//DID TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[1]);//UNAME TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[2]);//UPWD TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[3]);//UIC BLOB,
        sb.append(" BLOB, ");
        sb.append(TABLE_NBS_FLDS[4]);//UTK TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[5]);//LMODE INTEGER,
        sb.append(" INTEGER, ");
        sb.append(TABLE_NBS_FLDS[6]);//NOUSE1 TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[7]);//NOUSE2 TEXT,
        sb.append(" TEXT, ");
        sb.append(TABLE_NBS_FLDS[8]);//NOUSE3 TEXT);
        sb.append(" TEXT);");
        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Records the name in USERS first, then replaces the single login row. The values are built
     * before the delete, so an exception while building them leaves the old row in place; a null
     * nbsInfo fails at that point and returns false.
     */
    public boolean saveNBSLoginInfo(NBSLoginInfo nbsInfo, String id) {
        boolean result = true;

        // 保存历史登录用户
        saveUserName(nbsInfo);

        try {
            ContentValues val = new ContentValues();
            if (nbsInfo.token != null) {
                val.put(TABLE_NBS_FLDS[4], new String(Base64.encode(nbsInfo.token.getBytes())));
            }
            val.put(TABLE_NBS_FLDS[5], nbsInfo.isDeviceLoginMode ? 1 : 0);
            if (nbsInfo.userName != null) {
                val.put(TABLE_NBS_FLDS[1], new String(Base64.encode(nbsInfo.userName.getBytes())));
            }
            if (nbsInfo.password != null) {
                val.put(TABLE_NBS_FLDS[2], new String(Base64.encode(nbsInfo.password.getBytes())));
            }
            if (nbsInfo.userID != null) {
                val.put(TABLE_NBS_FLDS[6], new String(Base64.encode(nbsInfo.userID.getBytes())));
                val.put(TABLE_NBS_FLDS[7], new String(nbsInfo.userID + "_" + id));
            }
            db.delete("NBS4", null, null);
            db.insert("NBS4", TABLE_NBS_FLDS[0], val);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean deleteNBSLoginInfo() {
        boolean result = false;

        try {
            db.delete("NBS4", null, null);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the single login row by position and decodes the Base64 fields back with the platform
     * charset; sdkUserId is read as stored. Null when there is no row.
     */
    public NBSLoginInfo loadNBSLoginInfo() {
        NBSLoginInfo nbsInfo = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cur = db.query("NBS4", TABLE_NBS_FLDS, null, null, null, null, null);
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    nbsInfo = new NBSLoginInfo();
                    nbsInfo.userName = cur.getString(1);
                    nbsInfo.password = cur.getString(2);
                    nbsInfo.token = cur.getString(4);
                    nbsInfo.isDeviceLoginMode = (cur.getInt(5) == 1);

                    nbsInfo.userID = cur.getString(6);
                    nbsInfo.sdkUserId = cur.getString(7);

                    if (nbsInfo.token != null) {
                        nbsInfo.token = new String(Base64.decode(nbsInfo.token));
                    }
                    if (nbsInfo.userName != null) {
                        nbsInfo.userName = new String(Base64.decode(nbsInfo.userName));
                    }
                    if (nbsInfo.password != null) {
                        nbsInfo.password = new String(Base64.decode(nbsInfo.password));
                    }
                    if (nbsInfo.userID != null) {
                        nbsInfo.userID = new String(Base64.decode(nbsInfo.userID));
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return nbsInfo;
    }

    /**
     * Creates USERS. NAME has no unique constraint, so saveUserName checks for an existing row
     * itself.
     */
    private boolean createNAMESTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("USERS(");
        sb.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sb.append("NAME TEXT, ");
        sb.append("PASWD TEXT, ");
        sb.append("REM_PASWD TEXT);");
        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Update-or-insert keyed by NAME: the count query runs first, then one update or one insert.
     * Only NAME is written, plus the user-info modified time in REM_PASWD when present; PASWD gets
     * no value here.
     */
    public void saveUserName(NBSLoginInfo nbsInfo) {
        if (nbsInfo == null || StringUtil.isEmpty(nbsInfo.userName)) {
            return;
        }

        String userName = nbsInfo.userName;
        int count = 0;
        if (db == null || db.isOpen() == false) {
            return;
        }

        String table = "USERS";
        String whereClause = "NAME=?";

        String[] columns = new String[]{"PASWD", "REM_PASWD"};

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ContentValues val = new ContentValues();
            val.put("NAME", userName);
            if (!StringUtil.isEmpty(nbsInfo.getUserInfoMotdifiedTime())) {
                val.put("REM_PASWD", nbsInfo.getUserInfoMotdifiedTime());
            }
            if (count > 0) {
                db.update(table, val, "NAME=?", new String[]{userName});
            } else {
                db.insert(table, "_ID", val);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies REM_PASWD, index 1 of the projection, into the modified time of nbsInfo; true when
     * the name has a row.
     */
    public boolean loadUserInfo(NBSLoginInfo nbsInfo) {
        boolean result = false;
        if (nbsInfo == null || StringUtil.isEmpty(nbsInfo.userName)) {
            return result;
        }

        String userName = nbsInfo.userName;

        if (db == null || db.isOpen() == false) {
            return false;
        }

        String table = "USERS";
        String whereClause = "NAME=?";

        String[] columns = new String[]{"PASWD", "REM_PASWD"};

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                nbsInfo.setUserInfoMotdifiedTime(cursor.getString(1));
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Names in descending _ID order, so the most recently added account comes first. Null when the
     * table is empty, closed or unreadable. A name refreshed by saveUserName keeps its old place,
     * because an update does not change _ID.
     */
    public String[] loadUserNames() {
        int count = 0;
        String[] userList = null;
        try {
            if (db == null || db.isOpen() == false) {
                return null;
            }

            String table = "USERS";
            String[] cols = new String[]{"_ID", "NAME", "PASWD"};
            String order = "_ID desc";
            Cursor cursor = db.query(table, cols, null, null, null, null, order);
            count = cursor.getCount();
            if (count <= 0) {
                return null;
            }
            userList = new String[count];

            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                userList[i] = cursor.getString(1);
                i++;
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            userList = null;
        }

        return userList;
    }

    /**
     * Builds the CREATE statement from entries 0 to 7 of TABLE_USER_PROFILE_FLDS; ULVR and ULVE
     * follow through ALTER TABLE.
     */
    private boolean createUserProfileTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("USER_PROFILE(");
        sb.append(TABLE_USER_PROFILE_FLDS[0]); // "USER_NAME"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[1]); // "AVATAR"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[2]); // "JSON_DATA"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[3]); // "NOUSE1"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[4]); // "NOUSE2"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[5]); // "NOUSE3"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[6]); // "NOUSE4"
        sb.append(" TEXT, ");
        sb.append(TABLE_USER_PROFILE_FLDS[7]); // "NOUSE5"
        sb.append(" TEXT);");

        String sql = sb.toString();

        boolean result = true;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }

        // The columns are added once the table exists; when they are already there the ALTER
        // throws, and that exception is ignored.
        try {
            db.execSQL("ALTER TABLE USER_PROFILE ADD COLUMN ULVR LONG");
            db.execSQL("ALTER TABLE USER_PROFILE ADD COLUMN ULVE TEXT");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Update-or-insert keyed by USER_NAME. Null avatar, JSON or time fields are left out, so an
     * update keeps their stored values, while vipday is always written.
     */
    public void saveUserProfile(NBSUserInfo userInfo) {
        if (userInfo == null || StringUtil.isEmpty(userInfo.name)) {
            return;
        }

        String userName = userInfo.name;
        int count = 0;
        if (db == null || db.isOpen() == false) {
            return;
        }

        String table = "USER_PROFILE";
        String whereClause = "USER_NAME=?";

        String[] columns = TABLE_USER_PROFILE_FLDS;

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ContentValues values = new ContentValues();
            values.put("USER_NAME", userName);
            if (userInfo.avatar != null) {
                values.put("AVATAR", userInfo.avatar);
            }
            if (userInfo.jsonData != null) {
                values.put("JSON_DATA", userInfo.jsonData);
            }
            if (userInfo.userInfoModifiedTime != null) {
                values.put("NOUSE1", userInfo.userInfoModifiedTime);
            }
            if (userInfo.memberUnuselessTime != null) {
                values.put("ULVE", userInfo.memberUnuselessTime);
            }
            values.put("ULVR", userInfo.vipday);
            if (count > 0) {
                db.update(table, values, "USER_NAME=?", new String[]{userName});
            } else {
                db.insert(table, null, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Columns are found by name with getColumnIndex, so this read does not depend on the order of
     * TABLE_USER_PROFILE_FLDS. The name itself is copied back as stored.
     */
    public boolean loadUserProfile(NBSUserInfo userInfo) {
        boolean result = false;
        if (userInfo == null || StringUtil.isEmpty(userInfo.name)) {
            return result;
        }

        String userName = userInfo.name;

        if (db == null || db.isOpen() == false) {
            return false;
        }

        String table = "USER_PROFILE";
        String whereClause = "USER_NAME=?";

        String[] columns = TABLE_USER_PROFILE_FLDS;

        Cursor cursor = null;
        try {
            cursor = db.query(table, columns, whereClause, new String[]{userName}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                userInfo.name = cursor.getString(cursor.getColumnIndex("USER_NAME"));
                userInfo.avatar = cursor.getString(cursor.getColumnIndex("AVATAR"));
                userInfo.jsonData = cursor.getString(cursor.getColumnIndex("JSON_DATA"));
                userInfo.userInfoModifiedTime = cursor.getString(cursor.getColumnIndex("NOUSE1"));
                userInfo.memberUnuselessTime = cursor.getString(cursor.getColumnIndex("ULVE"));
                userInfo.vipday = cursor.getInt(cursor.getColumnIndex("ULVR"));
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false when the CREATE or its URLID index fails; the index serves findAnnotationByUrl
     * and clearAnnotationByUrl.
     */
    private boolean createAnnotationTable() {

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("ANNOTATION(");
        sb.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sb.append("BOOKID LONG, ");
        sb.append("URLID LONG, ");
        sb.append("BEGINPOS LONG, ");
        sb.append("ENDPOS LONG, ");
        sb.append("BKC INTEGER, ");
        sb.append("TC INTEGER, ");
        sb.append("CONTENT TEXT, ");
        sb.append("CREATEDATE TEXT);");

        String sql = sb.toString();
        boolean result = true;
        try {
            db.execSQL(sql);

            // 创建地址索引
            db.execSQL("CREATE INDEX IF NOT EXISTS IX_ANNO_URLID ON ANNOTATION(URLID);");
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Ids of zero or below are ignored. The delete matches the BOOKID column against the given value.
     */
    public boolean clearAnnotationByBook(long bookLocalID) {
        boolean result = false;

        if (bookLocalID <= 0) {
            return result;
        }

        if (db.isOpen() == true) {
            // Annotations belong to a book through BOOKID (_ID is the annotation's own id).
            db.delete("ANNOTATION", "BOOKID=" + bookLocalID, null);
            // True whenever the database is open, even if the book had no annotations.
            result = true;
        }
        return result;
    }

    /**
     * Removes the annotations of one location. saveAnnotations calls it before inserting the new
     * set, so each save replaces the old one.
     */
    public boolean clearAnnotationByUrl(long urlid) {
        boolean result = false;

        if (urlid <= 0) {
            return result;
        }

        if (db.isOpen() == true) {
            db.delete("ANNOTATION", "URLID=" + urlid, null);
            result = true;
        }
        return result;
    }

	private Annotations findAnnotationByBook(long bookId) {
		if (bookId <= 0 || !db.isOpen())
			return null;
		// Annotations of a book are the rows whose BOOKID matches; _ID is the annotation's own id.
		String where = "BOOKID=" + bookId;
		return findAnnotationImpl(where);
	}

	/**
	 * Annotations of one URLS row; null for non-positive ids or a closed database.
	 */
	private Annotations findAnnotationByUrl(long urlId) {
		if (urlId <= 0 || !db.isOpen())
			return null;
		String where = "URLID=" + urlId;
		return findAnnotationImpl(where);
	}

	/**
	 * Reads positions 2 and 3 into the range, 4 as the color and 6 as the text. An empty table
	 * gives an empty Annotations, while a closed database or a null where gives null.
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
	 * Inserts every annotation with the given book and location ids, reusing one ContentValues
	 * that is cleared for each row. A null desc is stored as an empty string, and a null set also
	 * returns true.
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
				v.put("CONTENT", anno.desc == null ? "" : anno.desc);
				db.insert("ANNOTATION", "_ID", v);
			}
		}
		return true;
	}

	/**
	 * Creates BOOKMARK2 with its BOOKID index; the chapter columns and NETBOOKID come later from
	 * updateDatabase.
	 */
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

	/**
	 * Removes the bookmarks stored under a network book id; saveOnlineBookMarks does this before
	 * inserting the new list.
	 */
	public boolean clearBookmarksByNetBook(long netbookId) {
		if (netbookId <= 0 || !db.isOpen())
			return false;
		db.delete("BOOKMARK2", "NETBOOKID=" + netbookId, null);
		return true;
	}

	/**
	 * Removes the bookmarks of one location; saveFileBookmarks calls it before inserting.
	 */
	public boolean clearBookmarksByUrl(long urlId) {
		if (urlId <= 0 || !db.isOpen())
			return false;
		db.delete("BOOKMARK2", "URLID=" + urlId, null);
		return true;
	}

	/**
	 * Writes the same id into both BOOKID and NETBOOKID. Online callers pass the network id and
	 * file callers the local book id, and each reader looks in its own column:
	 * findBookmarksByNetBookID uses NETBOOKID, findBookmarksByUrl uses BOOKID. Each bookmark's
	 * content must be non-null, because it is turned into text.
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
	 * True when COUNT(*) for the book is above 0; errors and non-positive ids give false.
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

	/**
	 * The order clause is appended to the selection, so the newest TIME comes first.
	 */
	private List<BookmarkWithContent> findBookmarksByNetBookID(long netbookId) {
		if (netbookId <= 0 || !db.isOpen())
			return null;
		String where = "NETBOOKID=" + netbookId + " order by TIME desc";
		return findBookmarksImpl(where);
	}

	/**
	 * Takes a local book id and returns the bookmarks of every location of that book, newest
	 * first.
	 */
	private List<BookmarkWithContent> findBookmarksByUrl(long bookId) {
		if (bookId <= 0 || !db.isOpen())
			return null;
		String where = "BOOKID=" + bookId + " order by TIME desc";
		return findBookmarksImpl(where);
	}

	/**
	 * Reads positions 1 to 6 into each bookmark. An empty result is an empty list; a closed
	 * database or a null where gives null.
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
	 * Checks sqlite_master first and creates HISTORY only when it is missing.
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
	 * URLID of the first HISTORY row for the book, or -1 when none exists or the query fails.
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
	/**
	 * With a null selection, findBookImpl returns the first BOOKS row SQLite yields, and that
	 * book's LASTURLID is resolved to its url. Null when either is missing.
	 */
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
	/**
	 * If the path itself has a URLS row, it is returned unchanged. Otherwise it is taken as a book
	 * path and the url that HISTORY records for that book is returned instead, with the input as
	 * the fallback.
	 */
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
	/**
	 * Last-read position of an exact location; null when the path has no URLS row.
	 */
	@Override
	public BookmarkWithContent loadFileLastBookmark(String filePath) {
		if (db.isOpen() && filePath != null) {
			BookUrl bookUrl = findBookUrlByFullPath( filePath);
			if (bookUrl != null)
				return bookUrl.lastReadBmc;
		}
		return null;
	}
	/**
	 * Chapter bookmarks come from the CHAPTERS blob of this location; ordinary ones come from
	 * BOOKMARK2 by book id, so they cover every location of the book. An empty list is returned
	 * instead of null.
	 */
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
	/**
	 * Stamps the location id onto each bookmark first. A chapter list overwrites the CHAPTERS
	 * blob, while ordinary bookmarks are cleared by URLID and inserted again under the book id.
	 * False when the path has no valid URLS row or bms is null.
	 */
	@Override
	public boolean saveFileBookmarks(String filePath, boolean isChapterBm, List<BookmarkWithContent> bms) {
		boolean result = false;
		BookUrl bookUrl = findBookUrlByFullPath( filePath);
		if (bookUrl != null && bookUrl.isValid() && bms != null) {
			final Iterator<BookmarkWithContent> iter = bms.iterator();
			while (iter.hasNext())
				iter.next().urlId = bookUrl.id;
			if (isChapterBm) {
				result = updateChapters( bookUrl.id, BookmarkWithContent.write(bms));
			} else {
				clearBookmarksByUrl(bookUrl.id);
				result = insertBookmarks(bookUrl.bookId, bms);
			}
		}
		return result;
	}
	/**
	 * Never returns null; an unknown or non-positive id gives an empty list.
	 */
	@Override
	public List<BookmarkWithContent> loadOnlineBookMarks(long netBookID) {
		List<BookmarkWithContent> list = findBookmarksByNetBookID(netBookID);
		if (list == null)
			list = new ArrayList<BookmarkWithContent>();
		return list;
	}
	/**
	 * Replaces the whole list stored under the network id.
	 */
	@Override
	public boolean saveOnlineBookMarks(long netBookID, List<BookmarkWithContent> bms) {
		clearBookmarksByNetBook(netBookID);
		return insertBookmarks(netBookID, bms);
	}
	/**
	 * Appends one bookmark without clearing the others.
	 */
	public boolean saveOnlineBookMark(long netBookID, BookmarkWithContent bookmark) {
		List<BookmarkWithContent> bms = new ArrayList<BookmarkWithContent>();
		bms.add( bookmark);
		return insertBookmarks(netBookID, bms);
	}
	/**
	 * Returns an empty Annotations when the path has no URLS row.
	 */
	@Override
	public Annotations loadAnnotations(String filePath) {
		Annotations annotations = null;
		BookUrl bookUrl =  findBookUrlByFullPath(filePath);
		if (bookUrl != null)
			annotations = findAnnotationByUrl(bookUrl.id);
		return annotations == null ? new Annotations() : annotations;
	}
	/**
	 * Replaces the location's annotations: the old ones are deleted, then the set is inserted with
	 * the location's book id.
	 */
	@Override
	public boolean saveAnnotations(String filePath, Annotations annos) {
		boolean result = false;
		BookUrl bookUrl = findBookUrlByFullPath( filePath);
		if (bookUrl != null && bookUrl.isValid() && annos != null) {
			clearAnnotationByUrl(bookUrl.id);
			result =  insertAnnotation(bookUrl.bookId, bookUrl.id, annos);
		}
		return result;
	}
	/**
	 * Rows come in table order. A row whose URLID is not positive, or whose URLS row is gone, is
	 * skipped, and an error ends the walk and returns what was read.
	 */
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
	/**
	 * Example: locations with ids 3 and 8 give "URLID IN (3,8)". Only HISTORY rows are removed;
	 * the BOOKS and URLS rows remain. True when at least one row was deleted.
	 */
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

	/**
	 * Wraps one url in a list. A null url fails inside deleteReadHistory, which catches the error
	 * and returns false.
	 */
	public boolean deleteOneReadHistory(BookUrl urls) {
		List<BookUrl> result = new ArrayList<BookUrl>();
		result.add(urls);
		return deleteReadHistory(result);
	}

	/**
	 * Only records for which isValid() is false and whose url parses to a file path are written;
	 * the others are skipped entirely, so their HISTORY rows stay as they are. Each written record
	 * gets a URLS row, a BOOKS row pointing at it, and one fresh HISTORY row. Returns true when
	 * the database was open and the walk finished.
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
						// The shelf's and the reader's history may both save a url, so its old row
						// is deleted first; otherwise the book would stand twice.
						db.delete("HISTORY", "URLID=?", new String[] { Long.toString(url.id) });
						v.clear();
						v.put("URLID", Long.valueOf(url.id));
						v.put("BOOKID", Long.valueOf(url.bookId));
						db.insert("HISTORY", "_ID", v);
					}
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
	 * Same steps as one record of saveReadHistory, but no HISTORY row is written, so the position
	 * is kept without the book entering the history list. url must not be null.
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
	/**
	 * Creates SOFTWARE; returns false when the statement fails.
	 */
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
	 * Replaces the single row. True when the insert returns a row id of 0 or more, false for null
	 * data or any error.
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
	 * Unpacks the stored blob with its version through DownloadInfoPackage.unzip. Null when there
	 * is no row, no data, or any error.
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
	 * Version of the stored package, or -1 when there is none or the read fails.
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
			// Own index name: IX_FULLPATH is the URLS index, so under that name this one was never
			// created. Not UNIQUE, as many tasks share a status.
			db.execSQL("CREATE INDEX IF NOT EXISTS IX_TASK_STATUS ON "
							+ "DOWNLOAD_TASKS32"
							+ "(RES_STATUS);");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Deletes a task by its _ID only when it has already been stored, that is, when isAddNew() is
	 * false.
	 */
	public boolean removeTask(DownloadTask task){
		boolean ret = false;
		if (task!=null && !task.isAddNew()){
			db.delete("DOWNLOAD_TASKS32" ,"_ID=" + Long.toString(task.id),null);
			ret = true;
		}
		return ret;
	}
	/**
	 * Deletes every task with this status; true unless the delete throws.
	 */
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
	/**
	 * Appends all stored tasks to the caller's list through find.
	 */
	public boolean loadAllTask(List<DownloadTask> result){
		return find(null, result);
	}
	/**
	 * Saves each task in list order through saveOrUpdate.
	 */
	public void saveAllTask(List<DownloadTask> result){
		if (result!=null){
			Iterator<DownloadTask> iter = result.iterator();
			while(iter.hasNext()){
				saveOrUpdate(iter.next());
			}
		}
	}

    // Stores and restores the reader's settings, user themes and download tasks
    // in SQLite and SharedPreferences.
    protected boolean find(String where, List<DownloadTask> result) {
        // A closed or missing database still returns true with nothing added.
        if (this.db == null || !this.db.isOpen())
            return true;

        Cursor c = this.db.query("DOWNLOAD_TASKS32", TABLE_TASKS_FLDS, where, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // The constructor takes the url, the save path and the description, read from
            // positions 1, 3 and 2.
            DownloadTask task = new DownloadTask(c.getString(1), c.getString(3), c.getString(2));
            task.resLength = c.getInt(4);
            task.downloadLength = c.getInt(5);
            task.status = c.getInt(6);
            task.errCode = c.getInt(7);
            task.etag = c.getString(8);
            task.id = c.getInt(0);

            // RES_TAG holds JSON whose cls_name names the tag's class, and only NBSBookVolume and
            // BookInfo are rebuilt. A missing or unreadable tag or connection-params value leaves
            // those fields unset, but the task is still added.
            try {
                String tag = c.getString(10);
                JSONObject json = new JSONObject(tag);
                tag = json.getString("cls_name");
                if (tag.equalsIgnoreCase("NBSBookVolume")) {
                    NBSBookVolume bv = NBSBookVolume.fromJSON(json);
                    task.tag = bv;
                } else if (tag.equalsIgnoreCase("BookInfo")) {
                    BookInfo bi = BookInfo.fromJSON(json);
                    task.tag = bi;
                }
                tag = c.getString(11);
                json = new JSONObject(tag);
                task.connParamsFromJSON(json);
            } catch (Exception | Error e) {
            }

            result.add(task);
            c.moveToNext();
        }
        c.close();
        return true;
    }

    /**
     * Stores the task's fields. A tag other than NBSBookVolume or BookInfo, or a failure in
     * toJSON, leaves RES_TAG out. A new task receives the inserted row id, with -1 from a failed
     * insert stored as 0; other tasks are updated by id. False for a null task or a closed
     * database.
     */
    protected boolean saveOrUpdate(DownloadTask task) {
        if (task != null && this.db != null && this.db.isOpen()) {
            try {
                ContentValues v = new ContentValues();
                v.put("RES_URL", task.url);
                v.put("RES_DESC", task.desc);
                v.put("RES_SAVE_PATH", task.savePath);
                v.put("RES_LEN", task.resLength);
                v.put("RES_DOWNLOAD_LEN", task.downloadLength);
                v.put("RES_STATUS", task.status);
                v.put("RES_ERR_CODE", task.errCode);
                v.put("RES_ETAG", task.etag);
                try {
                    if (task.tag instanceof NBSBookVolume) {
                        NBSBookVolume bv = (NBSBookVolume) task.tag;
                        v.put("RES_TAG", bv.toJSON());
                    } else if (task.tag instanceof BookInfo) {
                        BookInfo bi = (BookInfo) task.tag;
                        v.put("RES_TAG", bi.toJSON());
                    }
                    if (task.connParams != null)
                        v.put("RES_CONN_PARAMS", task.connParamsToJSON());
                } catch (Exception | Error e) {
                }

                if (task.isAddNew()) {
                    task.id = this.db.insert("DOWNLOAD_TASKS32", "_ID", v);
                    if (task.id < 0)
                        task.id = 0;
                } else {
                    this.db.update("DOWNLOAD_TASKS32", v, "_ID=" + Long.toString(task.id), null);
                }
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * THEME is created only when sqlite_master has no such table.
     */
    private boolean createThemeTable() {
        if (this.tableIsExist("THEME"))
            return true;

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append("THEME(");
            builder.append("_ID INTEGER PRIMARY KEY autoincrement, ");
            builder.append("NAME  TEXT, ");
            builder.append("BKGTYPE INTEGER, ");
            builder.append("BKGCOLOR INTEGER, ");
            builder.append("BKGIMG  TEXT, ");
            builder.append("BKGFILLMODE INTEGER, ");
            builder.append("FONTCOLOR INTEGER, ");
            builder.append("FONTSIZE INTEGER, ");
            builder.append("FONTNAME  TEXT, ");
            builder.append("COLGAP INTEGER, ");
            builder.append("ROWGAP INTEGER, ");
            builder.append("ISBOLD INTEGER, ");
            builder.append("FONTSHADOW INTEGER, ");
            builder.append("QUALITY INTEGER, ");
            builder.append("INFOFONTSIZE INTEGER, ");
            builder.append("PADDINGLEFT INTEGER, ");
            builder.append("PADDINGTOP INTEGER, ");
            builder.append("PADDINGRIGHT INTEGER, ");
            builder.append("PADDINGBOTTOM INTEGER, ");
            builder.append("SELTXTCOLOR INTEGER, ");
            builder.append("SELBKGCOLOR INTEGER, ");
            builder.append("TXTLINKCOLOR INTEGER, ");
            builder.append("IMGLINKCOLOR INTEGER, ");
            builder.append("CLKLINKCOLOR INTEGER, ");
            builder.append("LINKUNDERLINE INTEGER, ");
            builder.append("ANNOTXTCOLOR INTEGER, ");
            builder.append("ANNOBKGCOLOR INTEGER);");
            String sql = builder.toString();
            this.db.execSQL(sql);
        } catch (Exception | Error e) {
            return false;
        }
        return true;
    }

    /**
     * Maps each THEME row into a Theme by position in TABLE_THEME_FLDS. Returns an empty list on a
     * closed database or an error, never null.
     */
    @Override
    public List<Theme> loadAllUserThemes() {
        List<Theme> themes = new LinkedList<Theme>();
        try {
            if (this.db != null && this.db.isOpen()) {
                Cursor c = this.db.query("THEME", TABLE_THEME_FLDS, null, null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Theme t = new Theme();
                    t.id = c.getLong(0);
                    t.bkg.useImage = (c.getInt(2) == 1);
                    t.bkg.bkColor = c.getInt(3);
                    t.bkg.imgName = c.getString(4);
                    t.bkg.bkcFillMode = c.getInt(5);

                    t.font.color = c.getInt(6);
                    t.font.size = c.getInt(7);
                    t.font.name = c.getString(8);
                    t.font.colGap = c.getInt(9);
                    t.font.rowGap = c.getInt(10);
                    t.font.isBold = (c.getInt(11) == 1);
                    t.font.withShadow = (c.getInt(12) == 1);
                    t.font.renderQuality = c.getInt(13);

                    t.padding.left = c.getInt(15);
                    t.padding.top = c.getInt(16);
                    t.padding.right = c.getInt(17);
                    t.padding.bottom = c.getInt(18);

                    t.selTheme.txtColor = c.getInt(19);
                    t.selTheme.bkgColor = c.getInt(20);
                    t.linkTheme.txtLinkColor = c.getInt(21);
                    t.linkTheme.imgLinkColor = c.getInt(22);
                    t.linkTheme.clickedLinkColor=c.getInt(23);
                    t.linkTheme.showUnderline = c.getInt(24) == 1;
                    t.selTheme.annoBkgColor = c.getInt(26);

                    themes.add(t);
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return themes;
    }

    /**
     * The quoted id still matches the INTEGER _ID, because SQLite converts the text for the
     * comparison. A theme without a row is inserted and gets the new row id; an existing one is
     * updated in place. Values are built with a density of 1.0.
     */
    @Override
    public void saveUserTheme(Theme t) {
        if (t == null || this.db == null || !this.db.isOpen())
            return;
        try {
            String where = "_ID='" + t.id + "'";
            Cursor c = this.db.query("THEME", TABLE_THEME_FLDS, where, null, null, null, null);
            c.moveToFirst();
            boolean isAddNew = c.isAfterLast();
            c.close();

            ContentValues v = saveThemeToContentValues(t, 1.0f);
            if (v != null) {
                if (isAddNew) {
                    t.id = this.db.insert("THEME", "_ID", v);
                } else {
                    this.db.update("THEME", v, where, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean clearUserTheme(long themeId) {
        if (themeId > 0 && this.db.isOpen()) {
            this.db.delete("THEME", "_ID=" + themeId, null);
            return true;
        }
        return false;
    }

    @Override
    public void resetUserTheme() {
        if (this.db == null || !this.db.isOpen())
            return;
        try {
            this.db.delete("THEME", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes and gaps are scaled by density and rounded by adding 0.5 before truncating: size 17 at
     * density 1.5 gives 25.5 + 0.5 = 26, and at density 1.0 the value stays 17. INFOFONTSIZE is
     * always 15 times density. Null for a null theme or any error.
     */
    private ContentValues saveThemeToContentValues(Theme t, float density) {
        if (t == null || null == t)
            return null;

        ContentValues v = null;
        try {
            v = new ContentValues();
            v.put("BKGTYPE", t.bkg.useImage ? 1 : 0);
            v.put("BKGCOLOR", t.bkg.bkColor);
            v.put("BKGIMG", t.bkg.imgName);
            v.put("BKGFILLMODE", t.bkg.bkcFillMode);

            v.put("FONTCOLOR", t.font.color);
            v.put("FONTSIZE", (int) ((t.font.size * density) + 0.5f));
            v.put("FONTNAME", t.font.name);
            v.put("COLGAP", (int) ((t.font.colGap * density) + 0.5f));
            v.put("ROWGAP", (int) ((t.font.rowGap * density) + 0.5f));
            v.put("ISBOLD", t.font.isBold ? 1 : 0);
            v.put("FONTSHADOW", t.font.withShadow ? 1 : 0);
            v.put("QUALITY", t.font.renderQuality);
            v.put("INFOFONTSIZE", (int) ((15 * density) + 0.5f));

            v.put("PADDINGLEFT", t.padding.left);
            v.put("PADDINGTOP", t.padding.top);
            v.put("PADDINGRIGHT", t.padding.right);
            v.put("PADDINGBOTTOM", t.padding.bottom);

            v.put("SELTXTCOLOR", t.selTheme.txtColor);
            v.put("SELBKGCOLOR", t.selTheme.bkgColor);
            v.put("TXTLINKCOLOR", t.linkTheme.txtLinkColor);
            v.put("IMGLINKCOLOR", t.linkTheme.imgLinkColor);
            v.put("CLKLINKCOLOR", t.linkTheme.clickedLinkColor);
            v.put("LINKUNDERLINE", t.linkTheme.showUnderline ? 1 : 0);
            v.put("ANNOBKGCOLOR", t.selTheme.annoBkgColor);
        } catch (Exception | Error e) {
            return null;
        }
        return v;
    }

    @Override
    public boolean reloadSetting(ViewerSetting setting) {
        if (this.sp != null) {
            this.sp = null;
            // Without MODE_MULTI_PROCESS the process keeps its cached copy, so a restored
            // preferences file would never be read again.
            this.sp = this.context.getSharedPreferences("kingSDK", Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
        }
        return this.loadSetting(setting);
    }

    /**
     * Order matters. loadGlobSetting runs first because it resets the gestures that
     * loadTextSetting then overrides, and it sets the global screen light that the day and night
     * loaders use as their default.
     */
    @Override
    public boolean loadSetting(ViewerSetting setting) {
        if (this.sp == null)
            return false;

        this.loadGlobSetting(setting);
        this.loadTextSetting(setting);
        this.loadDayTimeModeSetting(setting);
        this.loadNeightModeSetting(setting);
        this.loadPicSetting(setting);
        this.loadHtmlSetting(setting);
        this.loadNetSetting(setting);

        return true;
    }

    /**
     * Every section writes through the one editor in spe and all are committed together, so an
     * exception in any section stops before commit and nothing is written. The commit result is
     * ignored and true is returned.
     */
    @Override
    public boolean saveSetting(ViewerSetting setting) {
        if (this.sp == null)
            return false;

        // The editor is kept in a field so the private save helpers and putInt or putBoolean can
        // write to it without a parameter.
        this.spe = this.sp.edit();

        this.saveGlobSetting(setting);
        this.saveTextSetting(setting);
        this.saveDayTimeModeTextSetting(setting);
        this.saveNeightModeTextSetting(setting);
        this.savePicSetting(setting);
        this.saveHtmlSetting(setting);
        this.saveNetSetting(setting);

        // commit writes to storage before returning; spe is cleared afterwards so the editor does
        // not outlive this save.
        this.spe.commit();
        this.spe = null;
        return true;
    }

    /**
     * True once the kingSDK preferences XML exists, that is, after settings have been committed at
     * least once.
     */
    public boolean settingExist() {
        String sharePrefPath = getPrefPath(this.context);
        return FileSystem.fileIsExist(sharePrefPath);
    }

    /**
     * Writes only the update-time values, and only when the preferences file already exists, so it
     * never creates the settings file by itself. Returns the commit result.
     */
    public boolean saveOnlyNetSetting(ViewerSetting setting) {
        if (instance() == null || !instance().settingExist() || this.sp == null)
            return false;

        this.spe = this.sp.edit();
        this.saveNetSetting(setting);

        boolean ret = this.spe.commit();
        this.spe = null;
        return ret;
    }

    /**
     * Keys written with this.putInt or this.putBoolean are stored as strings and must be read with
     * getInt or getBoolean. Keys written with spe.putInt or spe.putBoolean are stored natively and
     * read with sp.getInt or sp.getBoolean. Mixing the two for one key makes the read throw a
     * ClassCastException. Each toolbar array needs at least five entries.
     */
    private void saveGlobSetting(ViewerSetting s) {
        GlobSetting g = s.globSetting;
        this.putInt("sys_set_common_screen_mode", g.screenMode);
        this.putInt("sys_set_common_keep_screen_on", g.screenCanSuspend);
        this.putInt("sys_set_common_screen_light1", g.screenLight);
        this.putInt("sys_set_common_auto_save_secs", g.autoSaveSeconds);
        this.spe.putBoolean("sys_set_common_show_last_read", g.startupShowBookShelf);
        this.spe.putBoolean("sys_set_show_sys_caption", g.showSysCaptionBar);
        this.spe.putBoolean("sys_set_show_quit_dlg1", g.showQuitConfirmDlg);
        this.spe.putString("sys_txt_def_tool", g.txtDefaultToolName);
        this.spe.putString("sys_pic_def_tool", g.picDefaultToolName);
        this.putInt("sys_set_screen_reading_mode", g.readingFontMode);

        WorkArea w = s.workArea;
        this.spe.putInt("sys_set_workarea_margin_top_v2", w.pageVGap0);
        this.spe.putInt("sys_set_workarea_margin_bottom_v2", w.pageVGap1);
        this.spe.putInt("sys_set_workarea_margin_left_v2", w.pageHGap0);
        this.spe.putInt("sys_set_workarea_margin_right_v2", w.pageHGap1);

        MultimediaSetting m = s.mediaSetting;

        this.spe.putBoolean("sys_set_enable_sound_fx", m.enableSoundFX);
        this.putInt("sys_set_txt_page_fx_type", m.aniFXTxtNextPage.fxType);
        this.putInt("sys_set_pic_page_fx_type", m.aniFXPicNextPage.fxType);
        this.putInt("sys_set_file_change_fx_type", m.aniFXFileChanged.fxType);
        this.putInt("sys_set_navigate_fx_type", m.aniFXNavigateFront.fxType);
        // One duration is stored for all effects, taken from the text page-turn effect.
        this.putInt("sys_set_fx_duration", m.aniFXTxtNextPage.fxDuration);

        InfoArea i = s.infoArea;
        this.spe.putInt("sys_set_infoarea_font_size", i.infoFontSize);
        this.spe.putBoolean("sys_set_infoarea_show_bettery_icon", i.showBatteryIcon);

        Toolbar tb = s.toolbar;
        this.putInt("sys_set_txt_tb_1", tb.txtCmds[0]);
        this.putInt("sys_set_txt_tb_2", tb.txtCmds[1]);
        this.putInt("sys_set_txt_tb_3", tb.txtCmds[2]);
        this.putInt("sys_set_txt_tb_4", tb.txtCmds[3]);
        this.putInt("sys_set_txt_tb_5", tb.txtCmds[4]);

        this.putInt("sys_set_pic_tb_1", tb.picCmds[0]);
        this.putInt("sys_set_pic_tb_2", tb.picCmds[1]);
        this.putInt("sys_set_pic_tb_3", tb.picCmds[2]);
        this.putInt("sys_set_pic_tb_4", tb.picCmds[3]);
        this.putInt("sys_set_pic_tb_5", tb.picCmds[4]);

        this.putInt("sys_set_html_tb_1", tb.htmlCmds[0]);
        this.putInt("sys_set_html_tb_2", tb.htmlCmds[1]);
        this.putInt("sys_set_html_tb_3", tb.htmlCmds[2]);
        this.putInt("sys_set_html_tb_4", tb.htmlCmds[3]);
        this.putInt("sys_set_html_tb_5", tb.htmlCmds[4]);

        PluginSetting ps = s.pluginSetting;
        this.spe.putBoolean("sys_set_plugin_pdf", ps.pdfIsEnable);
        this.spe.putBoolean("sys_set_plugin_comic", ps.comicIsEnable);
        this.spe.putBoolean("sys_set_plugin_mx", ps.mxIsEnable);
        this.spe.putBoolean("sys_set_plugin_voice", ps.voiceIsEnable);
    }

    /**
     * Also stores two static values: the default charset name of TextEncoding and the selected
     * theme id of ThemePage.
     */
    private void saveTextSetting(ViewerSetting s) {
        ScrollMode sm = s.txtSetting.settingScrollMode;
        this.putInt("txt_set_scroll_mode", sm.scrollMode);
        this.spe.putInt("txt_set_scroll_timing", sm.waitTime);
        this.spe.putInt("txt_set_scroll_speed", sm.scrollPixels);

        TextNormalSetting t = s.txtSetting;
        this.spe.putBoolean("txt_set_common_show_summary", t.showInfoInFullScreen);
        this.spe.putBoolean("txt_set_common_search_from_begin", t.isSearchFromBegin);
        this.spe.putBoolean("txt_set_common_auto_next_file", t.autoNextFile);
        this.spe.putBoolean("txt_set_common_keep_last_line", t.saveLastLine);
        this.spe.putString("txt_set_common_def_charset_name", TextEncoding.DefaultAnsiCharsetName);
        this.putInt("sys_set_common_reading_cache", (int) s.globSetting.vmMinHeapSize);

        TextTypeset tt = s.txtTypeset;
        this.spe.putBoolean("txt_set_typeset_indent", tt.isFirstLineIndent);
        this.putInt("txt_set_typeset_zip_blank", tt.zipBlankCount);
        this.spe.putBoolean("txt_set_typeset_work_break", tt.isWordBreak);
        this.spe.putBoolean("txt_set_typeset_combine_break_line", tt.isSmartEnter);
        this.spe.putBoolean("txt_set_typeset_vertical_mode", tt.isVertical);
        this.putInt("txt_set_typeset_chinese_covert_mode", tt.chineseCovertMode);

        TextGestureSetting g = s.txtGesture;
        this.putBoolean("txt_set_gesture_l2r_v2", g.gtl2rIsTurnPage);
        this.putBoolean("txt_set_gesture_t2b", g.gtt2bIsAniScroll);
        this.putBoolean("txt_set_gesture_show_menu", g.gtShowMenu);
        this.putInt("txt_set_gesture_clk", g.gtclkMode);
        this.putInt("txt_set_gesture_clk_interval", g.gtClickInterval);
        this.putBoolean("txt_set_gesture_lt2lb", g.gtlt2lbIsAdjustBrightness);
        this.putBoolean("txt_set_gesture_rt2rb", g.gtrt2tbIsDynaimcZoom);
        this.spe.putBoolean("txt_set_gesture_mulpt_zoom", g.gtMultiPtsZoom);

        TextBackground bkg = s.txtTheme.bkg;
        this.spe.putInt("txt_set_theme_bkg_color_v2", bkg.bkColor);
        this.putInt("txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
        this.spe.putBoolean("txt_set_theme_bkg_use_img_v2", bkg.useImage);
        // The image name is stored only while an image is in use; otherwise null is stored.
        this.spe.putString("txt_set_theme_bkg_img_v2", bkg.useImage ? bkg.imgName : null);

        TextFont font = s.txtTheme.font;
        this.spe.putBoolean("txt_set_theme_font_bold", font.isBold);
        this.spe.putBoolean("txt_set_theme_font_anti_flicker", font.isAntiFlicker);
        this.spe.putBoolean("txt_set_theme_font_shadow", font.withShadow);
        this.spe.putString("txt_set_theme_font_name", font.name);
        this.putInt("txt_set_theme_font_render_quality", font.renderQuality);
        this.spe.putInt("txt_set_theme_font_size_v2", font.size);
        this.spe.putInt("txt_set_theme_font_row_gap", font.rowGap);
        this.spe.putInt("txt_set_theme_font_color_v2", font.color);

        HyperLinkTheme link = s.txtTheme.linkTheme;
        this.spe.putInt("txt_set_theme_link_tc", link.txtLinkColor);
        this.spe.putInt("txt_set_theme_link_ic", link.imgLinkColor);
        this.spe.putInt("txt_set_theme_link_cc", link.clickedLinkColor);

        SelectionTheme sel = s.txtTheme.selTheme;
        this.spe.putInt("txt_set_theme_sel_bkc", sel.bkgColor);
        this.spe.putInt("txt_set_theme_sel_tc", sel.txtColor);
        this.spe.putInt("txt_set_theme_anno_bkc", sel.annoBkgColor);
        this.spe.putLong("txt_set_theme_cur_sel", ThemePage.CUR_SEL_ID);

        this.spe.putInt("txt_set_kb_vol_up", s.txtKeyboard.keyVolUp);
        this.spe.putInt("txt_set_kb_vol_down", s.txtKeyboard.keyVolDown);
    }

    /**
     * Same keys as the text theme with the daytime_ prefix, plus the day screen light.
     */
    private void saveDayTimeModeTextSetting(ViewerSetting s) {
        TextBackground tb = s.txtDayTimeTheme.bkg;
        spe.putInt("daytime_txt_set_theme_bkg_color_v2", tb.bkColor);
        putInt("daytime_txt_set_theme_bkg_color_fill_mode_v2", tb.bkcFillMode);
        spe.putBoolean("daytime_txt_set_theme_bkg_use_img_v2", tb.useImage);
        spe.putString("daytime_txt_set_theme_bkg_img_v2", tb.useImage ? tb.imgName
                : null);
        TextFont tf = s.txtDayTimeTheme.font;
        spe.putBoolean("daytime_txt_set_theme_font_bold", tf.isBold);
        spe.putBoolean("daytime_txt_set_theme_font_anti_flicker",
                tf.isAntiFlicker);
        spe.putBoolean("daytime_txt_set_theme_font_shadow", tf.withShadow);
        spe.putString("daytime_txt_set_theme_font_name", tf.name);
        putInt("daytime_txt_set_theme_font_render_quality", tf.renderQuality);
        spe.putInt("daytime_txt_set_theme_font_size_v2", tf.size);
        spe.putInt("daytime_txt_set_theme_font_row_gap", tf.rowGap);
        spe.putInt("daytime_txt_set_theme_font_color_v2", tf.color);
        HyperLinkTheme hlt = s.txtDayTimeTheme.linkTheme;
        spe.putInt("daytime_txt_set_theme_link_tc", hlt.txtLinkColor);
        spe.putInt("daytime_txt_set_theme_link_ic", hlt.imgLinkColor);
        spe.putInt("daytime_txt_set_theme_link_cc", hlt.clickedLinkColor);
        SelectionTheme slt = s.txtDayTimeTheme.selTheme;
        spe.putInt("daytime_txt_set_theme_sel_bkc", slt.bkgColor);
        spe.putInt("daytime_txt_set_theme_sel_tc", slt.txtColor);
        spe.putInt("daytime_txt_set_theme_anno_bkc", slt.annoBkgColor);

        spe.putInt("daytime_screenlight", s.txtDayTimeTheme.screenLight);
    }

    /**
     * Same keys as the text theme with the neight_ prefix, plus the night screen light.
     */
    private void saveNeightModeTextSetting(ViewerSetting s) {
        TextBackground tb = s.txtNeightTheme.bkg;
        spe.putInt("neight_txt_set_theme_bkg_color_v2", tb.bkColor);
        putInt("neight_txt_set_theme_bkg_color_fill_mode_v2", tb.bkcFillMode);
        spe.putBoolean("neight_txt_set_theme_bkg_use_img_v2", tb.useImage);
        spe.putString("neight_txt_set_theme_bkg_img_v2", tb.useImage ? tb.imgName
                : null);
        TextFont tf = s.txtNeightTheme.font;
        spe.putBoolean("neight_txt_set_theme_font_bold", tf.isBold);
        spe.putBoolean("neight_txt_set_theme_font_anti_flicker",
                tf.isAntiFlicker);
        spe.putBoolean("neight_txt_set_theme_font_shadow", tf.withShadow);
        spe.putString("neight_txt_set_theme_font_name", tf.name);
        putInt("neight_txt_set_theme_font_render_quality", tf.renderQuality);
        spe.putInt("neight_txt_set_theme_font_size_v2", tf.size);
        spe.putInt("neight_txt_set_theme_font_row_gap", tf.rowGap);
        spe.putInt("neight_txt_set_theme_font_color_v2", tf.color);
        HyperLinkTheme hlt = s.txtNeightTheme.linkTheme;
        spe.putInt("neight_txt_set_theme_link_tc", hlt.txtLinkColor);
        spe.putInt("neight_txt_set_theme_link_ic", hlt.imgLinkColor);
        spe.putInt("neight_txt_set_theme_link_cc", hlt.clickedLinkColor);
        SelectionTheme slt = s.txtNeightTheme.selTheme;
        spe.putInt("neight_txt_set_theme_sel_bkc", slt.bkgColor);
        spe.putInt("neight_txt_set_theme_sel_tc", slt.txtColor);
        spe.putInt("neight_txt_set_theme_anno_bkc", slt.annoBkgColor);

        spe.putInt("neight_screenlight", s.txtNeightTheme.screenLight);
    }

    /**
     * The open and align modes are stored as strings through putInt; the comic-mode flag is stored
     * natively.
     */
    private void savePicSetting(ViewerSetting s) {
        PicNormalSetting pns = s.picSetting;
        putInt("pic_set_open_mode", pns.picOpenMode);
        putInt("pic_set_align_mode", pns.picAlignMode);
        spe.putBoolean("pic_set_comic_mode", pns.keepLastZoomScale);
    }

    private void saveHtmlSetting(ViewerSetting s) {
        HtmlSetting hs = s.htmlSetting;
        spe.putBoolean("html_set_auto_fit_screen_width", hs.autoFitScreenWidth);
        spe.putBoolean("html_set_block_network_image", hs.blockNetworkImage);
        spe.putBoolean("html_set_is_text_mode", hs.isTextMode);
        spe.putBoolean("html_set_show_zoom_controls", hs.showZoomInControls);
        spe.putInt("html_set_scale", hs.scale);
    }

    /**
     * All values are stored as longs and read back with getLong in loadNetSetting.
     */
    private void saveNetSetting(ViewerSetting s) {
        UpdateSetting us = s.updateSetting;
        spe.putLong("update_time", us.lastUpdateTime);
        spe.putLong("shelf_show_mode", us.shelfShowMode);
        spe.putLong("check_notification_time", us.lastCheckNotificationTime);
        spe.putLong("enter_bookstore_time", us.lastEnterBookStoreTime);
        spe.putLong("check_upload_book_time", us.lastUploadBookTime);
    }

    /**
     * Reads the global, work-area, media, toolbar and plugin settings. Each value falls back to
     * the field's current value when its key is missing, except the screen light and reading mode,
     * which have their own defaults.
     */
    private void loadGlobSetting(ViewerSetting s) {
        GlobSetting gs = s.globSetting;

        float brig = -1;
        try {
            // The brightness read needs the context to be an Activity; otherwise the cast throws,
            // the error is caught, and brig stays -1.
            brig = AndroidHardware
                    .getActivityBrightness((Activity) context);
        } catch (Exception e) {
        } catch (Error e) {
        }

        // The default light is the brightness as a percentage: 0.6 gives 60, and an unknown
        // brightness keeps -1. It is used only when no screen light has been stored.
        int defLight = (int) (brig == -1 ? -1 : 100 * brig);
        gs.screenMode = getInt("sys_set_common_screen_mode",
                gs.screenMode);
        gs.screenCanSuspend = getInt("sys_set_common_keep_screen_on",
                gs.screenCanSuspend);
        gs.screenLight = getInt("sys_set_common_screen_light1", defLight);
        gs.autoSaveSeconds = getInt("sys_set_common_auto_save_secs",
                gs.autoSaveSeconds);

        gs.startupShowBookShelf = sp.getBoolean(
                "sys_set_common_show_last_read", gs.startupShowBookShelf);
        gs.showSysCaptionBar = sp.getBoolean("sys_set_show_sys_caption",
                gs.showSysCaptionBar);
        gs.showQuitConfirmDlg = sp.getBoolean("sys_set_show_quit_dlg1",
                gs.showQuitConfirmDlg);

        gs.txtDefaultToolName = sp.getString("sys_txt_def_tool",
                gs.txtDefaultToolName);
        gs.picDefaultToolName = sp.getString("sys_pic_def_tool",
                gs.picDefaultToolName);
        gs.readingFontMode = getInt("sys_set_screen_reading_mode", 0);
        // 加载缺省手势
        TextGestureSetting tgs = s.txtGesture;
        // Gestures are reset to their defaults here; loadTextSetting runs afterwards and restores
        // the stored values.
        tgs.setDefault();
        // read running setting
        WorkArea wa = s.workArea;
        wa.pageVGap0 = sp.getInt("sys_set_workarea_margin_top_v2", wa.pageVGap0);
        wa.pageVGap1 = sp.getInt("sys_set_workarea_margin_bottom_v2",
                wa.pageVGap1);
        wa.pageHGap0 = sp.getInt("sys_set_workarea_margin_left_v2",
                wa.pageHGap0);
        wa.pageHGap1 = sp.getInt("sys_set_workarea_margin_right_v2",
                wa.pageHGap1);

        MultimediaSetting mts = s.mediaSetting;
        mts.enableSoundFX = sp.getBoolean("sys_set_enable_sound_fx",
                mts.enableSoundFX);
        mts.aniFXTxtNextPage.fxType = getInt("sys_set_txt_page_fx_type",
                mts.aniFXTxtNextPage.fxType);
        mts.aniFXPicNextPage.fxType = getInt("sys_set_pic_page_fx_type",
                mts.aniFXPicNextPage.fxType);
        mts.aniFXNavigateFront.fxType = getInt("sys_set_navigate_fx_type",
                mts.aniFXNavigateFront.fxType);
        mts.aniFXFileChanged.fxType = getInt("sys_set_file_change_fx_type",
                mts.aniFXFileChanged.fxType);
        // The effect types are handed to the setters after reading, and the duration defaults to
        // 400 when none is stored.
        mts.setTxtTurnPageAni(mts.aniFXTxtNextPage.fxType);
        mts.setPicTurnPageAni(mts.aniFXPicNextPage.fxType);
        mts.setNavigationAni(mts.aniFXNavigateFront.fxType);
        int aniFXDuration = getInt("sys_set_fx_duration", 400);
        mts.setDuration(aniFXDuration);

        s.infoArea.showBatteryIcon = sp.getBoolean(
                "sys_set_infoarea_show_bettery_icon",
                s.infoArea.showBatteryIcon);

        Toolbar tb = s.toolbar;
        tb.txtCmds[0] = getInt("sys_set_txt_tb_1", tb.txtCmds[0]);
        tb.txtCmds[1] = getInt("sys_set_txt_tb_2", tb.txtCmds[1]);
        tb.txtCmds[2] = getInt("sys_set_txt_tb_3", tb.txtCmds[2]);
        tb.txtCmds[3] = getInt("sys_set_txt_tb_4", tb.txtCmds[3]);
        tb.txtCmds[4] = getInt("sys_set_txt_tb_5", tb.txtCmds[4]);

        tb.picCmds[0] = getInt("sys_set_pic_tb_1", tb.picCmds[0]);
        tb.picCmds[1] = getInt("sys_set_pic_tb_2", tb.picCmds[1]);
        tb.picCmds[2] = getInt("sys_set_pic_tb_3", tb.picCmds[2]);
        tb.picCmds[3] = getInt("sys_set_pic_tb_4", tb.picCmds[3]);
        tb.picCmds[4] = getInt("sys_set_pic_tb_5", tb.picCmds[4]);

        tb.htmlCmds[0] = getInt("sys_set_html_tb_1", tb.htmlCmds[0]);
        tb.htmlCmds[1] = getInt("sys_set_html_tb_2", tb.htmlCmds[1]);
        tb.htmlCmds[2] = getInt("sys_set_html_tb_3", tb.htmlCmds[2]);
        tb.htmlCmds[3] = getInt("sys_set_html_tb_4", tb.htmlCmds[3]);
        tb.htmlCmds[4] = getInt("sys_set_html_tb_5", tb.htmlCmds[4]);

        PluginSetting ps = s.pluginSetting;
        ps.pdfIsEnable = sp.getBoolean("sys_set_plugin_pdf", ps.pdfIsEnable);
        ps.comicIsEnable = sp.getBoolean("sys_set_plugin_comic",
                ps.comicIsEnable);
        ps.mxIsEnable = sp.getBoolean("sys_set_plugin_mx", ps.mxIsEnable);
        ps.voiceIsEnable = sp.getBoolean("sys_set_plugin_voice",
                ps.voiceIsEnable);
    }

    /**
     * Values saved through putInt or putBoolean are read with getInt or getBoolean and the rest
     * natively, mirroring saveTextSetting.
     */
    private void loadTextSetting(ViewerSetting s) {
        // 阅读设置
        ScrollMode sm = s.txtSetting.settingScrollMode;
        sm.scrollMode = getInt("txt_set_scroll_mode", sm.scrollMode);
        sm.waitTime = sp.getInt("txt_set_scroll_timing", sm.waitTime);
        sm.scrollPixels = sp.getInt("txt_set_scroll_speed", sm.scrollPixels);
        TextNormalSetting tns = s.txtSetting;
        tns.showInfoInFullScreen = sp.getBoolean("txt_set_common_show_summary",
                tns.showInfoInFullScreen);
        tns.isSearchFromBegin = sp.getBoolean("txt_set_common_search_from_begin", tns.isSearchFromBegin);

        GlobSetting gs = s.globSetting;
        gs.vmMinHeapSize = getInt("sys_set_common_reading_cache", 0);
        tns.autoNextFile = sp.getBoolean("txt_set_common_auto_next_file", tns.autoNextFile);
        tns.saveLastLine = sp.getBoolean("txt_set_common_keep_last_line", tns.saveLastLine);
        // Writes the stored charset name into the static TextEncoding field, so the default
        // applies to the whole process.
        TextEncoding.DefaultAnsiCharsetName = sp.getString(
                "txt_set_common_def_charset_name",
                TextEncoding.DefaultAnsiCharsetName);

        // 排版设置
        TextTypeset tt = s.txtTypeset;
        tt.isFirstLineIndent = sp.getBoolean("txt_set_typeset_indent",
                tt.isFirstLineIndent);
        tt.zipBlankCount = getInt("txt_set_typeset_zip_blank",
                tt.zipBlankCount);
        tt.chineseCovertMode = getInt("txt_set_typeset_chinese_covert_mode",
                tt.chineseCovertMode);
        tt.isWordBreak = sp.getBoolean("txt_set_typeset_work_break",
                tt.isWordBreak);
        tt.isSmartEnter = sp.getBoolean("txt_set_typeset_combine_break_line",
                tt.isSmartEnter);
        tt.isVertical = sp.getBoolean("txt_set_typeset_vertical_mode", tt.isVertical);

        // 手势设置
        TextGestureSetting gst = s.txtGesture;
        gst.gtl2rIsTurnPage = getBoolean("txt_set_gesture_l2r_v2",
                gst.gtl2rIsTurnPage);
        gst.gtt2bIsAniScroll = getBoolean("txt_set_gesture_t2b",
                gst.gtt2bIsAniScroll);
        gst.gtShowMenu = getBoolean("txt_set_gesture_show_menu",
                gst.gtShowMenu);
        gst.gtclkMode = getInt("txt_set_gesture_clk", gst.gtclkMode);
        gst.gtClickInterval = getInt("txt_set_gesture_clk_interval", gst.gtClickInterval);
        gst.gtlt2lbIsAdjustBrightness = getBoolean(
                "txt_set_gesture_lt2lb", gst.gtlt2lbIsAdjustBrightness);
        gst.gtrt2tbIsDynaimcZoom = getBoolean("txt_set_gesture_rt2rb",
                gst.gtrt2tbIsDynaimcZoom);
        gst.gtMultiPtsZoom = sp.getBoolean("txt_set_gesture_mulpt_zoom",
                gst.gtMultiPtsZoom);

        // 外观
        TextBackground tb = s.txtTheme.bkg;
        boolean forceUseDeaultSetting = false;
        tb.bkcFillMode = getInt("txt_set_theme_bkg_color_fill_mode_v2",
                tb.bkcFillMode);
        tb.bkColor = sp.getInt("txt_set_theme_bkg_color_v2", tb.bkColor);
        tb.useImage = sp.getBoolean("txt_set_theme_bkg_use_img_v2", tb.useImage);
        // An image background is kept only when the name resolves to a built-in resource or to an
        // existing file. Otherwise template 4 is applied after the font values have been read, so
        // it overrides them.
        if (tb.useImage) {
            tb.imgName = sp.getString("txt_set_theme_bkg_img_v2", tb.imgName);
            if (tb.imgName == null
                    || (tb.getBkImageRes() == -1 && !FileSystem
                    .fileIsExist(tb.imgName)))
                forceUseDeaultSetting = true;
        }
        TextFont tf = s.txtTheme.font;
        tf.isBold = sp.getBoolean("txt_set_theme_font_bold", tf.isBold);
        tf.renderQuality = getInt("txt_set_theme_font_render_quality", tf.renderQuality);
        tf.name = sp.getString("txt_set_theme_font_name", tf.name);
        tf.isAntiFlicker = sp.getBoolean("txt_set_theme_font_anti_flicker", tf.isAntiFlicker);
        tf.withShadow = sp.getBoolean("txt_set_theme_font_shadow", tf.withShadow);
        tf.size = sp.getInt("txt_set_theme_font_size_v2", tf.size);
        tf.rowGap = sp.getInt("txt_set_theme_font_row_gap", tf.rowGap);
        tf.color = sp.getInt("txt_set_theme_font_color_v2", tf.color);

        // background image is missing: fall back to theme template 4
        if (forceUseDeaultSetting)
            s.txtTheme.setThemeTemplate(4);

        HyperLinkTheme hlt = s.txtTheme.linkTheme;
        hlt.txtLinkColor = sp.getInt("txt_set_theme_link_tc", hlt.txtLinkColor);
        hlt.imgLinkColor = sp.getInt("txt_set_theme_link_ic", hlt.imgLinkColor);
        hlt.clickedLinkColor = sp.getInt("txt_set_theme_link_cc", hlt.clickedLinkColor);
        SelectionTheme slt = s.txtTheme.selTheme;
        slt.bkgColor = sp.getInt("txt_set_theme_sel_bkc", slt.bkgColor);
        slt.txtColor = sp.getInt("txt_set_theme_sel_tc", slt.txtColor);
        slt.annoBkgColor = sp.getInt("txt_set_theme_anno_bkc", slt.annoBkgColor);
        ThemePage.CUR_SEL_ID = sp.getLong("txt_set_theme_cur_sel",
                ThemePage.CUR_SEL_ID);

        // The picture viewer shares the text viewer's volume-key assignments.
        s.txtKeyboard.keyVolUp = sp.getInt("txt_set_kb_vol_up", s.txtKeyboard.keyVolUp);
        s.txtKeyboard.keyVolDown = sp.getInt("txt_set_kb_vol_down", s.txtKeyboard.keyVolDown);
        s.picKeyboard.keyVolUp = s.txtKeyboard.keyVolUp;
        s.picKeyboard.keyVolDown = s.txtKeyboard.keyVolDown;
    }

    /**
     * Same layout as the text theme, under daytime_ keys. When the stored image is missing,
     * template 4 is applied to s.txtTheme. The day screen light defaults to the global screen
     * light read earlier.
     */
    private void loadDayTimeModeSetting(ViewerSetting s) {
        // txt
        TextBackground tb = s.txtDayTimeTheme.bkg;
        boolean forceUseDeaultSetting = false;
        tb.bkcFillMode = getInt("daytime_txt_set_theme_bkg_color_fill_mode_v2",
                tb.bkcFillMode);
        tb.bkColor = sp.getInt("daytime_txt_set_theme_bkg_color_v2",
                tb.bkColor);
        tb.useImage = sp.getBoolean("daytime_txt_set_theme_bkg_use_img_v2",
                tb.useImage);
        if (tb.useImage) {
            tb.imgName = sp.getString("daytime_txt_set_theme_bkg_img_v2",
                    tb.imgName);
            if (tb.imgName == null
                    || (tb.getBkImageRes() == -1 && !FileSystem
                    .fileIsExist(tb.imgName)))
                forceUseDeaultSetting = true;
        }
        TextFont tf = s.txtDayTimeTheme.font;
        tf.isBold = sp.getBoolean("daytime_txt_set_theme_font_bold", tf.isBold);
        tf.renderQuality = getInt("daytime_txt_set_theme_font_render_quality",
                tf.renderQuality);
        tf.name = sp.getString("daytime_txt_set_theme_font_name", tf.name);
        tf.isAntiFlicker = sp.getBoolean("daytime_txt_set_theme_font_anti_flicker",
                tf.isAntiFlicker);
        tf.withShadow = sp.getBoolean("daytime_txt_set_theme_font_shadow",
                tf.withShadow);
        tf.size = sp.getInt("daytime_txt_set_theme_font_size_v2", tf.size);
        tf.rowGap = sp.getInt("daytime_txt_set_theme_font_row_gap", tf.rowGap);
        tf.color = sp.getInt("daytime_txt_set_theme_font_color_v2", tf.color);

        if (forceUseDeaultSetting)
            s.txtTheme.setThemeTemplate(4);

        HyperLinkTheme hlt = s.txtDayTimeTheme.linkTheme;
        hlt.txtLinkColor = sp.getInt("daytime_txt_set_theme_link_tc",
                hlt.txtLinkColor);
        hlt.imgLinkColor = sp.getInt("daytime_txt_set_theme_link_ic",
                hlt.imgLinkColor);
        hlt.clickedLinkColor = sp.getInt("daytime_txt_set_theme_link_cc",
                hlt.clickedLinkColor);
        SelectionTheme slt = s.txtDayTimeTheme.selTheme;
        slt.bkgColor = sp.getInt("daytime_txt_set_theme_sel_bkc", slt.bkgColor);
        slt.txtColor = sp.getInt("daytime_txt_set_theme_sel_tc", slt.txtColor);
        slt.annoBkgColor = sp.getInt("daytime_txt_set_theme_anno_bkc",
                slt.annoBkgColor);
        s.txtDayTimeTheme.screenLight = sp.getInt("daytime_screenlight",
                s.globSetting.screenLight);
    }

    /**
     * Night counterpart under neight_ keys. A missing image applies template 3 to
     * setting.txtTheme, and the screen light defaults to the global value.
     */
    private void loadNeightModeSetting(ViewerSetting setting) {
        TextBackground bg = setting.txtNeightTheme.bkg;
        boolean needResetTheme = false;

        bg.bkcFillMode = getInt("neight_txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
        /* 背景颜色 */
        bg.bkColor = sp.getInt("neight_txt_set_theme_bkg_color_v2", bg.bkColor);
        /* 是否使用背景图片 */
        bg.useImage = sp.getBoolean("neight_txt_set_theme_bkg_use_img_v2", bg.useImage);
        if (bg.useImage) {
            bg.imgName = sp.getString("neight_txt_set_theme_bkg_img_v2", bg.imgName);

            if (bg.imgName == null || (bg.getBkImageRes() == -1 && !FileSystem.fileIsExist(bg.imgName))) {
                // 配置图片无效,重置为默认主题
                needResetTheme = true;
            }
        }
        /* 字体是否使用加粗字体 */
        TextFont font = setting.txtNeightTheme.font;
        font.isBold = sp.getBoolean("neight_txt_set_theme_font_bold", font.isBold);
        font.renderQuality = getInt("neight_txt_set_theme_font_render_quality", font.renderQuality);
        font.name = sp.getString("neight_txt_set_theme_font_name", font.name);
        font.isAntiFlicker = sp.getBoolean("neight_txt_set_theme_font_anti_flicker", font.isAntiFlicker);
        font.withShadow = sp.getBoolean("neight_txt_set_theme_font_shadow", font.withShadow);
        font.size = sp.getInt("neight_txt_set_theme_font_size_v2", font.size);
        font.rowGap = sp.getInt("neight_txt_set_theme_font_row_gap", font.rowGap);
        font.color = sp.getInt("neight_txt_set_theme_font_color_v2", font.color);

        if (needResetTheme) {
            setting.txtTheme.setThemeTemplate(3);
        }

        /* 超文本连接(链接文字颜色 ) */
        HyperLinkTheme hltheme = setting.txtNeightTheme.linkTheme;
        hltheme.txtLinkColor = sp.getInt("neight_txt_set_theme_link_tc", hltheme.txtLinkColor);
        hltheme.imgLinkColor = sp.getInt("neight_txt_set_theme_link_ic", hltheme.imgLinkColor);
        hltheme.clickedLinkColor = sp.getInt("neight_txt_set_theme_link_cc", hltheme.clickedLinkColor);
        /* 选择设置 */
        SelectionTheme st = setting.txtNeightTheme.selTheme;
        st.bkgColor = sp.getInt("neight_txt_set_theme_sel_bkc", st.bkgColor);
        st.txtColor = sp.getInt("neight_txt_set_theme_sel_tc", st.txtColor);
        st.annoBkgColor = sp.getInt("neight_txt_set_theme_anno_bkc", st.annoBkgColor);
        setting.txtNeightTheme.screenLight = sp.getInt("neight_screenlight", setting.globSetting.screenLight);
    }

    /**
     * 读取图片配置
     * 
     * @param setting
     */
    private void loadPicSetting(ViewerSetting setting) {
        // The modes are stored as strings and cast to byte, so only values from -128 to 127 come
        // back intact; 300 would read as 44.
        PicNormalSetting ps = setting.picSetting;
        /* 图片打开方式 */
        ps.picOpenMode = (byte) getInt("pic_set_open_mode", ps.picOpenMode);
        /* 图片排列方式 */
        ps.picAlignMode = (byte) getInt("pic_set_align_mode", ps.picAlignMode);
        /* 漫画模式(是否保留上一次图片放大的比例) */
        ps.keepLastZoomScale = sp.getBoolean("pic_set_comic_mode", ps.keepLastZoomScale);
    }

    /**
     * 读取html设置
     * 
     * @param setting
     */
    private void loadHtmlSetting(ViewerSetting setting) {
        // Reads the HTML viewer flags and scale, each defaulting to its current value.
        HtmlSetting hs = setting.htmlSetting;
        hs.autoFitScreenWidth = sp.getBoolean("html_set_auto_fit_screen_width", hs.autoFitScreenWidth);
        hs.blockNetworkImage = sp.getBoolean("html_set_block_network_image", hs.blockNetworkImage);
        hs.isTextMode = sp.getBoolean("html_set_is_text_mode", hs.isTextMode);
        hs.showZoomInControls = sp.getBoolean("html_set_show_zoom_controls", hs.showZoomInControls);
        hs.scale = sp.getInt("html_set_scale", hs.scale);
    }

    /**
     * lastEnterBookStoreTime defaults to the current time and lastUploadBookTime to 0, instead of
     * to the fields' current values.
     */
    private void loadNetSetting(ViewerSetting setting) {
        UpdateSetting us = setting.updateSetting;
        us.lastUpdateTime = sp.getLong("update_time", us.lastUpdateTime);
        us.shelfShowMode = sp.getLong("shelf_show_mode", us.shelfShowMode);
        us.lastCheckNotificationTime = sp.getLong("check_notification_time", us.lastCheckNotificationTime);
        us.lastEnterBookStoreTime = sp.getLong("enter_bookstore_time", System.currentTimeMillis());
        us.lastUploadBookTime = sp.getLong("check_upload_book_time", 0);
    }

    /**
     * 读取指定key配置信息
     * 
     * @param spName
     * @param key
     * @param defaultVal
     * @return
     */
    public static String readPreferences(Context context, String spName, String key, String defaultVal) {
        // Returns null for an empty file name or key; otherwise the stored string or defaultVal.
        if (StringUtil.isEmpty(spName) || StringUtil.isEmpty(key)) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_WORLD_READABLE);
        return sp.getString(key, defaultVal);
    }

    /**
     * 写入指定的key的配置信息
     * 
     * @param context
     * @param spName
     * @param key
     * @param val
     * @return
     */
    public static boolean writePreferences(Context context, String spName, String key, String val) {
        // Writes one string synchronously with commit and returns its result; false for an empty
        // file name or key.
        if (StringUtil.isEmpty(spName) || StringUtil.isEmpty(key)) {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, val);
        return editor.commit();
    }

    /**
     * 读取书城版本号
     * 
     * @param context
     * @param key
     * @param defaultVal
     * @return
     */
    public static float readBookStoreSetting(Context context, String key, float defaultVal) {
        // Reads a float from the bookstore_version preferences, the file named by
        // SETTING_PREF_VERSION.
        SharedPreferences sp = context.getSharedPreferences("bookstore_version", Context.MODE_WORLD_READABLE);
        return sp.getFloat(key, defaultVal);
    }

    /**
     * 写入书城版本号
     * 
     * @param context
     * @param key
     * @return
     */
    public static boolean writeBookStoreSetting(Context context, String key, float val) {
        // Writes the float with commit and returns whether it was stored.
        SharedPreferences sp = context.getSharedPreferences("bookstore_version", Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, val);
        return editor.commit();
    }

    /**
     * 读取显示有新书的提示时间
     * 
     * @param context
     * @return
     */
    public static long readBookListTips(Context context) {
        // 0 means the time has never been written.
        SharedPreferences sp = context.getSharedPreferences("bookstore_version", Context.MODE_WORLD_READABLE);
        // 获得显示有新书时第一次点击书架的时刻
        long timeMills = sp.getLong("booklist_click_time", 0);
        return timeMills;
    }

    /**
     * 写入显示有新书的写入提示时间
     * 
     * @param context
     * @return
     */
    public static boolean writeBookListTips(Context context, long timeMills) {
        // Stored in the same bookstore_version file under booklist_click_time.
        SharedPreferences sp = context.getSharedPreferences("bookstore_version", Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("booklist_click_time", timeMills);
        return editor.commit();
    }

    /**
     * 读取保存在本地的用户手机用于登录电子书店
     * 
     * @param context
     * @return
     */
    public static String readUserPhone(Context context) {
        // An empty string when no phone has been saved.
        SharedPreferences sp = context.getSharedPreferences("user_data", Context.MODE_WORLD_READABLE);

        return sp.getString("phone", "");
    }

    /**
     * 保存用户手机到本地，用于登录电子书城
     * 
     * @param context
     * @param phone
     * @return
     */
    public static boolean writeUserPhone(Context context, String phone) {
        // Overwrites the stored phone and returns the commit result.
        SharedPreferences sp = context.getSharedPreferences("user_data", Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("phone", phone);
        return editor.commit();
    }

    /**
     * 保存ip地址配置
     * 
     * @param context
     * @param ip
     * @return
     */
    public static boolean writeIPSetting(Context context, int ip) {
        // Stored under the key test_ip_v6 in the ip_address file.
        SharedPreferences sp = context.getSharedPreferences("ip_address", Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("test_ip_v6", ip);
        return editor.commit();
    }

    /**
     * 读取ip地址配置信息
     * 
     * @param context
     * @return
     */
    public static int readIPSetting(Context context, int defaultIp) {
        // Returns defaultIp until writeIPSetting has run.
        SharedPreferences sp = context.getSharedPreferences("ip_address", Context.MODE_WORLD_READABLE);
        return sp.getInt("test_ip_v6", defaultIp);
    }

    /**
     * 保存是否需要显示引导图标
     * 
     * @param context
     * @param isshow
     * @return
     */
    public static boolean writeNewIconMenuSeting(Context context, boolean isshow) {
        // Stored as isshow in the bkshelf_menu file.
        SharedPreferences sp = context.getSharedPreferences("bkshelf_menu", Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isshow", isshow);
        return editor.commit();
    }

    /**
     * 读取是否需要显示引导配置
     * 
     * @param context
     * @param defaultVal
     * @return
     */
    public static boolean readNewIconMenuSeting(Context context, boolean defaultVal) {
        // Returns defaultVal until a value has been written.
        SharedPreferences sp = context.getSharedPreferences("bkshelf_menu", Context.MODE_WORLD_READABLE);
        return sp.getBoolean("isshow", defaultVal);
    }

    /**
     * 保存书架显示方式 true为列表Ture false 为网格 False
     */
    public static boolean writeShelfStyle(Context context, boolean isList) {
        // The flag is stored as islist in the shelfstyle file.
        SharedPreferences sp = context.getSharedPreferences("shelfstyle", Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("islist", isList);
        return editor.commit();
    }

    /**
     * 读取书架显示方式
     *
     * @param context
     * @return
     * @see # writeShelfStyle(Context context, boolean isList)
     */
    public static boolean readShelfStyle(Context context, boolean defaultVal) {
        // Returns defaultVal until writeShelfStyle has stored a value.
        SharedPreferences sp = context.getSharedPreferences("shelfstyle", Context.MODE_WORLD_READABLE);
        return sp.getBoolean("islist", defaultVal);
    }

    /**
     * 获取配置
     * 
     * @param name
     * @return
     */
    private int getInt(String name, int def) {
        // Integers are kept as strings: "12" reads as 12, and a missing key returns def. A stored
        // value that is not a number throws NumberFormatException, and a key stored natively as an
        // int throws ClassCastException; neither is caught here.
        return Integer.parseInt(sp.getString(name, Integer.toString(def)));
    }

    /**
     * 设置配置
     * 
     * @param name
     */
    private void putInt(String name, int value) {
        // Writes through spe, so it works only between edit() and commit() in the save methods.
        spe.putString(name, Integer.toString(value));
    }

    private boolean getBoolean(String name, boolean def) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other stored
        // text reads as false.
        return Boolean.parseBoolean(sp.getString(name, Boolean.toString(def)));
    }

    private void putBoolean(String name, boolean value) {
        // Stores "true" or "false" through spe, which must be open.
        spe.putString(name, Boolean.toString(value));
    }

    /** 创建上传本地图书的数据表 */
    private boolean createUploadBookTable() {
        // Creates upload_book; false when the statement fails.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append("upload_book")
                .append("(")
                .append("book_id INTEGER PRIMARY KEY autoincrement, ")
                .append("book_name TEXT, ")
                .append("book_progress TEXT, ")
                .append("book_readtime TEXT, ")
                .append("book_author TEXT, ")
                .append("book_channel TEXT")
                .append(");");
        boolean isSucc = true;
        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            isSucc = false;
        }
        return isSucc;
    }

    /** 读取上传图书信息 */
    public ReadHistory readUpload() {
        // Turns each upload row into a BookUrl: the id from book_id, the url from book_name, the
        // percent parsed from book_progress, and the date from book_readtime. A progress that is
        // not a number ends the loop, returning the rows read so far.
        ReadHistory ret = new ReadHistory();
        try {
            if (db != null && db.isOpen()) {
                // 查询上传读取图书的信息
                Cursor cursor = db.query("upload_book", TABLE_UPLOAD_FLDS, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    BookUrl t = new BookUrl();
                    t.lastReadBmc = new BookmarkWithContent();
                    t.id = cursor.getInt(0);
                    t.url = cursor.getString(1);
                    String progress = cursor.getString(2);
                    t.lastReadBmc.percent = Float.parseFloat(progress);
                    t.lastReadDate = cursor.getString(3);
                    ret.add(t);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** 添加指定的图书上传 */
    public void addUpload(BookUrl bookUrl) {
        // The percent is stored as text, so 0.35f becomes "0.35"; author and channel stay NULL.
        // bookUrl.lastReadBmc must be set.
        if (bookUrl != null && db.isOpen()) {
            ContentValues value = new ContentValues();
            String strPrg = Float.toString(bookUrl.lastReadBmc.percent);
            value.put(TABLE_UPLOAD_FLDS[1], bookUrl.url);
            value.put(TABLE_UPLOAD_FLDS[2], strPrg);
            value.put(TABLE_UPLOAD_FLDS[3], bookUrl.lastReadDate);
            db.insert("upload_book", TABLE_UPLOAD_FLDS[0], value);
        }
    }

    /** 更新本地图书上传 */
    public void updateUpload(BookUrl newBook) {
        // Updates the row whose book_id equals newBook.id with the same three fields.
        if (newBook != null && db.isOpen()) {
            ContentValues value = new ContentValues();
            String strPrg = Float.toString(newBook.lastReadBmc.percent);
            value.put(TABLE_UPLOAD_FLDS[1], newBook.url);
            value.put(TABLE_UPLOAD_FLDS[2], strPrg);
            value.put(TABLE_UPLOAD_FLDS[3], newBook.lastReadDate);
            db.update("upload_book", value, TABLE_UPLOAD_FLDS[0] + "=" + Long.toString(newBook.id), null);
        }
    }

    /** 创建电子书店抽免下载数据库表 */
    private boolean createBatchDownloadTable() {
        // Creates batch_download_count; false when the statement fails.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append("batch_download_count")
                .append("(")
                .append("_id INTEGER PRIMARY KEY autoincrement, ")
                .append("user_name TEXT, ")
                .append("book_id LONG, ")
                .append("vcount LONG, ")
                .append("isremember LONG")
                .append(");");
        boolean isSucc = true;
        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            isSucc = false;
        }
        return isSucc;
    }

    /**
     * 通过图书id和用户id查询图书抽免下载次数
     * 
     * @param uname
     * @param bid
     * @return
     */
    public ChargeRemember findBookBatchDownloadNum(String uname, long bid) {
        // Reads vcount and isremember from the first row for the user and book. When no row
        // matches, reading the cursor throws, and the catch returns the ChargeRemember as
        // constructed.
        ChargeRemember chrg = new ChargeRemember();
        try {
            if (db != null && db.isOpen()) {
                String where = TABLE_BD_FLDS[1] + "=?" + " and " + TABLE_BD_FLDS[2] + "="
                        + Long.toString(bid);
                // 查询书籍统计抽免下载次数
                Cursor cursor = db.query("batch_download_count", TABLE_BD_FLDS, where, new String[] {uname}, null,
                        null, null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    chrg.num = cursor.getLong(3);
                    chrg.remember = cursor.getLong(4);
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return chrg;
    }

    /**
     * 更新书籍抽免下载剩余次数
     * 
     * @param uname
     * @param bid
     * @param vcount
     * @param isremember
     */
    public void updateBookBatchDownloadNum(String uname, long bid, long vcount, long isremember) {
        // Finds the row id the same way: with no row the read throws, id stays -1, and a new row
        // is inserted; otherwise that row is updated. Example: the first call for user u1 and book
        // 7 inserts, and a second call with a new vcount updates that row.
        int id = -1;
        try {
            if (db != null && db.isOpen()) {
                String where = TABLE_BD_FLDS[1] + "=?" + " and " + TABLE_BD_FLDS[2] + "="
                        + Long.toString(bid);
                Cursor cursor = db.query("batch_download_count", TABLE_BD_FLDS, where, new String[] {uname}, null,
                        null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    id = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            id = -1;
        }

        ContentValues value = new ContentValues();
        value.put(TABLE_BD_FLDS[1], uname);
        value.put(TABLE_BD_FLDS[2], bid);
        value.put(TABLE_BD_FLDS[3], vcount);
        value.put(TABLE_BD_FLDS[4], isremember);
        try {
            if (id < 0) {
                db.insert("batch_download_count", TABLE_BD_FLDS[0], value);
            } else {
                db.update("batch_download_count", value, TABLE_BD_FLDS[0] + "=" + Long.toString(id), null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除指定书籍的抽免下载次数
     * 
     * @param uname
     * @param bid
     */
    public void deletBookBatchDownloadNum(String uname, long bid) {
        // Deletes the row for the user and book; an empty user name does nothing.
        if (!StringUtil.isEmpty(uname)) {
            try {
                if (db != null && db.isOpen()) {
                    String where = TABLE_BD_FLDS[1] + "=?" + " and " + TABLE_BD_FLDS[2] + "="
                            + Long.toString(bid);
                    db.delete("batch_download_count", where, new String[] {uname});
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 删除数据库中相对于该用户所有的图书抽免下载的信息
     * 
     * @param uname
     */
    public void deletBookBatchDownloadNum(String uname) {
        // Deletes every row of the user.
        if (!StringUtil.isEmpty(uname)) {
            try {
                if (db != null && db.isOpen()) {
                    String where = TABLE_BD_FLDS[1] + "=?";
                    db.delete("batch_download_count", where, new String[] {uname});
                }
            } catch (Exception e) {
            }
        }
    }

    /** 创建item数据表 */
    private boolean createListTable() {
        // BOOKLIST is created only when sqlite_master has no such table.
        boolean isSucc = tableIsExist("BOOKLIST");
        if (!isSucc) {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ")
                    .append("BOOKLIST")
                    .append("(")
                    .append("_ID INTEGER PRIMARY KEY autoincrement, ")
                    .append("USERID TEXT, ")
                    .append("BOOKID LONG, ")
                    .append("CHAPTER INTEGER, ")
                    .append("VOLUMENAME TEXT, ")
                    .append("FILEEXT TEXT, ")
                    .append("WORDS INTEGER, ")
                    .append("SIZE INTEGER, ")
                    .append("DOWNLOADTYPE INTEGER, ")
                    .append("VOLUMEID TEXT, ")
                    .append("HASPAY INTEGER, ")
                    .append("PURCHASETYPE INTEGER); ");
            try {
                String sql = builder.toString();
                db.execSQL(sql);
                isSucc = true;
            } catch (Exception e) {
                isSucc = false;
            }
        }

        return isSucc;
    }

    /** 更新目录的iscp */
    public void updateChapterIscp(String bookId, String userId, int chapterIndex, boolean withoutSql) {
        // Marks one chapter as bought by setting HASPAY to 1. With withoutSql true the update runs
        // directly; otherwise it runs only when hasChapter reports an existing unpaid row (0), not
        // a missing row (-1) or a paid one (1).
        try {
            if (bookId != null && db.isOpen()) {
                boolean toUpdate = false;
                if (withoutSql) {
                    toUpdate = true;
                } else {
                    // 仅当章节存在且未购买时更新
                    int iscp = hasChapter(bookId, userId, chapterIndex);
                    if (iscp == 0) {
                        toUpdate = true;
                    }
                }

                if (toUpdate) {
                    ContentValues value = new ContentValues();
                    value.put(TABLE_BOUGHT_VOLUMS_FLDS[9], 1);
                    String where = (TABLE_BOUGHT_VOLUMS_FLDS[1])
                            + "=?"
                            + " and USERID=?"
                            + " and " + TABLE_BOUGHT_VOLUMS_FLDS[0] + "=" + chapterIndex;
                    db.update("BOOKLIST", value, where, new String[] {bookId, userId});
                }
            }
        } catch (Exception e) {
        }
    }

    /** 查找已购买的章节 */
    public NBSBookVolumeSet findBookBoughtList(int bookId, String userId) {
        // Bought chapters of the user's book in ascending CHAPTER order. HASPAY='1' still matches
        // the INTEGER column because SQLite converts the text. An empty set for non-positive ids
        // or on errors.
        NBSBookVolumeSet volumes = new NBSBookVolumeSet();
        try {
            if (db != null && db.isOpen() && bookId > 0) {
                //查询已经购买的章节
                String where = TABLE_BOUGHT_VOLUMS_FLDS[1] + "=" + bookId
                        + " and USERID=?"
                        + " and " + (TABLE_BOUGHT_VOLUMS_FLDS[9]) + "='" + 1 + "'"
                        + " order by " + (TABLE_BOUGHT_VOLUMS_FLDS[0]) + " asc";
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where, new String[] {userId}, null,
                        null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NBSBookVolume v = new NBSBookVolume();
                    v.index = cursor.getInt(0);
                    v.name = cursor.getString(2);
                    v.extName = cursor.getString(3);
                    v.word = cursor.getInt(4);
                    v.size = cursor.getInt(5);
                    v.downloadType = cursor.getInt(6);
                    v.id = cursor.getString(7);
                    v.purchaseType = cursor.getInt(8);
                    v.iscp = cursor.getInt(9);
                    volumes.add(v);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return volumes;
    }

    /** 查找相应的章节 */
    public NBSBookVolumeSet findBookVolums(String bookId, String userId, int indexStart, int limit) {
        // Reads an unbroken run of chapters from indexStart onward. " order by" and " limit" are
        // appended to the selection text, which query() places after WHERE. Example: indexStart 5
        // with rows 5, 6, 7 and 9 returns 5 to 7; at 9 lastIndex is 7 instead of 8, so this book's
        // rows above 7 are deleted and reading stops. If the first row is 6, rows above 4 are
        // deleted and the set comes back empty.
        NBSBookVolumeSet volumes = new NBSBookVolumeSet();
        lastIndex = 0;
        try {
            if (db != null && db.isOpen() && bookId != null) {
                String where = "BOOKID" + "=?"
                        + " and " + "USERID" + "=?"
                        + " and " + TABLE_BOUGHT_VOLUMS_FLDS[0]
                        + " >= " + indexStart
                        + " order by " + (TABLE_BOUGHT_VOLUMS_FLDS[0]) + " asc";

                // A limit of 0 or below adds no limit clause.
                if (limit > 0) {
                    where += " limit " + limit;
                }
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where, new String[] {bookId, userId},
                        null, null, null);
                cursor.moveToFirst();
                // Starting one below indexStart means the first row must equal indexStart for the
                // run to begin.
                lastIndex = indexStart - 1;
                while (!cursor.isAfterLast()) {
                    NBSBookVolume v = new NBSBookVolume();
                    v.index = cursor.getInt(0);
                    v.name = cursor.getString(2);
                    v.extName = cursor.getString(3);
                    v.word = cursor.getInt(4);
                    v.size = cursor.getInt(5);
                    v.downloadType = cursor.getInt(6);
                    v.id = cursor.getString(7);
                    v.purchaseType = cursor.getInt(8);
                    v.iscp = cursor.getInt(9);
                    //保证章节连续,遇到不连续的章节时删除记录并停止读取
                    if (lastIndex != v.index - 1) {
                        deleteChaptersByIdAndChapterId(bookId, lastIndex);
                        break;
                    }
                    volumes.add(v);
                    lastIndex = v.index;
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumes;
    }

    /**
     * 是否购买某章节
     *
     * @param bookId
     * @param userId
     * @param chapterid
     *
     * @return
     */
    public boolean findIfChapterHasBought(int bookId, String userId, long chapterid) {
        // True when a matching row is found; non-positive book ids and errors give false.
        boolean hasbought = false;
        try {
            if (db != null && db.isOpen() && bookId > 0) {
                //查询该用户该书是否有章节记录
                // Only the given chapter's row counts, and only when it is marked paid (HASPAY=1).
                String where = TABLE_BOUGHT_VOLUMS_FLDS[1] + "=" + bookId
                        + " and USERID=?"
                        + " and " + TABLE_BOUGHT_VOLUMS_FLDS[0] + "=?"
                        + " and " + TABLE_BOUGHT_VOLUMS_FLDS[9] + "=1"
                        + " order by " + (TABLE_BOUGHT_VOLUMS_FLDS[0]) + " asc";
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where,
                        new String[] {userId, String.valueOf(chapterid)}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    hasbought = true;
                }
                cursor.close();
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return hasbought;
    }

    /**
     * HASPAY of the chapter row (0 or 1 as stored), or -1 when the row is missing, the database is
     * closed or the query fails. insertBoughtChapters and updateChapterIscp use -1 to tell missing
     * rows apart.
     */
    public int hasChapter(String bookId, String userId, int chapterIndex) {
        int hasChapter = -1;
        try {
            if (db != null && db.isOpen() && bookId != null) {
                String where = (TABLE_BOUGHT_VOLUMS_FLDS[1])
                        + "=?"
                        + " and USERID=?"
                        + " and " + (TABLE_BOUGHT_VOLUMS_FLDS[0]) + "='" + chapterIndex + "'";
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where, new String[] {bookId, userId},
                        null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    hasChapter = cursor.getInt(9);
                }
                cursor.close();
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return hasChapter;
    }

    /**
     * Number of chapter rows of the user's book; 0 when there are none.
     */
    public int getChapterCounts(int bookId, String userId) {
        int counts = 0;
        try {
            if (db != null && db.isOpen() && bookId > 0) {
                //查询该用户该书的章节记录数
                String where = TABLE_BOUGHT_VOLUMS_FLDS[1] + "=" + bookId
                        + " and USERID=?";
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where, new String[] {userId}, null,
                        null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    counts = cursor.getCount();
                }
                cursor.close();
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return counts;
    }

    /**
     * 删除所有的指定bookId的书籍的章节目录
     *
     * @param bookId 要删除的书籍的id
     */
    public void deleteChaptersById(String bookId) {
        // Deletes the book's chapter rows for every user.
        if (bookId != null && db.isOpen()) {
            // 删除booklist
            db.delete("BOOKLIST", "BOOKID=?", new String[] {bookId});
        }
    }

    /**
     * Deletes the book's rows with CHAPTER greater than chapter, for every user; chapter 7, for
     * example, removes 8 and beyond.
     */
    public void deleteChaptersByIdAndChapterId(String bookId, int chapter) {
        if (bookId != null && db.isOpen()) {
            db.delete("BOOKLIST", "BOOKID=? and CHAPTER>" + chapter, new String[]{bookId});
        }
    }

    /**
     * Defaults to the external storage root with a trailing slash, or null when storage is
     * unavailable.
     */
    public static String readBookPath(Context context) {
        SharedPreferences sp = context.getSharedPreferences("lastlocalbook",
                Context.MODE_WORLD_READABLE);
        return sp.getString("bookpath", getSDCardDir("/"));
    }

    /**
     * Stores the last local book path with commit and returns its result.
     */
    public static boolean writeBookPath(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences("lastlocalbook",
                Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("bookpath", value);
        return editor.commit();
    }

    /**
     * Returns false only when the CREATE fails. The two ALTERs share one try, so when
     * BEGINCHARPTER already exists BOOKID is not attempted on that open.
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
     * Inserts only when no row has this CNTINDEX; an existing row is not updated here. Empty text
     * values stay NULL, while the two numbers and bookid are always written.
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
     * First row for cntindex, mapped into a WoReaderDBModel; BOOKID is not read. Null when there
     * is none.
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
     * Whether a row with this CNTINDEX exists; errors count as absent.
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

    /**
     * Sets READERACCESS on the user's shelf row; without a row nothing changes.
     */
    public void setReaderAccess(String userId, long netBookId, int readerFlag) {
        try {
            if (db != null && db.isOpen()) {
                ContentValues v = new ContentValues();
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

    /**
     * VCT is a TEXT column, so the number is stored as text such as "12", which isVolumeUpate
     * later parses.
     */
    public void setBookMaxNum(String userId, long netBookId, int vct) {
        try {
            if (db != null && db.isOpen()) {
                ContentValues v = new ContentValues();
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
     * Deletes the WOBOOK rows whose BOOKID equals bookid.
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
     * For each chapter, hasChapter decides between update and insert. A known chapter changes only
     * HASPAY, and only with pay info and purchaseType 2: iscp 1 gives 1 and iscp 0 gives 0. A new
     * chapter gets a full row, with HASPAY 0 when no pay info is given. Writes are synchronized on
     * db, so other code locking the same object waits. An exception ends the loop, yet true is
     * returned.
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
                    v.clear();
                    int iscp = hasChapter(bookId, userId, chapter.index);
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
     * The table name comes from BookChargeList. The table has no key column, so the insert helper
     * checks CNTINDEX before inserting.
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
     * With an existing row and first true, only CNTINDEX and VOLUMELIST are updated and CHARGENUMS
     * stays. With no row, a full row with BOOKID and CHARGENUMS is inserted. With an existing row
     * and first false, nothing is written.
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

    /**
     * Whether a row with this CNTINDEX exists in the table named by BookChargeList.
     */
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
     * CHARGENUMS of the row; 0 when missing.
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

    /**
     * Parses the stored VOLUMELIST text into an NBSBookVolumeSet with ThridPartyHelper.parseDatas
     * and wraps it together with the charge count. Null when no text is stored; query errors are
     * not caught here.
     */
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
            NBSBookVolumeSet volist = (NBSBookVolumeSet) ThridPartyHelper.parseDatas(vol, NBSBookVolumeSet.class);
            volsModel.SetBookVolumLists(volist);
            volsModel.setNum(num);
        }
        return volsModel;
    }

    /**
     * The raw VOLUMELIST text, or an empty string when no row exists or the database is closed.
     */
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
     * Deletes the rows with this CNTINDEX.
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

    /**
     * Creates HEBOOKLIST keyed by _ID; BID is the lookup column.
     */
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
     * Same rules as InsertWoReaderColumBookList, keyed by BID: it updates VOLUMELIST when a row
     * exists and first is true, and inserts with BOOKID and CHARGENUMS when no row exists.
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

    /**
     * Whether a row with this BID exists.
     */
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

    /**
     * Same as GetBooklistJson, for HEBOOKLIST rows matched by BID.
     */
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
     * For each incoming mark with a local shelf row, compares the expiry times in dput. A stored 0
     * adopts the incoming moid, vct and dput and saves them. When the incoming time is later
     * (stored 100, incoming 200), the incoming mark is returned for a chapter update and the
     * stored mark is saved again without touching dput. Otherwise (stored 200, incoming 150) the
     * incoming values replace the stored ones. Marks without a row are neither returned nor saved.
     */
    public List<BookNetMark> checkNeedUpdateChapters(String userId, List<BookNetMark> list) {
        List<BookNetMark> updateList = new ArrayList<BookNetMark>();
        for (BookNetMark newMark : list) {
            BookNetMark oldMark = getBookNetMark(userId, newMark.book_identity);
            if(null != oldMark ){
                long oldUpdateTime = oldMark.dput;
                if (0 == oldUpdateTime) {
                    oldMark.moid = newMark.moid;
                    oldMark.vct = newMark.vct;
                    oldMark.dput = newMark.dput;
                    saveSingleCloudReadHistory(userId, oldMark, true);
                } else {
                    long newUpdateTime = newMark.dput;
                    if (newUpdateTime > oldUpdateTime) {
                        updateList.add(newMark);
                        saveSingleCloudReadHistory(userId, oldMark, false);
                    } else {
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
     * Runs on a new thread and calls callback.onFinished(null) on that thread when done. For each
     * mark it deletes the user's chapter rows, the book's cache folder and its single .koc file,
     * then saves the mark again through saveSingleCloudReadHistory.
     */
    public void deleteLocalCache(final List<BookNetMark> list, final NBSApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = com.torsaza.framework.os.android.model.ApplicationInfo.nbsApi.getUserName();
                for (BookNetMark mark : list) {
                    // Only this mark's chapter rows of this user are removed, not the whole table.
                    db.delete("BOOKLIST", "BOOKID=? and USERID=?",
                            new String[]{String.valueOf(mark.book_identity), userId});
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
                    saveSingleCloudReadHistory(userId, mark, true);
                }

                if (callback != null) {
                    callback.onFinished(null);
                }
            }
        }).start();
    }

    /**
     * For cprs 2, recomputes downCount as in saveCloudReadHistory: the highest .koc chapter index
     * plus one, capped at vct. It then saves through saveOrUpdateCloudBookShelf, passing
     * needSaveUpdateTime as the dput flag. False on any exception.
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
