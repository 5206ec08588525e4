package com.torsaza.framework.os.android.ui.main.config;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;

/*
 * Storage path constants, the database name and version, and the table and
 * column name constants and arrays used for local data storage.
 */
public final class StorageService implements IViewerSettingDao {

    /**
     * Root of the user's bookshelf, "/" by default. It is public and not final, so it can be
     * changed at run time.
     */
    public static String USER_BOOKSHELF_DIR = "/";
    /**
     * The app directory paths start out null and are only valid after code sets them.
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
     * Single instance of this class, null until it is first created.
     */
    private static StorageService MANAGER = null;
    /**
     * Absolute path to the preferences file, fixed to this package's data directory.
     * PREFERENCES_PATH below is the same file relative to the app data root.
     */
    public static final String PREFERENCES_PATH2 = "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml";
    public static final String PREFERENCES_PATH = "/shared_prefs/kingreaderv3.xml";

    /**
     * Schema version of kingSDK.db. A change to any table or column name below also needs this
     * number raised, so that databases already on a device are upgraded.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "kingSDK.db";

    private static final String TABLE_PWD = "PWD";

    private static final String TABLE_PWD_ID = "ID";

    private static final String TABLE_NAMES = "USERS";

    private static final String TABLE_FLD_ID = "_ID";

    private static final String TABLE_FLD_NAME = "NAME";

    private static final String TABLE_FLD_PASWD = "PASWD";

    private static final String TABLE_FLD_REM_PASWD = "REM_PASWD";

    private static final String TABLE_USER_PROFILE = "USER_PROFILE";

    private static final String TABLE_USER_PROFILE_FLD_USER_NAME = "USER_NAME";

    private static final String TABLE_USER_PROFILE_FLD_JSON_DATA = "JSON_DATA";

    private static final String TABLE_USER_PROFILE_FLD_AVATAR = "AVATAR";

    /**
     * Reserved USER_PROFILE columns, listed in TABLE_USER_PROFILE_FLDS so the table layout stays
     * fixed.
     */
    private static final String TABLE_USER_PROFILE_NOUSE1 = "NOUSE1";
    private static final String TABLE_USER_PROFILE_NOUSE2 = "NOUSE2";
    private static final String TABLE_USER_PROFILE_NOUSE3 = "NOUSE3";
    private static final String TABLE_USER_PROFILE_NOUSE4 = "NOUSE4";
    private static final String TABLE_USER_PROFILE_NOUSE5 = "NOUSE5";

    private static final String TABLE_USER_PROFILE_ULVR ="ULVR";

    private static final String TABLE_USER_PROFILE_ULVE ="ULVE";

    /**
     * Reserved PWD columns, included in TABLE_PWD_FLDS.
     */
    private static final String TABLE_PWD_NOUSE1 = "NOUSE1";
    private static final String TABLE_PWD_NOUSE2 = "NOUSE2";
    private static final String TABLE_PWD_NOUSE3 = "NOUSE3";

    private static final String TABLE_PWD_USER_NAME = "UNAME";
    private static final String TABLE_PWD_PWD = "PWD";

    private static final String TABLE_BD_FLD_ID = "_id";
    private static final String TABLE_BD_FLD_USER = "user_name";
    private static final String TABLE_BD_FLD_BOOK = "book_id";
    private static final String TABLE_BD_FLD_NUM = "vcount";
    private static final String TABLE_BD_FLD_RM = "isremember";

    private static final String TABLE_BOOKS = "BOOKS";
    private static final String TABLE_BOOKS_FLD_ID = "_ID";
    private static final String TABLE_BOOKS_FLD_BOOKPATH = "BOOKPATH";
    private static final String TABLE_BOOKS_FLD_LASTURL_ID = "LASTURLID";
    private static final String TABLE_BOOKS_FLD_FACEBOOK = "FACEBOOK";
    private static final String TABLE_BOOKS_FLD_FACEBOOK2 = "FACEBOOK3";
    /**
     * Column list for the BOOKS table without the cover field; a query built from it reads only
     * id, path and last URL id, in this order.
     */
    private static final String[] TABLE_BOOKS_FLDS = {
            TABLE_BOOKS_FLD_ID,
            TABLE_BOOKS_FLD_BOOKPATH,
            TABLE_BOOKS_FLD_LASTURL_ID, };
    /**
     * Same as TABLE_BOOKS_FLDS plus the cover column, whose name is "FACEBOOK3" even though its
     * constant is TABLE_BOOKS_FLD_FACEBOOK2. Keep the constant and the string apart when renaming.
     */
    private static final String[] TABLE_BOOKS_FLDS2 = {
            TABLE_BOOKS_FLD_ID,
            TABLE_BOOKS_FLD_BOOKPATH,
            TABLE_BOOKS_FLD_LASTURL_ID,
            TABLE_BOOKS_FLD_FACEBOOK2 };

