/*
 * Static helpers with no state. Two switches map a viewer command code to a drawable and to a
 * string resource, falling back to a menu icon and a menu title. The bitmap helpers decode,
 * sample, scale and grey images. Scaling goes through scaleTo, which returns its input unchanged
 * when no scaling is needed, so callers recycle the source only when a new bitmap came back.
 * getScaledBkg reads the current text theme from ApplicationInfo.setting and turns a built-in
 * image, an image file or a plain colour into a bitmap of the requested size.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * Resources of the reader: the icon and title of each viewer command in the toolbars and the
 * toolbox, and the bitmaps of backgrounds scaled to the screen.
 */
public class ResourceManager {

    /**
     * @return the drawable shown for a viewer command
     */
    public static int getToolbarIcon(int cmd) {
        // Only three codes have their own icon; every other code, including ones that have a title
        // below, gets icon_menu.
        switch (cmd) {
            case 126:
                return R.drawable.kr_icon_bianma;
            case 136:
                return R.drawable.icon_mode_drag;
            case 144:
                return R.drawable.icon_night_mode;
            default:
                return R.drawable.icon_menu;
        }
    }

    /**
     * @return the string shown as the title of a viewer command
     */
    public static int getToolbarText(int cmd) {
        // Several codes share one title, such as 100 and 161; codes not listed get TBI_Menu.
        switch (cmd) {
            case 100:
            case 161:
                return R.string.chapter_shelf_batch_down;
            case 101:
                return R.string.tips_search_help;
            case 102:
                return R.string.quit_system_txt;
            case 103:
                return R.string.page_gesture;
            case 104:
                return R.string.anno_menu_bmark;
            case 107:
            case 134:
            case 168:
                return R.string.kr_new_reader_setting;
            case 109:
                return R.string.recent_page_open_sdcard;
            case 110:
                return R.string.feedback_title;
            case 119:
                return R.string.TBI_RotateScreen;
            case 126:
                return R.string.TBI_Charset;
            case 129:
                return R.string.TBI_Share;
            case 130:
                return R.string.inner_file_list_dlg_title;
            case 131:
                return R.string.TBI_SelectText;
            case 133:
            case 148:
                return R.string.page_screen;
            case 136:
                return R.string.turn_page_mode;
            case 137:
                return R.string.TBI_QuickSetting;
            case 139:
                return R.string.TBI_Html2Txt;
            case 140:
                return R.string.TBI_Txt2Html;
            case 141:
                return R.string.TBI_PinToStart;
            case 142:
                return R.string.page_typesetting;
            case 143:
                return R.string.page_font;
            case 144:
                return R.string.menu_seting_night;
            case 145:
                return R.string.TBI_ChineseCovertMode;
            case 146:
                return R.string.TBI_ResetSetting;
            case 147:
                return R.string.page_official_plugin;
            case 151:
                return R.string.page_assistant_seting;
            case 152:
                return R.string.theme_title_theme;
            case 153:
                return R.string.menu_book_detail;
            case 154:
                return R.string.menu_book_comment;
            case 156:
                return R.string.menu_fast_recharge;
            case 157:
                return R.string.common_web_user_center;
            case 158:
                return R.string.common_web_tel;
            case 160:
                return R.string.TBI_ChangePayMode;
            case 163:
                return R.string.menu_discount_center;
            case 164:
                return R.string.menu_days_free_books;
            case 165:
                return R.string.recent_page_book_store;
            case 166:
            case 167:
                return R.string.menu_classic_books;
            case 174:
                return R.string.TBI_Pic_ZoomMode;
            case 175:
                return R.string.TBI_PrevChapter;
            case 176:
                return R.string.TBI_ReadByComic;
            case 197:
                return R.string.update_immediately;
            default:
                return R.string.TBI_Menu;
        }
    }

