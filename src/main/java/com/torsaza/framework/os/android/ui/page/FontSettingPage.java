/*
 * Builds a scrolling page with a font choice and two switches for the current theme. The labels of
 * the choice row come from a string array resource, and FONT_NAMES gives the stored name at the
 * same index. Choosing the last entry opens the file browser activity for a font file and changes
 * nothing here. The switches write straight into the theme font and fire the theme change event.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * Chooses the reading font: a system typeface or a font file (picked with the file browser; the
 * reader takes the result under request 142), plus anti-flicker and shadow.
 */
public class FontSettingPage extends ScrollView {

    /**
     * names of the fonts listed in txt_set_theme_font_name_title, in its order; the last entry
     * picks a font file.
     */
    private static final String[] FONT_NAMES = {"Default", "sans-serif", "serif", "monospace", "sdcard"};

    /**
     * request code under which the reader takes the picked font file.
     */
    private static final int REQUEST_FONT_FILE = 142;

    private final AndroidKJViewer viewer;

    public FontSettingPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        LinearLayout page = SettingRows.newPage(ctx);
        String[] titles = ctx.getResources().getStringArray(R.array.txt_set_theme_font_name_title);
        TextFont font = viewer.setting.txtTheme.font;
        int current;
        // A font that is not a system font is shown as the last entry. A system font whose name
        // matches none of the list is shown as entry 0.
        if (!font.isSystemFont()) {
            current = FONT_NAMES.length - 1;
        } else {
            current = 0;
            // The loop stops before the last name, so "sdcard" is never matched as a system font
            // name. Matching ignores case, so a stored "Serif" selects index 2.
            for (int i = 0; i < FONT_NAMES.length - 1; i++) {
                if (FONT_NAMES[i].equalsIgnoreCase(font.name)) {
                    current = i;
                }
            }
        }
        SettingRows.addChoice(page, "字体", titles, current, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                // Any index at or past the last name opens the picker, so a resource array longer
                // than FONT_NAMES also leads here rather than reading past the array.
                if (which >= FONT_NAMES.length - 1) {
                    // The browser starts in the app's font folder with format filter 2. The result
                    // arrives under REQUEST_FONT_FILE and is handled by the reader activity.
                    Bundle param = OpenFileActivity.createInputParam(StorageService.getAppFontDir(), 1,
                            OpenFileActivity.getFileFormatFilter(2), 2);
                    Intent intent = new Intent(viewer.getActivity(), OpenFileActivity.class);
                    intent.putExtras(param);
                    viewer.getActivity().startActivityForResult(intent, REQUEST_FONT_FILE);
                } else {
                    // A system font is set through a clone given to changeFont, and the theme
                    // change event is fired after it.
                    TextFont f = (TextFont) viewer.setting.txtTheme.font.clone();
                    f.name = FONT_NAMES[which];
                    viewer.changeFont(f);
                    viewer.fireChangeThemeEvent(null);
                }
            }
        });
        SettingRows.addCheck(page, "防闪烁", font.isAntiFlicker, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These two flags are set on the live theme font with no clone, unlike the font
                // name.
                viewer.setting.txtTheme.font.isAntiFlicker = isChecked;
                viewer.fireChangeThemeEvent(null);
            }
        });
        SettingRows.addCheck(page, "文字阴影", font.withShadow, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewer.setting.txtTheme.font.withShadow = isChecked;
                viewer.fireChangeThemeEvent(null);
            }
        });
        addView(page);
    }
}