    private static final String TABLE_SOFTWARE = "SOFTWARE";
    private static final String SOFTWARE_TASKS_FLD_ID = "_ID";
    private static final String SOFTWARE_TASKS_FLD_VER = "SOFT_VER";
    private static final String SOFTWARE_TASKS_FLD_CONTENT = "SOFT_CONTENT";

    private static final String TABLE_FENGTUI = "FENGTUI";
    private static final String TABLE_FENGTUI_FLD_ID = "_ID";
    private static final String TABLE_FENGTUI_FLD_BANID = "BANNER_ID";
    private static final String TABLE_FENGTUI_FLD_COVER = "COVER";
    private static final String TABLE_FENGTUI_FLD_TYPE = "TYPE";
    private static final String TABLE_FENGTUI_FLD_GOURL = "GOURL";
    private static final String TABLE_FENGTUI_FLD_EXTRA = "EXTRA";
    private static final String TABLE_FENGTUI_FLD_CNAME = "CNAME";
    private static final String TABLE_FENGTUI_FLD_XID = "XID";
    /**
     * Full FENGTUI row in storage order, starting with the row id.
     */
    private static final String[] TABLE_FENGTUI_FLDS = {
            TABLE_FENGTUI_FLD_ID,
            TABLE_FENGTUI_FLD_BANID,
            TABLE_FENGTUI_FLD_COVER,
            TABLE_FENGTUI_FLD_TYPE,
            TABLE_FENGTUI_FLD_GOURL,
            TABLE_FENGTUI_FLD_EXTRA,
            TABLE_FENGTUI_FLD_CNAME,
            TABLE_FENGTUI_FLD_XID, };

    private static final String TABLE_BOUGHT_LIST = "BOOKLIST";
    private static final String TABLE_BOUGHT_LIST_ID = "_ID";
    private static final String TABLE_BOUGHT_LIST_USERID = "USERID";
    private static final String TABLE_BOUGHT_LIST_FLD_NETBOOKID = "BOOKID";

    /**
     * Shared preferences name. It matches the database name "kingSDK.db" without the extension.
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
    private static final String TABLE_NETBOOKSHELF_FLD_UPDATE_TIME = "dput";

    /**
     * Columns of NETBOOKSHELF in the order a cursor returns them. Code that reads by position
     * depends on this order, so add new columns at the end. "OID" and the later names from "CPRS"
     * to "READERACCESS" are literals with no named constant of their own.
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
     * Smaller NETBOOKSHELF projection that starts with the row id. It reuses the trailing literal
     * columns of TABLE_NETBOOKSHELF_FLDS in the same order, so a change there usually needs the
     * same change here.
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
     * One-column projections let a query fetch a single NETBOOKSHELF field without reading the
     * whole row.
     */
    private static final String[] TABLE_NETBOOKSHELF_ES_FLD = {"ES"};

    private static final String[] TABLE_NETBOOKSHELF_CPRS_FLD = { "CPRS" };

    private static final String[] TABLE_NETBOOKSHELF_DOWNCOUNT_FLD = {TABLE_NETBOOKSHELF_FLD_DOWNCOUNT};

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
     * URLS columns without CHAPTERS. The read percent is last here, at index 7.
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
     * Same as TABLE_URLS_FLDS with CHAPTERS put before READPERCENT, so the percent moves from
     * index 7 to index 8. A reader written for one array gets the wrong column if it is handed the
     * other.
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
     * PWD columns. The password column comes before the user name column here, while in NBS4 the
     * name comes before the password.
     */
    private static final String[] TABLE_PWD_FLDS = {
            TABLE_PWD_ID, TABLE_PWD_PWD, TABLE_PWD_USER_NAME,
            TABLE_PWD_NOUSE1, TABLE_PWD_NOUSE2, TABLE_PWD_NOUSE3 };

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
     * This projection has no _ID column. The first column, index 0, is BOOKID.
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

    private static final String TABLE_FLD_UPLOAD_ID = "book_id";

    private static final String TABLE_FLD_UPLOAD_NAME = "book_name";

    private static final String TABLE_FLD_UPLOAD_CHANNEL = "book_channel";

    private static final String TABLE_FLD_UPLOAD_PROGRESS = "book_progress";

    private static final String TABLE_FLD_UPLOAD_DATE = "book_readtime";

