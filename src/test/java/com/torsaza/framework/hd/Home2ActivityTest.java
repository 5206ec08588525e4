package com.torsaza.framework.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.AppSteps;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.Reader;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;

/**
 * The home screen as the launcher starts it: the bookshelf built from the reading history, opening,
 * deleting and adding books, the shelf menu, the bottom tabs and the back key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Home2ActivityTest {
    private Activity home;

    @Before
    public void setUp() {
        freshInstall();
    }

    /**
     * AppTestSupport.install, and a fresh storage like a new install (the app keeps its services
     * in statics).
     */
    public static void freshInstall() {
        AppTestSupport.install();
        StorageService.stopService();
        ApplicationInfo.history = null;
        ApplicationInfo.cloudHistory = null;
    }

    @After
    public void tearDown() {
        if (home != null) {
            EventBus.getDefault().unregister(home);
        }
    }

    @Test
    public void shelfListsHistoryAndTapOpensReader() {
        File[] books = inHistory("Alpha.txt", "Beta.txt");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);

        assertEquals(List.of("Beta", "Alpha"), titles());
        tap("Alpha");
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(TorsaZaApp.class.getName(), reader.getComponent().getClassName());
        assertEquals("file://" + books[0].getPath(), reader.getStringExtra(Intent.ACTION_VIEW));
    }

    @Test
    public void bookReadAgainMovesToTopOnReturn() {
        inHistory("Alpha.txt", "Beta.txt");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        tap("Alpha");
        Reader reader = Reader.startedFrom(home).key(KeyEvent.KEYCODE_BACK);
        assertTrue(reader.app.isFinishing());
        AppTestSupport.returned(reader.app, home);
        AppTestSupport.settle(300);
        assertEquals(List.of("Alpha", "Beta"), titles());
        Reader.leaveAll();
    }

    @Test
    public void epubHandedInTwiceStandsOnce() throws Exception {
        File book = Reader.writeEpub("book.opf", "<package><manifest><item id=\"c1\" href=\"one.xhtml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/></spine></package>", "one.xhtml", "<html><body><p>一</p></body></html>");
        ActivityController<? extends Activity> controller = AppTestSupport.launch();
        home = controller.get();
        for (int i = 0; i < 2; i++) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
            Reader reader = Reader.startedFrom(home).key(KeyEvent.KEYCODE_BACK);
            AppTestSupport.returned(reader.app, home);
            AppTestSupport.settle(300);
            assertEquals(List.of("book"), titles());
        }
        Reader.leaveAll();
    }

    @Test
    public void manageMenuDeletesAndRenames() {
        File[] books = inHistory("Alpha.txt", "Beta.txt", "Gamma.txt");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);

        delete("Alpha", false);
        assertEquals(List.of("Gamma", "Beta"), titles());
        assertTrue(books[0].exists());
        delete("Beta", true);
        assertEquals(List.of("Gamma"), titles());
        assertFalse(books[1].exists());
        assertEquals(1, StorageService.instance().loadReadHistory().size());

        longPress("Gamma");
        clickInDialog(home.getString(R.string.open_file_dlg_menu_item_rename_file));
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.text_entry);
        name.setText("Delta");
        clickInDialog(home.getString(R.string.ok));
        assertEquals(List.of("Delta"), titles());
        assertTrue(new File(books[2].getParent(), "Delta.txt").exists());
    }

    @Test
    public void touchesReachTheShelfAfterTheOtherTabs() {
        File[] books = inHistory("Alpha.txt");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        tab(R.id.toolbar_item2, "书城");
        tab(R.id.toolbar_item3, "用户中心");
        tab(R.id.toolbar_item1, "书架");

        AppTestSupport.press(row("Alpha"), ViewConfiguration.getLongPressTimeout() + 300);
        clickInDialog(home.getString(R.string.open_file_dlg_menu_item_rename_file));
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.text_entry);
        name.setText("Delta");
        clickInDialog(home.getString(R.string.ok));
        assertEquals(List.of("Delta"), titles());
        AppTestSupport.press(row("Delta"), 50);
        AppTestSupport.settle(300);
        assertEquals("file://" + new File(books[0].getParent(), "Delta.txt").getPath(),
                shadowOf(home).getNextStartedActivity().getStringExtra(Intent.ACTION_VIEW));
    }

    @Test
    public void bookHandedInWithViewIsShelvedAndOpened() {
        File alpha = AppTestSupport.writeBook("Alpha.txt", "text of Alpha", "UTF-8");
        ActivityController<Home2Activity> controller = Robolectric.buildActivity(Home2Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(alpha))).setup();
        home = controller.get();
        AppTestSupport.settle(300);
        assertEquals(List.of("Alpha"), titles());
        assertEquals(alpha.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra(Intent.ACTION_VIEW));

        // and to the running app, which gets it through onNewIntent
        File beta = AppTestSupport.writeBook("Beta.txt", "text of Beta", "UTF-8");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(beta)));
        AppTestSupport.settle(300);
        assertEquals(List.of("Beta", "Alpha"), titles());
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(TorsaZaApp.class.getName(), reader.getComponent().getClassName());
        assertEquals(beta.getPath(), reader.getStringExtra(Intent.ACTION_VIEW));

        // a file URI with one slash after the scheme, as Java's File.toURI writes it
        File gamma = AppTestSupport.writeBook("Gamma.txt", "text of Gamma", "UTF-8");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(gamma.toURI().toString())));
        AppTestSupport.settle(300);
        assertEquals(List.of("Gamma", "Beta", "Alpha"), titles());
        assertEquals(gamma.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra(Intent.ACTION_VIEW));
    }

    @Test
    public void pushedPageOpensInTheStoreWithTheTokenOnlyOnTheServicesOwnHost() {
        ActivityController<? extends Activity> controller = AppTestSupport.launch();
        home = controller.get();
        AppSteps.await(() -> ApplicationInfo.nbsApi.isLogin());
        shadowOf(home).clearNextStartedActivities();
        controller.newIntent(new Intent().putExtra("flag", "1").putExtra("url", "http://elsewhere.example/page"));
        AppTestSupport.settle(1500);
        assertNull(shadowOf(home).getNextStartedActivity());

        String own = NBSConstant.URL_BOOK_STORE + NBSConstant.OP_ACTIVITY;
        controller.newIntent(new Intent().putExtra("flag", "1").putExtra("url", own));
        AppTestSupport.settle(1500);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineBookStoreActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getStringExtra("IP_WAP_URL").startsWith(own + "?tk=" + ApplicationInfo.nbsApi.getToken() + "&"));
    }

    @Test
    public void menuSwitchesStyleAndClearsShelf() {
        File[] books = inHistory("Alpha.txt", "Beta.txt");
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);

        menu("封面模式");
        assertEquals(View.VISIBLE, home.findViewById(R.id.grid_bookshelf).getVisibility());
        assertEquals(List.of("Beta", "Alpha"), titles());
        menu("列表模式");
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_bookshelf).getVisibility());

        menu(home.getString(R.string.meun_bookshelf_clear_all));
        clickInDialog(home.getString(R.string.ok));
        assertEquals(List.of(), titles());
        assertTrue(find(home.getWindow().getDecorView(), "书架空空如也，快去添加图书吧").isShown());
        assertTrue(books[0].exists());
    }

    @Test
    public void tabsSwitchPagesAndBackReturnsThenAsksToQuit() {
        home = AppTestSupport.launch().get();
        AppTestSupport.settle(300);
        ViewPager pager = home.findViewById(R.id.view_flipper);

        tab(R.id.toolbar_item2, "书城");
        assertEquals(1, pager.getCurrentItem());
        tab(R.id.toolbar_item3, "用户中心");
        assertEquals(2, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.toolbar_item3).isSelected());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.toolbar_item1).isSelected());
        assertFalse(home.isFinishing());

        key(KeyEvent.KEYCODE_BACK);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定要退出吗？"));
        clickInDialog(home.getString(R.string.ok));
        assertTrue(home.isFinishing());
    }

    /** Taps the bottom tab that shows the given word. */
    private void tab(int id, String word) {
        View item = home.findViewById(id);
        assertNotNull("tab without its word " + word, find(item, word));
        item.performClick();
        AppTestSupport.settle(300);
    }

    private void key(int code) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppTestSupport.settle(300);
    }

    private void menu(String entry) {
        home.findViewById(R.id.ibtn_more).performClick();
        View v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
        assertNotNull("no menu entry " + entry, v);
        v.performClick();
        AppTestSupport.settle(300);
    }

    /** Long press, manage menu, delete, with or without the book's file. */
    private void delete(String title, boolean withFile) {
        longPress(title);
        clickInDialog(home.getString(R.string.recent_page_delete));
        CheckBox file = ShadowDialog.getLatestDialog().findViewById(R.id.btn_visible);
        file.setChecked(withFile);
        clickInDialog(home.getString(R.string.ok));
        AppTestSupport.settle(1200);
    }

    /** Puts the books into the reading history as the reader leaves them, the last one read last. */
    private static File[] inHistory(String... names) {
        StorageService storage = StorageService.startService(RuntimeEnvironment.getApplication());
        ReadHistory his = new ReadHistory();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = AppTestSupport.writeBook(names[i], "text of " + names[i], "UTF-8");
            BookUrl url = new BookUrl(files[i].getPath());
            url.lastReadBmc = new BookmarkWithContent();
            url.lastReadDate = "2024-01-0" + (i + 1) + " 10:00:00";
            his.add(url, true);
        }
        assertTrue(storage.saveReadHistory(his));
        return files;
    }

    private AbsListView shelf() {
        AbsListView list = home.findViewById(R.id.list_bookshelf);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) home.findViewById(R.id.grid_bookshelf);
    }

    /** Titles of the books the shelf shows, top first. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        if (home.findViewById(R.id.ll_shelfview).getVisibility() != View.VISIBLE) {
            return out;
        }
        AbsListView list = shelf();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(list == home.findViewById(R.id.list_bookshelf) ? R.id.tv_title : R.id.text);
            if (t != null && t.getText().length() > 0) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    private View row(String title) {
        AbsListView list = shelf();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no book " + title + " on the shelf " + titles());
    }

    private void tap(String title) {
        View row = row(title);
        AbsListView list = shelf();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        AppTestSupport.settle(100);
    }

    private void longPress(String title) {
        View row = row(title);
        AbsListView list = shelf();
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        AppTestSupport.settle(100);
    }

    /** Clicks the view with the given text in the dialog shown last. */
    private static void clickInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = find(d.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", v);
        v.performClick();
        AppTestSupport.settle(100);
    }

    /** The text view showing text under v (itself included), or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
