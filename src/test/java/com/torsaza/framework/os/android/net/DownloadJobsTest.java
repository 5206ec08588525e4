/*
 * Drives the app under Robolectric against the stub book server to check whole-book downloads and
 * the logged-in cloud shelf. Each test gets a freshly installed server before it and a reset
 * process after it, so no shelf files, requests or login carry over between tests. Tests press
 * store-page buttons through AppSteps, then poll with AppSteps.await until the file, screen text
 * or server-side shelf reaches the expected state, and only then assert. Request counts are taken
 * before an action and compared after, because the server's request log is read as a whole list.
 */
package com.torsaza.framework.os.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.DownloadActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Whole-book downloads and the cloud bookshelf against the replacement book service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Set anew in start for every test; its request log and book bytes are what the assertions
     * compare against.
     */
    private StubServer server;

    @Before
    public void start() {
        server = AppTestSupport.install();
    }

    @After
    public void end() {
        // Resets app state as a new process would, so the next test's launch starts with nothing
        // already loaded.
        AppTestSupport.newProcess();
    }

    /**
     * Counts logged requests equal to the string exactly; tests take this before an action and
     * compare after, so requests made during launch don't matter.
     */
    private int count(String request) {
        return Collections.frequency(server.requests(), request);
    }

    /**
     * Rebuilt from StorageService on each call rather than cached, since each test has its own
     * install.
     */
    private static File shelfDir() {
        return new File(StorageService.instance().getBookShelfDir());
    }

    @Test
    public void wholeBookDownloadEndsOnDiskOnceAndOnTheShelf() throws Exception {
        Activity home = AppTestSupport.launch().get();
        // Taken before the button press so the later check sees exactly one new download request.
        int before = count("api/book/ downloadbook");
        AppSteps.storeBookButton(home, server, "1002", "WholeRead");
        // Polls for the file because the download finishes in the background; the asserts below
        // would fail if run at once.
        AppSteps.await(() -> new File(shelfDir(), "古镇旧事.epub").exists());
        assertEquals(before + 1, count("api/book/ downloadbook"));
        // The shelf directory must hold only this one file, which rules out a partial or duplicate
        // copy left beside it.
        assertEquals(Arrays.asList("古镇旧事.epub"), Arrays.asList(shelfDir().list()));
        // The stored file must match what the server serves for book 1002, byte for byte.
        assertArrayEquals(server.bookFile("1002"), Files.readAllBytes(new File(shelfDir(), "古镇旧事.epub").toPath()));
        AppSteps.tab(home, R.id.toolbar_item1);
        assertTrue(AppSteps.shows(home, "古镇旧事"));
    }

    @Test
    public void interruptedDownloadResumedEndsWithTheSameBytes() throws Exception {
        Activity home = AppTestSupport.launch().get();
        Activity store = AppSteps.storeBookPage(home, server, "1002");
        // Set before the button is pressed so it applies to this very download.
        server.cutNextDownload(700);
        int before = count("api/book/ downloadbook");
        AppSteps.bookButton(AppSteps.views(store.getWindow().getDecorView(), WebView.class).get(0), server, "1002",
                "WholeRead");
        // Waits only for the request to arrive, not for a file; this download is meant to stop
        // short, so the book must still be absent.
        AppSteps.await(() -> count("api/book/ downloadbook") > before);
        File book = new File(shelfDir(), "古镇旧事.epub");
        assertFalse(book.exists());

        // the store screen's menu opens the download manager: the broken task, then "start"
        store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu is a popup window, reached through Robolectric's latest popup, whose item opens
        // the download manager.
        AppSteps.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "下载管理");
        Activity manager = AppTestSupport.startedBy(store);
        assertEquals(DownloadActivity.class, manager.getClass());
        assertTrue(AppSteps.shows(manager, "古镇旧事"));
        ListView list = AppSteps.views(manager.getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        AppSteps.choose("开始下载");
        AppSteps.await(() -> book.exists());
        // The resumed file must equal the server's bytes exactly, with no gap or repeated part.
        assertArrayEquals(server.bookFile("1002"), Files.readAllBytes(book.toPath()));
    }

    @Test
    public void batchDownloadOfABookJustCollectedNamesTheChapterItStartsFrom() throws Exception {
        Activity home = AppTestSupport.launch().get();
        // Only collects the book; the shelf tab then lists it without any download.
        AppSteps.storeBookButton(home, server, "1001", "CollectBook");
        AppSteps.tab(home, R.id.toolbar_item1);
        AppSteps.await(() -> AppSteps.shows(home, "山河故人"));
        // Long-pressing the first shelf row opens that row's option dialog.
        AppSteps.longPress(home, 0);
        AppSteps.click(AppSteps.dialog(), "批量下载");
        AppSteps.await(() -> AppSteps.dialog() instanceof ChapterDownDialog);
        // For a book just collected, the dialog must name chapter one as where buying starts.
        assertTrue(AppSteps.find(AppSteps.dialog().getWindow().getDecorView(), "您将从 第一章 归乡 开始购买") != null);
    }

    @Test
    public void bookAddedWhileLoggedInIsOnTheCloudShelfAfterARestartAndADeletedOneIsGone() throws Exception {
        // The account exists only on the stub server; being logged in with it is what ties the
        // shelf to the server's cloud shelf.
        server.addAccount("reader01", "abc123");
        Activity home = AppTestSupport.launch().get();
        AppSteps.logIn(AppSteps.loginScreen(home), "reader01", "abc123");
        AppSteps.storeBookButton(home, server, "1001", "CollectBook");
        // The cloud shelf is updated in the background, so poll before reading it.
        AppSteps.await(() -> !server.cloudShelf("reader01").isEmpty());
        assertEquals("1001", server.cloudShelf("reader01").get(0).get("bkid"));

        // After the restart the shelf must still list the book.
        Activity again = AppSteps.restart().get();
        AppSteps.await(() -> AppSteps.shows(again, "山河故人"));
        assertTrue(AppSteps.shows(again, "山河故人"));
        AppSteps.longPress(again, 0);
        AppSteps.click(AppSteps.dialog(), "从书架移除");
        AppSteps.click(AppSteps.dialog(), "确定");
        AppSteps.await(() -> server.cloudShelf("reader01").isEmpty());
        assertTrue(server.cloudShelf("reader01").isEmpty());

        Activity third = AppSteps.restart().get();
        // Waits for the app to have asked the server and loaded the cloud history, so the absence
        // checked next is not just a shelf not yet filled.
        AppSteps.await(() -> server.requests().size() > 0 && ApplicationInfo.cloudHistory != null);
        assertFalse(AppSteps.shows(third, "山河故人"));
        assertTrue(server.cloudShelf("reader01").isEmpty());
    }
}
