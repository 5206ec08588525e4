package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.PicNormalSetting;
import com.torsaza.framework.model.viewer.config.SelectionTheme;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.util.StringUtil;

public final class StorageService implements IViewerSettingDao {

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
        HtmlSetting hs = setting.htmlSetting;
        hs.autoFitScreenWidth = sp.getBoolean("html_set_auto_fit_screen_width", hs.autoFitScreenWidth);
        hs.blockNetworkImage = sp.getBoolean("html_set_block_network_image", hs.blockNetworkImage);
        hs.isTextMode = sp.getBoolean("html_set_is_text_mode", hs.isTextMode);
        hs.showZoomInControls = sp.getBoolean("html_set_show_zoom_controls", hs.showZoomInControls);
        hs.scale = sp.getInt("html_set_scale", hs.scale);
    }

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
        SharedPreferences sp = context.getSharedPreferences("bkshelf_menu", Context.MODE_WORLD_READABLE);
        return sp.getBoolean("isshow", defaultVal);
    }

    /**
     * 保存书架显示方式 true为列表Ture false 为网格 False
     */
    public static boolean writeShelfStyle(Context context, boolean isList) {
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
        return Integer.parseInt(sp.getString(name, Integer.toString(def)));
    }

    /**
     * 设置配置
     * 
     * @param name
     */
    private void putInt(String name, int value) {
        spe.putString(name, Integer.toString(value));
    }

    private boolean getBoolean(String name, boolean def) {
        return Boolean.parseBoolean(sp.getString(name, Boolean.toString(def)));
    }

    private void putBoolean(String name, boolean value) {
        spe.putString(name, Boolean.toString(value));
    }

    private static final String[] TABLE_UPLOAD_FLDS = {
            "book_id",                  /* 图书id      */
            "book_name",                /* 书名        */
            "book_progress",            /* 阅读进度      */
            "book_readtime",            /* 阅读时间      */
            "book_author",              /* 作者        */
            "book_channel",             /* 频道        */
    };

    private static final String[] TABLE_BD_FLDS = {
            "_id",
            "user_name",
            "book_id",
            "vcount",
            "isremember",
    };

    private static final String[] TABLE_BOUGHT_VOLUMS_FLDS = {
            "CHAPTER",
            "BOOKID",
            "VOLUMENAME",
            "FILEEXT",
            "WORDS",
            "SIZE",
            "DOWNLOADTYPE",
            "VOLUMEID",
            "PURCHASETYPE",
            "HASPAY",
            };

    /** sql语句执行对象 */
    private SQLiteDatabase db;

    private SharedPreferences.Editor spe;

    private SharedPreferences sp;

    /** 创建上传本地图书的数据表 */
    private boolean createUploadBookTable() {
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

    int lastIndex = 0;

    /** 查找相应的章节 */
    public NBSBookVolumeSet findBookVolums(String bookId, String userId, int indexStart, int limit) {
        NBSBookVolumeSet volumes = new NBSBookVolumeSet();
        lastIndex = 0;
        try {
            if (db != null && db.isOpen() && bookId != null) {
                String where = "BOOKID" + "=?"
                        + " and " + "USERID" + "=?"
                        + " and " + TABLE_BOUGHT_VOLUMS_FLDS[0]
                        + " >= " + indexStart
                        + " order by " + (TABLE_BOUGHT_VOLUMS_FLDS[0]) + " asc";

                if (limit > 0) {
                    where += " limit " + limit;
                }
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where, new String[] {bookId, userId},
                        null, null, null);
                cursor.moveToFirst();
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
        boolean hasbought = false;
        try {
            if (db != null && db.isOpen() && bookId > 0) {
                //查询该用户该书是否有章节记录
                String where = TABLE_BOUGHT_VOLUMS_FLDS[1] + "=" + bookId
                        + " and USERID=?"
                        + " order by " + (TABLE_BOUGHT_VOLUMS_FLDS[0]) + " asc";
                Cursor cursor = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS, where, new String[] {userId}, null,
                        null, null);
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
        if (bookId != null && db.isOpen()) {
            // 删除booklist
            db.delete("BOOKLIST", "BOOKID=?", new String[] {bookId});
        }
    }

}
