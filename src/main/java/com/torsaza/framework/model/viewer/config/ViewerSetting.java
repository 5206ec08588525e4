/*
 * Groups every setting object the reader uses and derives the layout from them. getTextArea
 * combines the work area, page gaps, theme padding and info strip into the rectangle that text is
 * drawn in. setDefault resets each group for a screen density, and changeLayout and applyTheme
 * swap the text appearance. fullScreen is run-time state that setDefault leaves alone.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Rect;

/**
 * All settings of the reader, grouped: global, text reading, text themes (current, day, night),
 * typeset, gestures, keyboards, toolbar, info strip, work area, effects, HTML, pictures, plug-ins,
 * update times, plus the run-time full-screen state.
 */
public class ViewerSetting {
    /** Font size limits in pixels; set from the screen density at start-up. */
    public static final class Constant {
        /**
         * The two limits are not final, so they can change at run time; THE_MAX_FONT_SIZE is
         * fixed.
         */
        public static int MAX_FONT_SIZE = 40;
        public static int MIN_FONT_SIZE = 10;
        public static final int THE_MAX_FONT_SIZE = 100;

        private Constant() {
        }
    }

    public GlobSetting globSetting = new GlobSetting();
    public TextNormalSetting txtSetting = new TextNormalSetting();
    public Theme txtTheme = new Theme();
    public Theme txtDayTimeTheme = new Theme();
    public Theme txtNeightTheme = new Theme();
    public Theme picTheme = new Theme();
    public TextTypeset txtTypeset = new TextTypeset();
    public TextGestureSetting txtGesture = new TextGestureSetting();
    public Keyboard txtKeyboard = new Keyboard();
    public Keyboard picKeyboard = new Keyboard();
    public Toolbar toolbar = new Toolbar();
    public InfoArea infoArea = new InfoArea();
    public WorkArea workArea = new WorkArea();
    public MultimediaSetting mediaSetting = new MultimediaSetting();
    public HtmlSetting htmlSetting = new HtmlSetting();
    public PicNormalSetting picSetting = new PicNormalSetting();
    public PluginSetting pluginSetting = new PluginSetting();
    public UpdateSetting updateSetting = new UpdateSetting();
    public OfflineModeSetting offlineModeSeting = new OfflineModeSetting();

    /**
     * Starts true and changes only through enableFullScreenMode.
     */
    private boolean fullScreen = true;

    public ViewerSetting() {
        txtNeightTheme.setThemeTemplate(Theme.THEME_NEIGHT);
        picTheme.setPicDefault();
    }

    /** Sets the view area the reader draws in. */
    public void init(int x, int y, int w, int h) {
        // Width and height become the right and bottom edges: x 10 with w 460 gives right 470.
        workArea.area.init(x, y, x + w, y + h);
    }

    public boolean isFullScreenMode() {
        return fullScreen;
    }

    public void enableFullScreenMode(boolean enable) {
        fullScreen = enable;
    }

    /** The info strip shows in full screen when the text setting asks for it. */
    public boolean infoAreaIsVisible() {
        return fullScreen && txtSetting.showInfoInFullScreen;
    }

    /**
     * The text area: the work area less the page margins and the theme padding, and less the
     * info strip when it shows. With whole set, the whole work area.
     */
    public Rect getTextArea(boolean whole) {
        // Works on a copy, so the work area itself is never changed.
        Rect area = new Rect(workArea.area);
        if (whole) {
            return area;
        }
        Rect pad = txtTheme.padding;
        // Example: a work area of 0,0,480,800 with page gaps of 10 and padding of 5 on every side
        // gives 15,15,465,785. A visible 20-pixel strip then lowers the bottom to 765.
        area.left += workArea.pageHGap0 + pad.left;
        area.right -= workArea.pageHGap1 + pad.right;
        area.top += workArea.pageVGap0 + pad.top;
        area.bottom -= workArea.pageVGap1 + pad.bottom;
        if (infoAreaIsVisible()) {
            area.bottom -= infoArea.height();
        }
        // Clamping makes oversized margins give an empty rectangle instead of a negative width or
        // height.
        if (area.right < area.left) {
            area.right = area.left;
        }
        if (area.bottom < area.top) {
            area.bottom = area.top;
        }
        return area;
    }

    /** Leaves any scroll mode. */
    public void setNormalMode() {
        txtSetting.setNormalMode();
    }

    /** Takes over the text layout of src: its theme, typeset and page margins. */
    public void changeLayout(ViewerSetting src) {
        if (src == null || src == this) {
            return;
        }
        // Clones, so the two settings never share a theme or typeset object and later edits to one
        // leave the other alone.
        txtTheme = (Theme) src.txtTheme.clone();
        txtTypeset = (TextTypeset) src.txtTypeset.clone();
        workArea.pageHGap0 = src.workArea.pageHGap0;
        workArea.pageHGap1 = src.workArea.pageHGap1;
        workArea.pageVGap0 = src.workArea.pageVGap0;
        workArea.pageVGap1 = src.workArea.pageVGap1;
    }

    /**
     * Makes theme the current text theme. With keepFont the current font (face, size, gaps,
     * bold) stays and only colours and background change.
     */
    public void applyTheme(Theme theme, boolean keepFont) {
        if (theme == null) {
            return;
        }
        // The passed theme's font is overwritten in place, and that same object becomes txtTheme.
        // The caller's instance is changed and is shared from then on.
        if (keepFont) {
            // Saves the new theme's colour and shadow, because init copies the current font over
            // them.
            int color = theme.font.color;
            boolean shadow = theme.font.withShadow;
            theme.font.init(txtTheme.font);
            theme.font.color = color;
            theme.font.withShadow = shadow;
        }
        txtTheme = theme;
    }

    /** Scales the default text sizes and paddings to the screen density. */
    public void initTxtTheme(float density) {
        // Unlike setDefault, this neither resets nor scales the theme fonts.
        Theme.initDefThemePadding(density);
        infoArea.setDefault(density);
    }

    /** Resets every setting to its default for the given screen density. */
    public void setDefault(float density) {
        globSetting.setDefault();
        txtSetting.setDefault();
        Theme.initDefThemePadding(density);
        txtTheme.setTextDefault();
        scaleFont(txtTheme.font, density);
        // Cloned after scaling, so the day theme starts equal to the fresh text theme without
        // sharing it.
        txtDayTimeTheme = (Theme) txtTheme.clone();
        // A new night theme is built from its template and scaled, so scaleFont runs once on
        // unscaled sizes.
        txtNeightTheme = new Theme();
        txtNeightTheme.setThemeTemplate(Theme.THEME_NEIGHT);
        scaleFont(txtNeightTheme.font, density);
        picTheme.setPicDefault();
        txtTypeset.setDefault();
        txtGesture.setDefault();
        txtKeyboard.setDefault();
        picKeyboard.setDefault();
        toolbar.setDefTxtCmds();
        toolbar.setDefPicCmds();
        toolbar.setDefHtmlCmds();
        infoArea.setDefault(density);
        workArea.setDefault(density);
        mediaSetting.setDefault();
        htmlSetting.setDefault();
        picSetting.setDefault();
        pluginSetting.setDefault();
    }

    /**
     * Multiplies the current values, so it must run only on freshly reset fonts; run twice, sizes
     * grow by the square of the density. Example: size 17 at density 1.5 gives 17 × 1.5 + 0.5 =
     * 26.
     */
    private static void scaleFont(TextFont font, float density) {
        font.size = (int) (font.size * density + 0.5f);
        font.rowGap = (int) (font.rowGap * density + 0.5f);
        font.colGap = (int) (font.colGap * density + 0.5f);
    }
}