    /**
     * @return the drawable resource scaled to fill the screen
     */
    public static Drawable createFullScreenDrawable(Context ctx, int resId) {
        Resources res = ctx.getResources();
        // decodeResource gives null for resources it cannot decode as a bitmap, such as XML
        // drawables, so those are returned unscaled as a Drawable.
        Bitmap bmp = BitmapFactory.decodeResource(res, resId);
        if (bmp == null) {
            return res.getDrawable(resId);
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        // Stretches the bitmap to the full display size without keeping the aspect ratio.
        Bitmap full = scaleTo(bmp, dm.widthPixels, dm.heightPixels);
        if (full != bmp) {
            // The decoded original is not needed once a scaled copy exists; when scaleTo returned
            // it unchanged, it must stay alive as the drawable's bitmap.
            bmp.recycle();
        }
        return new BitmapDrawable(res, full);
    }

    /**
     * decodes an image file, sampled down so that it is not much larger than the screen.
     *
     * @return null when the file cannot be decoded
     */
    public static Bitmap getAutoScaledBitmap(String imgName) {
        if (imgName == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgName, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        // Uses the system display metrics, not those of an activity; taking the max with 1 keeps
        // the loop below ending even when the metrics report 0.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int maxW = Math.max(dm.widthPixels, 1);
        int maxH = Math.max(dm.heightPixels, 1);
        int sample = 1;
        // Doubles the sample size while one more halving still leaves both sides at least the
        // screen size. A 4000x3000 image on a 720x1280 screen gets sample 2 (2000x1500), because
        // sample 4 would give 750 rows, which is under 1280.
        while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(imgName, opts);
    }

    /**
     * @return the bitmap scaled to the activity's screen size, or bmp itself when it has that size
     */
    public static Bitmap createFullScreenBitmap(Activity act, Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // This method never recycles bmp; a scaled copy and the source both stay with the caller.
        return scaleTo(bmp, dm.widthPixels, dm.heightPixels);
    }

    /**
     * @return a grey copy of the bitmap, or null when it cannot be made
     */
    public static Bitmap createGrayBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        try {
            Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(gray);
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 removes all colour and leaves each pixel's brightness.
            cm.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(src, 0, 0, paint);
            return gray;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
        // A null source or a non-positive size returns the source unchanged, so the result can be
        // null.
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, width, height, filter);
    }

    /**
     * @return the current reading background (image or colour) as a bitmap of the given size
     */
    public static Bitmap getScaledBkg(Context ctx, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        TextBackground bkg = null;
        // With no setting or no text theme, bkg stays null and the result is plain white.
        if (ApplicationInfo.setting != null && ApplicationInfo.setting.txtTheme != null) {
            bkg = ApplicationInfo.setting.txtTheme.bkg;
        }
        Bitmap src = null;
        if (bkg != null) {
            int imgRes = bkg.getBkImageRes();
            // Values 1 to BKG_IMG.length name a built-in image, indexed from 0, so value 1 decodes
            // BKG_IMG[0]. Any other value falls to the image file, which is used only when
            // useImage is set and a path is given.
            if (imgRes >= 1 && imgRes <= Theme.BKG_IMG.length) {
                src = BitmapFactory.decodeResource(ctx.getResources(), Theme.BKG_IMG[imgRes - 1]);
            } else if (bkg.useImage && bkg.getBkImage() != null) {
                src = getAutoScaledBitmap(bkg.getBkImage());
            }
        }
        if (src != null) {
            Bitmap scaled = scaleTo(src, width, height);
            if (scaled != src) {
                // Recycles the decoded source only when scaleTo made a copy, because otherwise the
                // source is the returned bitmap.
                src.recycle();
            }
            return scaled;
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Reached when nothing was decoded, including an image file that failed to load; the
        // bitmap is filled with the theme colour, or opaque white when there is no theme.
        bmp.eraseColor(bkg != null ? bkg.bkColor : 0xFFFFFFFF);
        return bmp;
    }

    private static Bitmap scaleTo(Bitmap bmp, int width, int height) {
        // Returns the same object when the size already matches or the target size is not
        // positive; callers compare by identity before recycling.
        if (width <= 0 || height <= 0 || (bmp.getWidth() == width && bmp.getHeight() == height)) {
            return bmp;
        }
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }
}
