package com.torsaza.framework.os.android.ui.main.config;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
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
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.search.BookInfo;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

// Stores and restores the reader's settings, user themes and download tasks
// in SQLite and SharedPreferences.
public final class StorageService implements IViewerSettingDao {

    private Context context;
    private SharedPreferences sp;
    private SharedPreferences.Editor spe;
    private SQLiteDatabase db;

    /**
     * Reads every download task matching the SQL where clause and appends it to result. It returns
     * true even when the database is closed or missing, and then adds nothing.
     */
    protected boolean find(String where, List<DownloadTask> result) {
        if (this.db == null || !this.db.isOpen())
            return true;

        // The getX indexes below are positions in TABLE_TASKS_FLDS, not table column numbers.
        // Reordering that array changes what each index reads.
        Cursor c = this.db.query("DOWNLOAD_TASKS32", TABLE_TASKS_FLDS, where, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // The constructor takes fields 1, 3 and 2 in that order, so field 3 is its second
            // argument.
            DownloadTask task = new DownloadTask(c.getString(1), c.getString(3), c.getString(2));
            task.resLength = c.getInt(4);
            task.downloadLength = c.getInt(5);
            task.status = c.getInt(6);
            task.errCode = c.getInt(7);
            task.etag = c.getString(8);
            task.id = c.getInt(0);

            // The tag JSON and the connection-params JSON share one try. A bad or null tag also
            // skips reading the connection params, but the task is still added.
            try {
                String tag = c.getString(10);
                JSONObject json = new JSONObject(tag);
                tag = json.getString("cls_name");
                // Only "NBSBookVolume" and "BookInfo" set task.tag, compared ignoring case. Any
                // other cls_name leaves tag unset.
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

            // Every row is added, even one whose JSON could not be parsed.
            result.add(task);
            c.moveToNext();
        }
        c.close();
        return true;
    }

    /**
     * Inserts the task when isAddNew() says so, otherwise updates the row whose _ID equals
     * task.id. Returns false for a null task or a closed database.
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
                    // RES_TAG is written only for the two known tag types. For any other tag the
                    // column is not put at all, so an update keeps the old stored value.
                    if (task.tag instanceof NBSBookVolume) {
                        NBSBookVolume bv = (NBSBookVolume) task.tag;
                        v.put("RES_TAG", bv.toJSON());
                    } else if (task.tag instanceof BookInfo) {
                        BookInfo bi = (BookInfo) task.tag;
                        v.put("RES_TAG", bi.toJSON());
                    }
                    // A failure while serialising the tag or params is swallowed and the row is
                    // still saved without those columns.
                    if (task.connParams != null)
                        v.put("RES_CONN_PARAMS", task.connParamsToJSON());
                } catch (Exception | Error e) {
                }

                if (task.isAddNew()) {
                    // SQLiteDatabase.insert returns -1 on failure. That is clamped to 0 so callers
                    // never see a negative id.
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
     * Returns true when THEME already exists, without checking its columns. The column order here
     * sets the indexes that loadAllUserThemes reads.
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
     * Returns every stored user theme, or an empty list when the database is closed. If a row
     * throws, the themes read before it are still returned.
     */
    @Override
    public List<Theme> loadAllUserThemes() {
        List<Theme> themes = new LinkedList<Theme>();
        try {
            if (this.db != null && this.db.isOpen()) {
                // The indexes follow TABLE_THEME_FLDS. Positions 1 (name), 14 (info font size) and
                // 25 are not read back into the Theme.
                Cursor c = this.db.query("THEME", TABLE_THEME_FLDS, null, null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Theme t = new Theme();
                    t.id = c.getLong(0);
                    // Boolean flags are stored as 1 or 0. Any value other than 1 reads as false.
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
     * A query on _ID decides between insert and update. A theme whose id has no row gets a new
     * row, and t.id is replaced by the new row id.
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

            // Density 1.0 keeps sizes as they are. For example, font size 18 becomes (int)(18 *
            // 1.0 + 0.5) = 18.
            ContentValues v = saveThemeToContentValues(t, 1.0f);
            if (v != null) {
                // If conversion failed, v is null and nothing is written.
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

    /**
     * Ids of 0 or below are rejected and return false. A positive id returns true whether or not a
     * row was deleted.
     */
    @Override
    public boolean clearUserTheme(long themeId) {
        if (themeId > 0 && this.db.isOpen()) {
            this.db.delete("THEME", "_ID=" + themeId, null);
            return true;
        }
        return false;
    }

    /**
     * Deletes all user themes but keeps the table.
     */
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
     * Sizes and gaps are multiplied by density and rounded half up. For example, size 18 at
     * density 1.5 gives (int)(27.0 + 0.5) = 27. NAME is never put, so it stays as stored or null
     * on insert.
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
            // The info font size is always the constant 15 scaled by density. The theme's own
            // value is not used.
            v.put("INFOFONTSIZE", (int) ((15 * density) + 0.5f));

            // Padding is stored without density scaling, unlike the font metrics above.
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

    /**
     * The preferences are reopened only when they were already open. If sp is null, loadSetting
     * then returns false.
     */
    @Override
    public boolean reloadSetting(ViewerSetting setting) {
        if (this.sp != null) {
            this.sp = null;
            this.sp = this.context.getSharedPreferences("kingSDK", Context.MODE_WORLD_READABLE);
        }
        return this.loadSetting(setting);
    }

    /**
     * The groups load in a fixed order. Each loader writes into the same setting object.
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
     * spe must be created before the save helpers run, because they all write into it. It is set
     * back to null after commit so no later write uses a spent editor.
     */
    @Override
    public boolean saveSetting(ViewerSetting setting) {
        if (this.sp == null)
            return false;

        this.spe = this.sp.edit();

        this.saveGlobSetting(setting);
        this.saveTextSetting(setting);
        this.saveDayTimeModeTextSetting(setting);
        this.saveNeightModeTextSetting(setting);
        this.savePicSetting(setting);
        this.saveHtmlSetting(setting);
        this.saveNetSetting(setting);

        // The result of commit is ignored here. This method returns true whenever sp exists.
        this.spe.commit();
        this.spe = null;
        return true;
    }

    /**
     * Checks whether the preferences file exists on disk, whether or not anything has been loaded.
     */
    public boolean settingExist() {
        String sharePrefPath = getPrefPath(this.context);
        return FileSystem.fileIsExist(sharePrefPath);
    }

    /**
     * Writes only the network group, and only when the preferences file already exists. Unlike
     * saveSetting, it returns the result of commit.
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
     * Writes global, work area, media, info area, toolbar and plugin settings into spe. The caller
     * must have set spe.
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
        // One duration is saved for all page effects, taken from the text next-page effect.
        this.putInt("sys_set_fx_duration", m.aniFXTxtNextPage.fxDuration);

        InfoArea i = s.infoArea;
        this.spe.putInt("sys_set_infoarea_font_size", i.infoFontSize);
        this.spe.putBoolean("sys_set_infoarea_show_bettery_icon", i.showBatteryIcon);

        Toolbar tb = s.toolbar;
        // Each toolbar array must hold at least 5 entries, or indexing throws.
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
     * Writes text reading settings into spe. The caller must have set spe.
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
        // The saved charset is always TextEncoding.DefaultAnsiCharsetName, not a value taken from
        // the setting.
        this.spe.putString("txt_set_common_def_charset_name", TextEncoding.DefaultAnsiCharsetName);
        // The minimum heap size is narrowed to int before it is stored.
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
        // The image name is stored only when an image is in use. Otherwise the key is written as
        // null.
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
        // The current theme selection comes from the static ThemePage.CUR_SEL_ID, not from the
        // setting.
        this.spe.putLong("txt_set_theme_cur_sel", ThemePage.CUR_SEL_ID);

        this.spe.putInt("txt_set_kb_vol_up", s.txtKeyboard.keyVolUp);
        this.spe.putInt("txt_set_kb_vol_down", s.txtKeyboard.keyVolDown);
    }

}
