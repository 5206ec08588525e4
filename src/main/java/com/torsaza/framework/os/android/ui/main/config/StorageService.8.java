package com.torsaza.framework.os.android.ui.main.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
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
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.ui.page.ThemePage;

/**
 * Reads and writes the viewer settings through SharedPreferences. Saving goes through the editor
 * spe, so nothing is persisted until that editor is committed or applied. Loading writes each
 * value back into the ViewerSetting it is given, and a field's current value is the fallback when
 * its key is absent.
 */
public final class StorageService implements IViewerSettingDao {
    private Context context;
    private SharedPreferences sp;
    private SharedPreferences.Editor spe;

    /**
     * Writes the daytime text theme under "daytime_"-prefixed keys. The key names must match those
     * read in loadDayTimeModeSetting.
     */
    private void saveDayTimeModeTextSetting(ViewerSetting s) {
        TextBackground tb = s.txtDayTimeTheme.bkg;
        spe.putInt("daytime_txt_set_theme_bkg_color_v2", tb.bkColor);
        putInt("daytime_txt_set_theme_bkg_color_fill_mode_v2", tb.bkcFillMode);
        spe.putBoolean("daytime_txt_set_theme_bkg_use_img_v2", tb.useImage);
        // Writing null for a string removes the key in SharedPreferences. When no image is used,
        // the stored name therefore disappears, and loading keeps the field's current imgName.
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
     * Night counterpart of saveDayTimeModeTextSetting, using "neight_" as the key prefix.
     */
    private void saveNeightModeTextSetting(ViewerSetting s) {
        TextBackground tb = s.txtNeightTheme.bkg;
        spe.putInt("neight_txt_set_theme_bkg_color_v2", tb.bkColor);
        putInt("neight_txt_set_theme_bkg_color_fill_mode_v2", tb.bkcFillMode);
        spe.putBoolean("neight_txt_set_theme_bkg_use_img_v2", tb.useImage);
        // Same rule as the daytime theme: without an image the stored name is removed rather than
        // kept.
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

    private void savePicSetting(ViewerSetting s) {
        PicNormalSetting pns = s.picSetting;
        putInt("pic_set_open_mode", pns.picOpenMode);
        putInt("pic_set_align_mode", pns.picAlignMode);
        // The key name says comic mode, but the value stored is keepLastZoomScale. The loader must
        // use the same key.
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

    private void saveNetSetting(ViewerSetting s) {
        UpdateSetting us = s.updateSetting;
        // All values in this block are stored as longs and must be read back with getLong.
        spe.putLong("update_time", us.lastUpdateTime);
        // shelfShowMode is stored as a long alongside the timestamps, so it must be read back with
        // getLong.
        spe.putLong("shelf_show_mode", us.shelfShowMode);
        spe.putLong("check_notification_time", us.lastCheckNotificationTime);
        spe.putLong("enter_bookstore_time", us.lastEnterBookStoreTime);
        spe.putLong("check_upload_book_time", us.lastUploadBookTime);
    }

    private void loadGlobSetting(ViewerSetting s) {
        GlobSetting gs = s.globSetting;

        float brig = -1;
        // Any Exception or Error is swallowed, so loading always goes on and brig stays -1. That
        // includes a ClassCastException when context is not an Activity.
        try {
            brig = AndroidHardware
                    .getActivityBrightness((Activity) context);
        } catch (Exception e) {
        } catch (Error e) {
        }

        // Converts the brightness fraction to a percentage, truncating toward zero: 0.555 becomes
        // 55. The value -1 passes through unchanged, as a marker that no activity brightness was
        // obtained.
        int defLight = (int) (brig == -1 ? -1 : 100 * brig);
        gs.screenMode = getInt("sys_set_common_screen_mode",
                gs.screenMode);
        gs.screenCanSuspend = getInt("sys_set_common_keep_screen_on",
                gs.screenCanSuspend);
        // Unlike its neighbours, this default is the current activity brightness rather than the
        // field's own value.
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
        // A missing key yields 0, not the field's existing value.
        gs.readingFontMode = getInt("sys_set_screen_reading_mode", 0);
        // 加载缺省手势
        TextGestureSetting tgs = s.txtGesture;
        // Gestures are reset here and only overridden later by loadTextSetting. Running that
        // method before this one would lose the stored gesture values.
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
        // The animation setters run only after all four fx types are read, so they receive the
        // stored types rather than the defaults.
        mts.setTxtTurnPageAni(mts.aniFXTxtNextPage.fxType);
        mts.setPicTurnPageAni(mts.aniFXPicNextPage.fxType);
        mts.setNavigationAni(mts.aniFXNavigateFront.fxType);
        // 400 is the fallback duration when nothing is stored.
        int aniFXDuration = getInt("sys_set_fx_duration", 400);
        mts.setDuration(aniFXDuration);

        s.infoArea.showBatteryIcon = sp.getBoolean(
                "sys_set_infoarea_show_bettery_icon",
                s.infoArea.showBatteryIcon);

        Toolbar tb = s.toolbar;
        // Each toolbar holds five command slots. The keys are numbered 1 to 5 for array indexes 0
        // to 4.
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
        // A missing key yields 0, not the field's existing value. This value is read among the
        // text settings but stored in globSetting.
        gs.vmMinHeapSize = getInt("sys_set_common_reading_cache", 0);
        tns.autoNextFile = sp.getBoolean("txt_set_common_auto_next_file", tns.autoNextFile);
        tns.saveLastLine = sp.getBoolean("txt_set_common_keep_last_line", tns.saveLastLine);
        // This is a static field, so the loaded charset affects every TextEncoding user, not just
        // this ViewerSetting.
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
        // A stored image is kept only if its name is non-null and it is either a built-in resource
        // or an existing file. Otherwise the theme falls back to template 4 once the font has been
        // read.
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
        // This is a static field on ThemePage, so loading changes it for the whole process.
        ThemePage.CUR_SEL_ID = sp.getLong("txt_set_theme_cur_sel",
                ThemePage.CUR_SEL_ID);

        s.txtKeyboard.keyVolUp = sp.getInt("txt_set_kb_vol_up", s.txtKeyboard.keyVolUp);
        s.txtKeyboard.keyVolDown = sp.getInt("txt_set_kb_vol_down", s.txtKeyboard.keyVolDown);
        // The picture viewer has no volume-key entries of its own; it always mirrors the text
        // keyboard's volume-key values.
        s.picKeyboard.keyVolUp = s.txtKeyboard.keyVolUp;
        s.picKeyboard.keyVolDown = s.txtKeyboard.keyVolDown;
    }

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
        // Same image check as the plain text theme. On failure the template is applied to
        // txtTheme, not txtDayTimeTheme.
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
        // Falls back to the global screen light, so loadGlobSetting must run before this method or
        // the default is whatever screenLight held before loading.
        s.txtDayTimeTheme.screenLight = sp.getInt("daytime_screenlight",
                s.globSetting.screenLight);
    }

}
