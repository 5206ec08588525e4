/*
 * Builds a scrolling settings page whose rows change the current theme's background in place, on
 * viewer.setting.txtTheme.bkg. Each change then fires the theme change event. The colour and fill
 * rows edit the colour, and the paper row picks an image by a 1-based number. The last row opens
 * the image selector; the picked picture arrives under REQUEST_BKG_IMAGE and is taken by the
 * reader.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;

/**
 * Background of the reading page: a colour (flat or gradient), one of the built-in paper images,
 * or a picture from the gallery (the reader takes it under request 152).
 */
public class AdjustBkgPage extends ScrollView {

    /**
     * The labels follow the order of the fill mode values. Index i is stored as bkcFillMode i, so
     * 0 is the flat colour.
     */
    private static final String[] FILL_MODES = {"纯色", "渐变：左下到右上", "渐变：右下到左上", "渐变：左上到右下",
            "渐变：右上到左下", "渐变：下到上", "渐变：上到下", "渐变：左到右", "渐变：右到左"};
    private static final String[] IMAGES = {"纸张一", "纸张二", "纸张三", "纸张四"};

    /**
     * request code under which the reader takes the picked background picture.
     */
    private static final int REQUEST_BKG_IMAGE = 152;

    private final AndroidKJViewer viewer;

    public AdjustBkgPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(final Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        final TextBackground bkg = viewer.setting.txtTheme.bkg;
        SettingRows.addButton(page, "背景颜色", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIFactory.showColorDlg(ctx, viewer.setting.txtTheme.bkg.bkColor, R.string.txt_set_theme_bkg_color, false,
                        new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void onColorChanged(int color) {
                                viewer.setting.txtTheme.bkg.setBkColor(color);
                                viewer.fireChangeThemeEvent(null);
                            }
                        });
            }
        });
        // A stored fill mode outside the list (negative, or 9 and above) is shown as the first
        // entry, so the row always starts on a valid label.
        int fill = bkg.bkcFillMode >= 0 && bkg.bkcFillMode < FILL_MODES.length ? bkg.bkcFillMode : 0;
        SettingRows.addChoice(page, "颜色填充", FILL_MODES, fill, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                TextBackground b = viewer.setting.txtTheme.bkg;
                b.bkcFillMode = which;
                // The current colour is applied again through setBkColor right after the mode
                // changes, so the new mode is used with it before the event fires.
                b.setBkColor(b.bkColor);
                viewer.fireChangeThemeEvent(null);
            }
        });
        int img = bkg.getBkImageRes();
        // Image numbers start at 1. A stored value of 3 selects row index 2, and any value outside
        // 1 to BKG_IMG.length selects no row (-1).
        SettingRows.addChoice(page, "背景纸张", IMAGES, img >= 1 && img <= Theme.BKG_IMG.length ? img - 1 : -1,
                new SettingRows.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        // The row index is turned back into the 1-based image number, so row 0
                        // stores 1.
                        viewer.setting.txtTheme.bkg.setBkImageRes(which + 1);
                        viewer.fireChangeThemeEvent(null);
                    }
                });
        SettingRows.addButton(page, "选择图片作为背景", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector is started with REQUEST_BKG_IMAGE. Nothing changes here; the result
                // goes to the reader activity.
                FileList.showImageSelector(viewer.getActivity(), REQUEST_BKG_IMAGE);
            }
        });
        addView(page);
    }
}
