/*
 * Exercises the reader's local file work through its screens. It covers scanning storage for books
 * and importing them to the shelf, and the file browser's rename, delete, folder and jump actions.
 * It also covers choosing a font file from the reading settings, settings backup and restore, and
 * the cache cleaner. Each test starts from a fresh install, writes files with AppTestSupport or
 * java.io, launches the home screen and drives it by visible text through the helpers at the end,
 * which click and then settle queued work. A screen started by another is fetched with startedBy
 * and handed back with returned, so its result reaches the caller as it would in a running app.
 */
package com.torsaza.framework.os.android.ui.activity;

import static com.torsaza.framework.hd.Home2ActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.Reader;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The local-file jobs: the scan for books and their import into the shelf (from the shelf's menu
 * and from the file browser), the file browser (open, rename, delete, folders, other readers'
 * folders, picking a font for the reading settings), backup and restore of the settings, and the
 * cache cleaner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class LocalFilesTest {
    /**
     * Each test sets this, directly or through moreOptions, before it calls menu, which reads it.
     */
    private Activity home;

    @Before
    public void setUp() {
        // Runs before each test, so every test gets its own install and storage.
        AppTestSupport.install();
    }

    @Test
    public void scanFiltersByFormatAndSizeAndImportsToShelf() {
        AppTestSupport.writeBook("Alpha.txt", "text of Alpha", "UTF-8");
        AppTestSupport.writeBook("Beta.txt", "text of Beta", "UTF-8");
        AppTestSupport.writeBook("Gamma.pdf", "%PDF-1.4", "UTF-8");
        // Huge holds 120 × 1024 = 122880 bytes, against 12 or 13 bytes for the other books, so the
        // size filter and the size sort can tell them apart.
        AppTestSupport.writeBook("Huge.txt", "x".repeat(120 * 1024), "UTF-8");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);

        menu("导入图书");
        clickInDialog("扫描本地图书导入");
        Activity scan = AppTestSupport.startedBy(home);
        assertTrue(scan instanceof ImportBook2Activity);

        tap(scan, R.id.format_filter);
        clickInDialog("TXT");
        tap(scan, R.id.file_size_filter);
        clickInDialog("< 100K");
        tap(scan, R.id.fast_search_btn);
        AppTestSupport.settle(1000);
        // After the TXT format filter and the size filter, the scan is expected to list only Huge;
        // Gamma.pdf is excluded by format.
        assertEquals(List.of("Huge"), rows(scan, R.id.book_list));

        tap(scan, R.id.reset);
        tap(scan, R.id.file_size_filter);
        clickInDialog("不限");
        tap(scan, R.id.result_sort_type);
        clickInDialog("从大到小");
        tap(scan, R.id.fast_search_btn);
        AppTestSupport.settle(1000);
        // The order is by size, largest first: Huge at 122880 bytes, Alpha at 13 and Beta at 12.
        assertEquals(List.of("Huge", "Alpha", "Beta"), rows(scan, R.id.book_list));

        tap(scan, R.id.menu0);
        clickInDialog(scan.getString(R.string.common_select_all));
        tap(scan, R.id.import_file);
        AppTestSupport.settle(1000);
        // Imported books drop out of the result list, so importing all selected rows leaves the
        // list empty.
        assertEquals(List.of(), rows(scan, R.id.book_list));
        key(scan, KeyEvent.KEYCODE_BACK);
        // The back key finishes the scan with RESULT_OK, and returned then hands that result to
        // the shelf.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // the shelf shows them when the import screen has closed
        AppTestSupport.returned(scan, home);
        AppTestSupport.settle(300);
        assertEquals(List.of("Huge", "Alpha", "Beta"), shelf(home));
    }

    @Test
    public void browserRenamesDeletesAndOpensBooks() {
        File alpha = AppTestSupport.writeBook("Alpha.txt", "text of Alpha", "UTF-8");
        File beta = AppTestSupport.writeBook("Beta.txt", "text of Beta", "UTF-8");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        menu(home.getString(R.string.recent_page_open_sdcard));
        Activity browser = AppTestSupport.startedBy(home);
        assertTrue(browser instanceof OpenFileActivity);
        AppTestSupport.settle(300);
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                ((TextView) browser.findViewById(R.id.tip)).getText().toString());

        // Opens the books folder that writeBook wrote into.
        click(browser.findViewById(R.id.file_list), "books");
        // The parent entry comes first, and file titles show without their extension.
        assertEquals(List.of("..", "Alpha", "Beta"), rows(browser, R.id.file_list));

        // a rename dialog closed with the back key leaves the next one to the next file
        longPress(browser, "Beta");
        click(browser.findViewById(R.id.file_list), browser.getString(R.string.open_file_dlg_menu_item_rename_file));
        AppTestSupport.settle(800);
        // Cancel stands in for the back key and closes the first rename dialog unused.
        ShadowDialog.getLatestDialog().cancel();
        longPress(browser, "Alpha");
        click(browser.findViewById(R.id.file_list), browser.getString(R.string.open_file_dlg_menu_item_rename_file));
        AppTestSupport.settle(800);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.text_entry);
        // The rename field starts with the file name minus its extension, and the rename keeps
        // .txt, as the next asserts check.
        assertEquals("Alpha", name.getText().toString());
        name.setText("Delta");
        clickInDialog(browser.getString(R.string.ok));
        assertFalse(alpha.exists());
        assertTrue(new File(alpha.getParent(), "Delta.txt").exists());
        assertEquals(List.of("..", "Beta", "Delta"), rows(browser, R.id.file_list));

        longPress(browser, "Beta");
        click(browser.findViewById(R.id.file_list), browser.getString(R.string.open_file_dlg_menu_item_remove_file));
        AppTestSupport.settle(800);
        assertFalse(beta.exists());
        assertEquals(List.of("..", "Delta"), rows(browser, R.id.file_list));

        // tapping a book returns it to the shelf, which adds and opens it
        click(browser.findViewById(R.id.file_list), "Delta");
        assertTrue(browser.isFinishing());
        AppTestSupport.returned(browser, home);
        AppTestSupport.settle(300);
        assertEquals(List.of("Delta"), shelf(home));
        // Delta is the renamed Alpha.txt, so the opened page shows its text, "text of Alpha".
        assertTrue(Reader.startedFrom(home).page().contains("Alpha"));
        // Leaves every reader opened from the shelf before the test ends.
        Reader.leaveAll();
    }

    @Test
    public void browserJumpsToOtherReaderScansMakesFoldersAndDeletesOnlyEmptyOnes() throws Exception {
        File qq = new File(Environment.getExternalStorageDirectory(), "QQReader/Download/Books/Qq.txt");
        qq.getParentFile().mkdirs();
        // createNewFile returns true only if the file did not exist before, so this also asserts
        // that storage started empty.
        assertTrue(qq.createNewFile());
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        menu(home.getString(R.string.recent_page_open_sdcard));
        Activity browser = AppTestSupport.startedBy(home);
        AppTestSupport.settle(300);

        tap(browser, R.id.menu1);
        clickInDialog(browser.getString(R.string.recent_page_qq_bookshelf));
        AppTestSupport.settle(300);
        // The tip shows the path of the folder now listed.
        assertEquals(qq.getParent(), ((TextView) browser.findViewById(R.id.tip)).getText().toString());
        assertEquals(List.of("..", "Qq"), rows(browser, R.id.file_list));

        // the scan started here covers this folder only
        AppTestSupport.writeBook("Alpha.txt", "text of Alpha", "UTF-8");
        tap(browser, R.id.menu0);
        clickInDialog(browser.getString(R.string.TBI_Import));
        Activity scan = AppTestSupport.startedBy(browser);
        tap(scan, R.id.fast_search_btn);
        AppTestSupport.settle(500);
        // Only Qq is found, even though Alpha.txt now exists in the books folder.
        assertEquals(List.of("Qq"), rows(scan, R.id.book_list));
        key(scan, KeyEvent.KEYCODE_BACK);

        tap(browser, R.id.menu0);
        clickInDialog(browser.getString(R.string.open_file_dlg_menu_item_create_dir));
        AppTestSupport.settle(300);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_entry)).setText("Saga");
        clickInDialog(browser.getString(R.string.ok));
        assertTrue(new File(qq.getParent(), "Saga").isDirectory());
        // Folders are listed before files, so Saga comes before Qq.
        assertEquals(List.of("..", "Saga", "Qq"), rows(browser, R.id.file_list));

        longPress(browser, "Saga");
        click(browser.findViewById(R.id.file_list), browser.getString(R.string.open_file_dlg_menu_item_delete_dir));
        AppTestSupport.settle(800);
        assertFalse(new File(qq.getParent(), "Saga").exists());

        // Going up lands in the Download folder, where Books still holds Qq.txt. Deleting that
        // non-empty folder must be refused with a toast and must leave its file in place.
        click(browser.findViewById(R.id.file_list), "..");
        longPress(browser, "Books");
        click(browser.findViewById(R.id.file_list), browser.getString(R.string.open_file_dlg_menu_item_delete_dir));
        AppTestSupport.settle(800);
        assertTrue(qq.exists());
        assertEquals(browser.getString(R.string.tips_cannot_delete_dir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontSettingPicksFontFileInBrowser() throws Exception {
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        File font = new File(StorageService.getAppFontDir(), "Kai.ttf");
        font.getParentFile().mkdirs();
        assertTrue(font.createNewFile());
        // notes.txt sits beside the font, so the list check shows that only the font file is
        // offered.
        assertTrue(new File(font.getParent(), "notes.txt").createNewFile());
        // as the reader's menu starts the reading settings
        PreferenceActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        click(settings.getListView(), settings.getString(R.string.txt_set_theme_font_name_summary));
        clickInDialog("外部字体…");
        Activity browser = AppTestSupport.startedBy(settings);
        assertTrue(browser instanceof OpenFileActivity);
        AppTestSupport.settle(300);
        assertEquals(List.of("..", "Kai"), rows(browser, R.id.file_list));

        click(browser.findViewById(R.id.file_list), "Kai");
        AppTestSupport.returned(browser, settings);
        assertEquals("file://" + font.getPath(), settings.getPreferenceScreen().getSharedPreferences()
                .getString("txt_set_theme_font_name", null));
        // back from the browser, the settings answer again: the font row, naming the file, opens its choices
        AppTestSupport.settle(300);
        // The font row is now found by the file path it shows.
        click(settings.getListView(), font.getPath());
        clickInDialog("外部字体…");
        assertTrue(AppTestSupport.startedBy(settings) instanceof OpenFileActivity);
    }

    @Test
    public void restoreBringsBackedUpSettingBack() {
        Activity more = moreOptions();
        View page = more.getWindow().getDecorView();
        // The box starts checked. It is then unchecked, backed up in that state and checked again,
        // so the restore has a change to undo.
        CheckBox quitAsk = (CheckBox) find(page, "退出时提示");
        assertTrue(quitAsk.isChecked());
        quitAsk.performClick();
        click(page, "备份书架和设置");
        quitAsk.performClick();
        assertTrue(ApplicationInfo.setting.globSetting.showQuitConfirmDlg);

        click(page, "恢复备份");
        clickInDialog(more.getString(R.string.ok));
        AppTestSupport.settle(300);
        // The restore puts the backed-up false back into the global setting.
        assertFalse(ApplicationInfo.setting.globSetting.showQuitConfirmDlg);
        key(more, KeyEvent.KEYCODE_BACK);
        AppTestSupport.returned(more, home);
        // Reopening the screen shows that a new screen reads the restored value, not only the live
        // one.
        menu(more.getString(R.string.more_option_page_title));
        Activity again = AppTestSupport.startedBy(home);
        assertFalse(((CheckBox) find(again.getWindow().getDecorView(), "退出时提示")).isChecked());
    }

    @Test
    public void cleanerEmptiesDownloadCache() throws Exception {
        Activity more = moreOptions();
        // A file in the download directory gives the cleaner something to remove.
        File cached = new File(StorageService.getAppDownloadDir(), "part.tmp");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        click(more.getWindow().getDecorView(), "清理缓存");
        View cleaner = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The cleaner's download cache box must start checked, so the file above is in scope.
        assertTrue(((CheckBox) find(cleaner, "下载缓存")).isChecked());
        View clean = find(cleaner, "立即清理");
        clean.performClick();
        // the button stays selected while the cleaner works
        for (int i = 0; i < 100 && clean.isSelected(); i++) {
            AppTestSupport.settle(100);
        }
        // Success is judged by the latest toast and by the file being gone.
        assertEquals(more.getString(R.string.operation_succ), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    /** The more options screen, from the shelf's "more" drop-down. */
    private Activity moreOptions() {
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        menu(home.getString(R.string.more_option_page_title));
        Activity more = AppTestSupport.startedBy(home);
        assertTrue(more instanceof MoreOptionSettingActivity);
        return more;
    }

    /** Taps the entry of the shelf's "more" drop-down. */
    private void menu(String entry) {
        // The drop-down is a popup window, so the entry is looked up in the latest popup's
        // content, not in the activity's views.
        tap(home, R.id.ibtn_more);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /**
     * Walks up from the matched text view to the list's direct child, so the listener gets the row
     * and its position. The listener is called directly, then 600 ms are allowed for the menu it
     * opens.
     */
    private static void longPress(Activity act, String title) {
        ListView lv = list(act, R.id.file_list);
        View row = find(lv, title);
        while (row.getParent() != lv) {
            row = (View) row.getParent();
        }
        int pos = lv.getPositionForView(row);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, lv.getItemIdAtPosition(pos));
        AppTestSupport.settle(600);
    }

    /** The list inside the screen's book list or file list. */
    private static ListView list(Activity act, int id) {
        View v = act.findViewById(id);
        // A FileList wraps a BookList. The BookList holds a pull-to-refresh list, whose inner
        // ListView is returned. Any other view under this id causes a ClassCastException.
        BookList books = v instanceof FileList ? ((FileList) v).getBookList() : (BookList) v;
        return books.getListView().getRefreshableView();
    }

    private static void key(Activity act, int code) {
        // Sends both the down and the up event, as a real key press does, then settles.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppTestSupport.settle(300);
    }

    /** Titles the shelf shows, top first. */
    private static List<String> shelf(Activity home) {
        List<String> out = new ArrayList<>();
        ListView list = home.findViewById(R.id.list_bookshelf);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && t.getText().length() > 0) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    private static void tap(Activity act, int id) {
        // Every tap settles for 100 ms so the click's queued work runs before the next step.
        act.findViewById(id).performClick();
        AppTestSupport.settle(100);
    }

    /**
     * Only laid-out children are read, so a list longer than the screen would be cut short; the
     * tall screen set on the class makes this less likely. A row with no title view shows as "?".
     */
    private static List<String> rows(Activity act, int id) {
        ListView lv = list(act, id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.title);
            out.add(t == null ? "?" : t.getText().toString());
        }
        return out;
    }

    private static void clickInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.getWindow().getDecorView(), text);
    }

    /**
     * Fails, naming the text, when no view shows it. If the found view is not clickable, its
     * ancestors are walked until one sits directly in an AdapterView, and that row is item-clicked
     * at its position. A clickable view, or one with no AdapterView above it, gets performClick.
     * Each path then settles for 100 ms.
     */
    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        // a row of a list is tapped through its list, as a touch would
        for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                AppTestSupport.settle(100);
                return;
            }
        }
        v.performClick();
        AppTestSupport.settle(100);
    }
}
