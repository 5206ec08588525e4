/*
 * Builds a scrolling page of font rows bound to the current theme's font. It keeps the size bar,
 * row gap bar and bold box, so refresh can load another theme's values into them. Changes to size,
 * row gap and bold go through a cloned TextFont passed to viewer.changeFont. The colour is set on
 * the live font and announced with fireChangeThemeEvent.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;

/**
 * Adjusts the reading font of the current theme: size, line spacing, colour and bold.
 */
public class AdjustFontPage extends ScrollView {

    /**
     * The row gap bar runs from 0 to this value.
     */
    private static final int MAX_ROW_GAP = 40;

    private final AndroidKJViewer viewer;
    private SeekBar sizeBar;
    private SeekBar rowGapBar;
    private CheckBox boldCheck;
    /**
     * True while refresh sets the controls, so the bold listener does not treat a change made in
     * code as a user edit.
     */
    private boolean refreshing = false;

    public AdjustFontPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(final Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        TextFont font = viewer.setting.txtTheme.font;
        sizeBar = SettingRows.addFontSize(page, viewer);
        rowGapBar = SettingRows.addSeek(page, "行距", 0, MAX_ROW_GAP, font.rowGap, new SettingRows.OnValueListener() {
            @Override
            public String onValue(int value, boolean fromUser) {
                // Only changes flagged fromUser reach the font, so setProgress called from refresh
                // does not call changeFont.
                if (fromUser) {
                    // The copy is edited, and the theme font is left unchanged until changeFont
                    // receives the copy.
                    TextFont f = (TextFont) viewer.setting.txtTheme.font.clone();
                    f.rowGap = value;
                    viewer.changeFont(f);
                }
                return Integer.toString(value);
            }
        });
        boldCheck = SettingRows.addCheck(page, "粗体", font.isBold, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!refreshing) {
                    TextFont f = (TextFont) viewer.setting.txtTheme.font.clone();
                    f.isBold = isChecked;
                    viewer.changeFont(f);
                }
            }
        });
        SettingRows.addButton(page, "字体颜色", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIFactory.showColorDlg(ctx, viewer.setting.txtTheme.font.color, R.string.theme_title_font, false,
                        new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void onColorChanged(int color) {
                                // Unlike the other rows, the colour is written straight into the
                                // live theme font with no clone and no changeFont call.
                                viewer.setting.txtTheme.font.color = color;
                                viewer.fireChangeThemeEvent(null);
                            }
                        });
            }
        });
        addView(page);
    }

    /**
     * shows the values of the current theme again (after another theme was chosen).
     */
    public void refresh() {
        TextFont font = viewer.setting.txtTheme.font;
        refreshing = true;
        // The size bar's progress is offset by SettingRows.MIN_FONT_SIZE. If the minimum were 10,
        // a font size of 20 would sit at progress 10.
        sizeBar.setProgress(font.size - SettingRows.MIN_FONT_SIZE);
        rowGapBar.setProgress(font.rowGap);
        // setChecked calls the listener when the state changes, which is why refreshing is raised
        // around these calls.
        boldCheck.setChecked(font.isBold);
        refreshing = false;
    }
}