    private static final String TABLE_FLD_UPLOAD_AUTHOR = "book_author";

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
     * NBS4 columns in storage order. The NOUSE fields are kept at the end so the column count
     * stays fixed.
     */
    private static final String[] TABLE_NBS_FLDS = {
            TABLE_NBS_DEVICE_ID, TABLE_NBS_USER_NAME, TABLE_NBS_USER_PWD,
            TABLE_NBS_USER_ICON, TABLE_NBS_USER_TOKEN, TABLE_NBS_LOGIN_MODE,
            TABLE_NBS_NOUSE1, TABLE_NBS_NOUSE2, TABLE_NBS_NOUSE3 };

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
     * CLOUNDMSG columns. The id comes first, then data, read flag and last time, then four NOUSE
     * slots.
     */
    private static final String[] TABLE_CM_FLDS = {
            TABLE_CM_ID, TABLE_CM_DATA, TABLE_CM_READED, TABLE_CM_LASTTIME,
            TABLE_CM_NOUSE1, TABLE_CM_NOUSE2, TABLE_CM_NOUSE3, TABLE_CM_NOUSE4 };

    private static final String TABLE_WN = "WHATNEW";

    private static final String TABLE_WN_VER_CODE = "VERCODE";

    private static final String TABLE_WN_VER_ACT = "VERACT";

    private static final String TABLE_WN_NOUSE1 = "NOUSE1";

    private static final String TABLE_WN_NOUSE2 = "NOUSE2";

    private static final String TABLE_WN_NOUSE3 = "NOUSE3";

    /**
     * WHATNEW columns. The version code and action come first, followed by three NOUSE slots.
     */
    private static final String[] TABLE_WN_FLDS = {
            TABLE_WN_VER_CODE, TABLE_WN_VER_ACT,
            TABLE_WN_NOUSE1, TABLE_WN_NOUSE2, TABLE_WN_NOUSE3 };

    /**
     * USER_PROFILE columns. The order is name, avatar, JSON data, then the NOUSE slots, then ULVR
     * and ULVE; the avatar comes before the JSON data even though their constants are declared the
     * other way round.
     */
    private static final String[] TABLE_USER_PROFILE_FLDS = {
            TABLE_USER_PROFILE_FLD_USER_NAME,
            TABLE_USER_PROFILE_FLD_AVATAR,
            TABLE_USER_PROFILE_FLD_JSON_DATA,
            TABLE_USER_PROFILE_NOUSE1, TABLE_USER_PROFILE_NOUSE2,
            TABLE_USER_PROFILE_NOUSE3, TABLE_USER_PROFILE_NOUSE4,
            TABLE_USER_PROFILE_NOUSE5,
            TABLE_USER_PROFILE_ULVR, TABLE_USER_PROFILE_ULVE };

    private static final String TABLE_BOOKMARK = "BOOKMARK2";

    private static final String TABLE_BOOKMARK_FLD_ID = "_ID";

    private static final String TABLE_BOOKMARK_FLD_BOOKID = "BOOKID";

    private static final String TABLE_BOOKMARK_FLD_URL_ID = "URLID";

    private static final String TABLE_BOOKMARK_FLD_POS = "POSITION";

    private static final String TABLE_BOOKMARK_FLD_TIME = "TIME";

    private static final String TABLE_BOOKMARK_FLD_CONTENT = "CONTENT";

    private static final String TABLE_BOOKMARK_FLD_CREATEDATE = "CREATEDATE";

    /**
     * Bookmark projection without _ID. "CHAPTERINDEX" and "CHPATERNAME" are literal column names
     * and must match the table as spelled, including "CHPATERNAME".
     */
    private static final String[] TABLE_BOOKMARK_FLDS = {
            TABLE_BOOKMARK_FLD_BOOKID,
            TABLE_BOOKMARK_FLD_URL_ID,
            TABLE_BOOKMARK_FLD_POS, TABLE_BOOKMARK_FLD_TIME,
            TABLE_BOOKMARK_FLD_CONTENT, "CHAPTERINDEX", "CHPATERNAME" };
    /**
     * Projection that makes a query return the row count in column 0 instead of bookmark rows.
     */
    private static final String[] TABLE_BOOKMARK_COUNT_FLDS = { "COUNT(*)" };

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

    private static final String TABLE_HISTORY = "HISTORY";

    private static final String TABLE_HISTORY_FLD_ID = "_ID";

    private static final String TABLE_HISTORY_FLD_URLID = "URLID";

    private static final String TABLE_HISTORY_FLD_BOOKID = "BOOKID";

    /**
     * HISTORY columns with the row id first, then the URL id and book id.
     */
    private static final String[] TABLE_HISTORY_FLDS = { TABLE_HISTORY_FLD_ID,
            TABLE_HISTORY_FLD_URLID, TABLE_HISTORY_FLD_BOOKID, };

    /**
     * SOFTWARE columns: id, version and content.
     */
    private static final String[] TABLE_SOFTWARE_FLDS = {
            SOFTWARE_TASKS_FLD_ID, SOFTWARE_TASKS_FLD_VER,
            SOFTWARE_TASKS_FLD_CONTENT, };

    private static final String SETTING_PREF_VERSION = "bookstore_version";

    /**
     * Book folders of other reader apps, given relative to a storage root.
     */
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
}
