/*
 * Builds a brightness row and one swatch per built-in theme, each drawn with its template's
 * background and text colour. The seek bar changes the brightness live while it is dragged and
 * saves once when released. A swatch tap takes the template, keeps the reader's current font and
 * margins in it and switches the day/night mode. It then applies the theme to the settings and
 * updates the viewer, the menu bars and the saved settings. refresh marks the swatch whose
 * template id matches the current theme's.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Reader panel for the page look: screen brightness and the built-in themes (four background
 * pictures and four colours). A theme changes colours and background only; font and margins stay.
 */
public class KReaderSetTheme extends KReaderPanel {

    private AndroidKJViewer viewer;
    private final SeekBar brightness;
    /**
     * One swatch per theme number from THEME_BEGIN to THEME_END inclusive; swatch i stands for
     * theme THEME_BEGIN + i.
     */
    private final TextView[] swatches = new TextView[Theme.THEME_END - Theme.THEME_BEGIN + 1];

    public KReaderSetTheme(Context context) {
        super(context, VERTICAL, 8);

        LinearLayout lightRow = new LinearLayout(context);
        lightRow.setOrientation(HORIZONTAL);
        lightRow.setGravity(Gravity.CENTER_VERTICAL);
        lightRow.addView(label("亮度"), new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.MATCH_PARENT));
        brightness = new SeekBar(context);
        // The range 0..100 is the scale of globSetting.screenLight, which refresh loads into the
        // bar.
        brightness.setMax(100);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // fromUser stops refresh's own setProgress call from setting the brightness again.
                if (fromUser && viewer != null) {
                    // 0 would black the screen out; 1 is the darkest usable level.
                    viewer.setBrightness(Math.max(1, value));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves once per drag rather than at every step.
                saveSetting(viewer);
            }
        });
        lightRow.addView(brightness, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        addView(lightRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        LinearLayout themeRow = new LinearLayout(context);
        themeRow.setOrientation(HORIZONTAL);
        for (int i = 0; i < swatches.length; i++) {
            final int themeNo = Theme.THEME_BEGIN + i;
            TextView sw = label("");
            sw.setGravity(Gravity.CENTER);
            Theme t = Theme.getThemeTemplate(themeNo);
            if (t != null) {
                // An image background needs a picture in BKG_IMG at the swatch's offset; when the
                // offset is past the end of that array, the swatch uses the template's colour
                // instead. A picture that fails to load shows grey.
                if (t.bkg.useImage && themeNo - Theme.THEME_BEGIN < Theme.BKG_IMG.length) {
                    try {
                        sw.setBackgroundResource(Theme.BKG_IMG[themeNo - Theme.THEME_BEGIN]);
                    } catch (Exception e) {
                        sw.setBackgroundColor(Color.GRAY);
                    }
                } else {
                    sw.setBackgroundColor(t.bkg.bkColor);
                }
                sw.setTextColor(t.font.color);
            }
            // Every swatch shows the same character; refresh swaps it for a check mark on the
            // current theme.
            sw.setText("文");
            sw.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyTemplate(themeNo);
                }
            });
            swatches[i] = sw;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1.0f);
            lp.leftMargin = lp.rightMargin = dp(4);
            themeRow.addView(sw, lp);
        }
        addView(themeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
    }

    public void setKJViewer(AndroidKJViewer viewer) {
        this.viewer = viewer;
    }

    private void applyTemplate(int themeNo) {
        // Does nothing without a viewer, settings or template.
        if (viewer == null || viewer.setting == null) {
            return;
        }
        Theme theme = Theme.getThemeTemplate(themeNo);
        Theme cur = viewer.setting.txtTheme;
        if (theme == null) {
            return;
        }
        if (cur != null) {
            // Only colours and background come from the template; font and margins stay.
            int color = theme.font.color;
            // The template's text colour and shadow are kept first, because the font is then
            // replaced with a clone of the current one and both are written back onto it.
            boolean shadow = theme.font.withShadow;
            theme.font = (TextFont) cur.font.clone();
            theme.font.color = color;
            theme.font.withShadow = shadow;
            // Margins are copied only when the current theme has them; otherwise the template's
            // own margins stay.
            if (cur.padding != null) {
                theme.padding.init(cur.padding);
            }
        }
        // The night template switches to night mode; any other one to day mode.
        viewer.setting.globSetting.readingFontMode = themeNo == Theme.THEME_NEIGHT ? 1 : 0;
        // The mode is set before the theme is applied and before the bottom bar's day/night label
        // is read back.
        viewer.setting.applyTheme(theme, false);
        viewer.fireChangeThemeEvent(null);
        // Without a frame, only the viewer and the settings change.
        if (viewer.getFrame() != null) {
            viewer.getFrame().refreshMenuBar();
            if (viewer.getFrame().getReaderBottomNew() != null) {
                viewer.getFrame().getReaderBottomNew().setnightModel(viewer.readingIsDaytimeMode());
            }
        }
        saveSetting(viewer);
        refresh();
    }

    @Override
    protected void refresh() {
        if (viewer != null && viewer.setting != null) {
            brightness.setProgress(viewer.setting.globSetting.screenLight);
            long curId = viewer.setting.txtTheme != null ? viewer.setting.txtTheme.id : 0;
            for (int i = 0; i < swatches.length; i++) {
                // Swatch i gets the check mark when the current theme id equals -(THEME_BEGIN +
                // i); with no text theme, curId is 0.
                swatches[i].setText(curId == -(Theme.THEME_BEGIN + i) ? "✓" : "文");
            }
        }
    }
}
