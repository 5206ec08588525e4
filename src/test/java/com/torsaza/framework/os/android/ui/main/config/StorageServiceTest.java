/*
 * Tests of StorageService as the database-backed store for reading history, bookmarks,
 * annotations, settings and backup. Each test starts from freshInstall, launches the home activity
 * and lets it settle, then writes through StorageService.instance(). Several tests stop and
 * restart the service before loading, so the values come back from storage rather than from the
 * running instance. shelve writes a small UTF-8 book and adds it to the shelf, which also puts it
 * in the reading history. The home activity is unregistered from the process-wide default EventBus
 * after each test.
 */
package com.torsaza.framework.os.android.ui.main.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.Home2ActivityTest;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.UIFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simple.eventbus.EventBus;

/**
 * The app's SQLite and settings store as the launcher starts it: the reading history, bookmarks and
 * annotations of a book, the reading settings, and backup and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {
    /**
     * The launched home activity, used as the Context for the service and the shelf, and
     * unregistered in tearDown.
     */
    private Activity home;

    @Before
    public void setUp() {
        // freshInstall is called before the launch, so the launcher starts from that state.
        Home2ActivityTest.freshInstall();
        home = AppTestSupport.launch().get();
        // Lets 300 ms of startup work run before the test writes to the store.
        AppTestSupport.settle(300);
    }

    @After
    public void tearDown() {
        // The default EventBus outlives the test, so the activity is taken off it here.
        EventBus.getDefault().unregister(home);
    }

    @Test
    public void readingHistoryIsLoadedInTheOrderRead() {
        String a = shelve("Alpha.txt");
        String b = shelve("Beta.txt");
        String c = shelve("Gamma.txt");
        // Alpha is shelved again. The expected order below (B, C, A) shows that a book read again
        // moves to the end of the history and appears only once.
        shelve("Alpha.txt");

        // Restarting the service makes loadReadHistory read from storage.
        StorageService.stopService();
        List<String> paths = new ArrayList<>();
        for (BookUrl url : StorageService.startService(home).loadReadHistory().records) {
            paths.add(url.url);
        }
        assertEquals(List.of(b, c, a), paths);
    }

    @Test
    public void bookmarksAndAnnotationsStayWithTheirBook() {
        String a = shelve("Alpha.txt");
        String b = shelve("Beta.txt");
        IViewerSettingDao dao = StorageService.instance();
        // Both books get annotations, but only Alpha gets a bookmark, so Beta's bookmark list must
        // come back empty.
        assertTrue(dao.saveAnnotations(b, annotations(5, 9, "beta note")));
        assertTrue(dao.saveAnnotations(a, annotations(100, 120, "alpha note")));
        List<BookmarkWithContent> marks = new ArrayList<>();
        marks.add(new BookmarkWithContent(42, "a line of Alpha"));
        // The same false flag is passed when the bookmarks are loaded back.
        assertTrue(dao.saveFileBookmarks(a, false, marks));

        List<BookmarkWithContent> loaded = dao.loadFileBookmarks(a, false);
        assertEquals(1, loaded.size());
        assertEquals(42, loaded.get(0).txtPos);
        assertEquals("a line of Alpha", loaded.get(0).getContent());
        assertTrue(dao.loadFileBookmarks(b, false).isEmpty());
        Annotation note = dao.loadAnnotations(a).get(0);
        assertEquals(100, note.range.begin);
        assertEquals(120, note.range.end);
        assertEquals("alpha note", note.desc);

        // removing Alpha from the shelf takes its notes, not Beta's
        StorageService.instance().deleteBookById(ApplicationInfo.history.find(new BookUrl(a)).bookId);
        assertTrue(dao.loadAnnotations(a).isEmpty());
        assertEquals("beta note", dao.loadAnnotations(b).get(0).desc);
    }

    @Test
    public void readingSettingsAreSavedAndLoadedAgain() {
        IViewerSettingDao dao = StorageService.instance();
        ViewerSetting setting = ApplicationInfo.setting;
        setting.globSetting.showQuitConfirmDlg = false;
        setting.txtSetting.settingScrollMode.waitTime = 77;
        assertTrue(dao.saveSetting(setting));
        // the store tab keeps only its own time, into the settings saved before
        setting.updateSetting.lastEnterBookStoreTime = 123456L;
        assertTrue(StorageService.instance().saveOnlyNetSetting(setting));

        // The service is restarted and a new ViewerSetting is filled, so every value checked must
        // have come from storage.
        StorageService.stopService();
        ViewerSetting loaded = new ViewerSetting();
        assertTrue(StorageService.startService(home).loadSetting(loaded));
        assertFalse(loaded.globSetting.showQuitConfirmDlg);
        assertEquals(77, loaded.txtSetting.settingScrollMode.waitTime);
        assertEquals(123456L, loaded.updateSetting.lastEnterBookStoreTime);
    }

    @Test
    public void restoreBringsBackTheSettingsOfTheBackup() throws Exception {
        ViewerSetting setting = ApplicationInfo.setting;
        // 55 is saved and then backed up. The later 99 is saved after the backup, so only restore
        // can bring 55 back.
        setting.txtSetting.settingScrollMode.waitTime = 55;
        ApplicationInfo.saveSetting();
        StorageService.backup(home);

        setting.txtSetting.settingScrollMode.waitTime = 99;
        ApplicationInfo.saveSetting();
        ApplicationInfo.restore(home);
        // restore sets the value both in the in-memory setting and in the stored one, as the two
        // checks show.
        assertEquals(55, ApplicationInfo.setting.txtSetting.settingScrollMode.waitTime);
        ViewerSetting loaded = new ViewerSetting();
        StorageService.instance().loadSetting(loaded);
        assertEquals(55, loaded.txtSetting.settingScrollMode.waitTime);
    }

    /** Adds a book to the shelf as the reader does when it closes, and returns its path. */
    private String shelve(String name) {
        // The book's text is "text of " plus its name, in UTF-8, and its path is the key used in
        // history and notes.
        String path = AppTestSupport.writeBook(name, "text of " + name, "UTF-8").getPath();
        UIFactory.addToShelf(home, path);
        return path;
    }

    /**
     * Wraps one annotation over begin to end, with the given description, in a new list.
     */
    private static Annotations annotations(long begin, long end, String desc) {
        Annotation a = new Annotation(new TextRange(begin, end));
        a.desc = desc;
        Annotations list = new Annotations();
        list.add(a);
        return list;
    }
}
