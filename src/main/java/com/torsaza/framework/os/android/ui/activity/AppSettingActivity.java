/*
 * Settings screen for the text theme, built on PreferenceActivity: values live in the "kingSDK"
 * shared-preferences file and are shown through widgets that initUI looks up by key.
 * updatePreference reads each stored theme value over the Theme defaults and pushes it into the
 * widgets, and it runs again after any change the framework does not redraw by itself. Picking a
 * background image or an external font leaves the screen through startActivityForResult, and
 * onActivityResult writes the picked path back. onStop disables the widgets and drops the
 * listeners, and onResume restores them, so the listeners are live only while the activity is
 * visible.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.preference.ColorPickerPreference2;
import com.torsaza.framework.os.android.ui.preference.ListDescPreference;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

public class AppSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private static final String KEY_TXT_SET_THEME_ANNO_BKC = "txt_set_theme_anno_bkc";

    /**
     * Request code for the system image picker, which onActivityResult answers. The same value is
     * also passed to OpenFileActivity.createInputParam when a font file is chosen.
     */
    private static final int ID_TXT_SET_THEME_BKG_IMG = 1;
    private static final String KEY_TXT_SET_THEME_SEL_TC = "txt_set_theme_sel_tc";
    private static final String KEY_TXT_SET_THEME_SEL_BKC = "txt_set_theme_sel_bkc";
    private static final String KEY_TXT_SET_THEME_BKC_FILL_MODE = "txt_set_theme_bkg_color_fill_mode_v2";
    private static final String KEY_TXT_SET_THEME_FONT_COLOR = "txt_set_theme_font_color_v2";
    private static final String KEY_TXT_SET_THEME_BKG_COLOR = "txt_set_theme_bkg_color_v2";
    private static final String KEY_TXT_SET_THEME_BKG_USE_IMG = "txt_set_theme_bkg_use_img_v2";
    private static final String KEY_TXT_SET_THEME_BKG_IMG = "txt_set_theme_bkg_img_v2";
    private static final String KYE_TXT_SET_THEME_FONT_NAME = "txt_set_theme_font_name";

    /**
     * Font name to fall back to. updatePreference uses it when no font is stored, and the font
     * branch of onActivityResult writes it back on cancel, so it must hold the value from before
     * the font list changed.
     */
    private String oldFontName = "Default";
    private ColorPickerPreference2 fontColorPreference;
    private CheckBoxPreference bkgUseImgPreference;
    private ColorPickerPreference2 bkgColorPreference;
    private Preference bkgImgPreference;
    private Preference bkcFillModePreference;
    private ListDescPreference fontNamePreference;

    private ColorPickerPreference2 selBkgColorPreference;
    private ColorPickerPreference2 selFontColorPreference;
    private ColorPickerPreference2 annoBkgColorPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // this file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("kingSDK");

        // ApplicationInfo.saveSetting runs only when StorageService exists and reports no settings
        // yet. A null StorageService skips it.
        if (StorageService.instance() != null && !StorageService.instance().settingExist()) {
            ApplicationInfo.saveSetting();
        }
        addPreferencesFromResource(R.xml.preferences);
        // initUI depends on the preference tree added on the line above, because findPreference
        // finds nothing before it.
        initUI();
    }


    @Override
    public void onResume(){
        super.onResume();
        // Reverses onStop. The background colour and fill mode stay disabled while the use-image
        // box is checked, the other widgets are enabled, and the three listeners removed in onStop
        // are registered again.
        bkgUseImgPreference.setEnabled(true);
        bkgColorPreference.setEnabled(!bkgUseImgPreference.isChecked());
        fontColorPreference.setEnabled(true);

        selBkgColorPreference.setEnabled(true);
        selFontColorPreference.setEnabled(true);
        annoBkgColorPreference.setEnabled(true);

        bkgImgPreference.setEnabled(true);
        bkcFillModePreference.setEnabled(!bkgUseImgPreference.isChecked());

        fontNamePreference.setEnabled(true);

        bkgImgPreference.setOnPreferenceClickListener(this);
        bkgUseImgPreference.setOnPreferenceChangeListener(this);
        fontNamePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Keys are matched ignoring case. Returning true at the end lets the preference accept
        // newValue in every branch.
        String key = preference.getKey();
        if (key.compareToIgnoreCase(KYE_TXT_SET_THEME_FONT_NAME) == 0) {
            String fontNName = (String) newValue;
            // Taken before the change is applied, so the font branch of onActivityResult can
            // restore it when the file picker is cancelled.
            oldFontName = fontNamePreference.getValue();            // 取消后恢复旧的字体
            if (fontNName.equalsIgnoreCase("sdcard")) {             // 打开外部字体
                // The "sdcard" entry opens OpenFileActivity on the app font directory with filter
                // 2. The result comes back under request code 109, which either stores the picked
                // file or restores oldFontName.
                Bundle param = OpenFileActivity.createInputParam(StorageService.getAppFontDir(), ID_TXT_SET_THEME_BKG_IMG,
                        OpenFileActivity.getFileFormatFilter(2), 2);
                Intent intent = new Intent(this, OpenFileActivity.class);
                intent.putExtras(param);
                startActivityForResult(intent, 109);
            } else {
                // For a listed font the value is set directly, and updatePreference redraws the
                // description and the summary.
                fontNamePreference.setValue(fontNName);
                updatePreference();
            }
        } else if (key.compareToIgnoreCase(KEY_TXT_SET_THEME_BKG_USE_IMG) == 0) {
            Boolean v = (Boolean) newValue;
            // Checking the use-image box disables the colour and fill-mode widgets, and unchecking
            // enables them. The cast expects the Boolean that a CheckBoxPreference supplies.
            bkgColorPreference.setEnabled(!v);
            bkcFillModePreference.setEnabled(!v);
        } else if (key.compareToIgnoreCase(KEY_TXT_SET_THEME_BKG_IMG) == 0) {
            if (newValue != null) {
                bkgImgPreference.setSummary((String)newValue);
            } else {
                // A null value resets the summary to the default prompt text.
                bkgImgPreference.setSummary(R.string.txt_set_theme_bkg_img_summary);
            }
        }

        return true;
    }

    /**
     * Requires addPreferencesFromResource to have run. Each cast must match the preference type
     * declared under that key in the XML, otherwise a ClassCastException is thrown here.
     */
    private void initUI() {
        PreferenceScreen pref = this.getPreferenceScreen();

        bkgColorPreference = (ColorPickerPreference2) pref.findPreference(KEY_TXT_SET_THEME_BKG_COLOR);
        bkcFillModePreference = (Preference)pref.findPreference(KEY_TXT_SET_THEME_BKC_FILL_MODE);
        fontColorPreference = (ColorPickerPreference2) pref.findPreference(KEY_TXT_SET_THEME_FONT_COLOR);
        selBkgColorPreference = (ColorPickerPreference2) pref.findPreference(KEY_TXT_SET_THEME_SEL_BKC);
        selFontColorPreference = (ColorPickerPreference2) pref.findPreference(KEY_TXT_SET_THEME_SEL_TC);
        annoBkgColorPreference =(ColorPickerPreference2) pref.findPreference(KEY_TXT_SET_THEME_ANNO_BKC);

        bkgUseImgPreference = (CheckBoxPreference) pref.findPreference(KEY_TXT_SET_THEME_BKG_USE_IMG);
        fontNamePreference = (ListDescPreference) pref.findPreference(KYE_TXT_SET_THEME_FONT_NAME);
        bkgImgPreference = (Preference) pref.findPreference(KEY_TXT_SET_THEME_BKG_IMG);
        // Registered here as well as in onResume. Setting the same listener again simply replaces
        // it.
        bkgImgPreference.setOnPreferenceClickListener(this);
        bkgUseImgPreference.setOnPreferenceChangeListener(this);
        fontNamePreference.setOnPreferenceChangeListener(this);
        updatePreference();
    }

    /**
     * Builds a fresh Theme so each missing key falls back to the Theme default. The font name is
     * the exception and falls back to oldFontName.
     */
    private void updatePreference() {
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        Theme old = new Theme();

        old.bkg.useImage = sp.getBoolean(KEY_TXT_SET_THEME_BKG_USE_IMG, old.bkg.useImage);
        old.bkg.imgName = sp.getString(KEY_TXT_SET_THEME_BKG_IMG, old.bkg.imgName);
        old.bkg.bkColor = sp.getInt(KEY_TXT_SET_THEME_BKG_COLOR, old.bkg.bkColor);
        // The fill mode is stored as a string and parsed through getInt.
        old.bkg.bkcFillMode = getInt(sp, KEY_TXT_SET_THEME_BKC_FILL_MODE, old.bkg.bkcFillMode);
        old.font.color = sp.getInt(KEY_TXT_SET_THEME_FONT_COLOR, old.font.color);
        old.font.name = sp.getString(KYE_TXT_SET_THEME_FONT_NAME, oldFontName);

        old.selTheme.bkgColor = sp.getInt(KEY_TXT_SET_THEME_SEL_BKC, old.selTheme.bkgColor);
        old.selTheme.txtColor = sp.getInt(KEY_TXT_SET_THEME_SEL_TC, old.selTheme.txtColor);
        old.selTheme.annoBkgColor = sp.getInt(KEY_TXT_SET_THEME_ANNO_BKC, old.selTheme.annoBkgColor);

        bkgUseImgPreference.setChecked(old.bkg.useImage);
        bkgColorPreference.setEnabled(!old.bkg.useImage);
        bkcFillModePreference.setEnabled(!old.bkg.useImage);
        bkgColorPreference.setColor(old.bkg.bkColor);
        fontColorPreference.setColor(old.font.color);

        selBkgColorPreference.setColor(old.selTheme.bkgColor);
        selFontColorPreference.setColor(old.selTheme.txtColor);
        annoBkgColorPreference.setColor(old.selTheme.annoBkgColor);

        // A null image name shows the default summary text instead of a path.
        String imgName = old.bkg.getBkImage();
        bkgImgPreference.setSummary(imgName == null ? getString(R.string.txt_set_theme_bkg_img_summary) : imgName);

        String fontNames[] = getResources().getStringArray(R.array.txt_set_theme_font_name_title); // 字库列表标题
        if (fontNames != null) {
            if (!old.font.isSystemFont()) {
                fontNamePreference.setDesc(fontNames[fontNames.length - 1]);
                fontNamePreference.setSummary(old.font.name.substring(7));                      // 去掉 "file://" 前缀
            } else {
                fontNamePreference.setDesc(old.font.name);
                String des = getString(R.string.txt_set_theme_font_name_summary);
                fontNamePreference.setSummary(des);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            // Only the background image entry reacts. The chooser accepts any image type and
            // answers with request code ID_TXT_SET_THEME_BKG_IMG. If it cannot start, the
            // exception message is shown as a toast.
            if (preference.getKey().compareToIgnoreCase(KEY_TXT_SET_THEME_BKG_IMG) == 0) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, null), ID_TXT_SET_THEME_BKG_IMG);

            }
        } catch (Exception ex) {
            ToastHelper.show(this, ex.getMessage());
        }
        // Returning true marks the click as handled for every preference.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every widget is disabled and the listeners are dropped until onResume restores them.
        bkgUseImgPreference.setEnabled(false);
        bkgColorPreference.setEnabled(false);
        fontColorPreference.setEnabled(false);

        selBkgColorPreference.setEnabled(false);
        selFontColorPreference.setEnabled(false);
        annoBkgColorPreference.setEnabled(false);

        bkgImgPreference.setEnabled(false);
        bkcFillModePreference.setEnabled(false);

        fontNamePreference.setEnabled(false);

        bkgImgPreference.setOnPreferenceClickListener(null);
        bkgUseImgPreference.setOnPreferenceChangeListener(null);
        fontNamePreference.setOnPreferenceChangeListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ID_TXT_SET_THEME_BKG_IMG : {           //设置背景图
                // Any result other than RESULT_CANCELED counts as a pick. The chosen URI is
                // resolved to a file path through the MediaStore DATA column.
                if (resultCode != RESULT_CANCELED) {
                    Uri u = intent.getData();
                    if(u != null){
                        try{
                            Cursor cursor = getContentResolver().query(u, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                            cursor.moveToFirst();
                            SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
                            SharedPreferences.Editor editor = settings.edit();
                            String path = cursor.getString(0);
                            // The use-image flag and the path are written together with commit,
                            // which writes synchronously, and then the summary shows the path. Any
                            // Error or Exception in this block is swallowed, so stored settings
                            // stay as they were if it fails before commit.
                            editor.putBoolean(KEY_TXT_SET_THEME_BKG_USE_IMG, true);
                            editor.putString(KEY_TXT_SET_THEME_BKG_IMG, path);
                            editor.commit();
                            bkgImgPreference.setSummary(path);
                            cursor.close();
                        }catch (Error e){
                        }    catch (Exception e){
                        }


                    }
                }
                break;
            }
            case 109:{                 // 设置字体
                if (resultCode != RESULT_CANCELED) {
                    String filePath = intent.getStringExtra("OP_OPEN_FILE_PATH");
                    oldFontName = "file://" + filePath;
                }
                // Runs on cancel too, so the value set by the list change is replaced by the font
                // saved in onPreferenceChange before the change.
                fontNamePreference.setValue(oldFontName);
                updatePreference();     //setValue 之后需要再刷新一次显示
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fill mode is stored as a string, so the default is turned into a string and the result is
     * parsed back. For example, no stored value and a default of 2 gives "2" and then 2. A
     * non-numeric stored string makes parseInt throw NumberFormatException.
     */
    private int getInt(SharedPreferences sp, String key, int defVal) {
        return Integer.parseInt(sp.getString(key, Integer.toString(defVal)));
    }
}
