/*
 * Robolectric tests, run in the zh-rCN locale, that drive the reading screen through the Reader
 * helper. They page a GBK text book by tap and volume key, close it, and reopen it at the page
 * left. Other tests check the advert jump button, the toast for an empty or missing file, and that
 * an EPUB is shown in the web view. The WebViewUrls shadow records every URL a web view is asked
 * to load, so the EPUB test can find the page written for chapter one. That list is static, so the
 * After hook clears it, along with the readers, after each test.
 */
package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.Home2ActivityTest;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorsaZaAppTest.WebViewUrls.class, qualifiers = "zh-rCN")
public class TorsaZaAppTest {
    @After
    public void leaveReaders() {
        // Readers are left before the URL list is cleared, so URLs loaded while closing do not
        // carry over into the next test.
        Reader.leaveAll();
        WebViewUrls.loaded.clear();
    }

    /**
     * The range is inclusive, so lines(1, 3) gives three numbered paragraphs, each ending in "\n".
     * Because every paragraph names its number, a page can be identified by the paragraph it
     * starts with.
     */
    private static String lines(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append("第").append(i).append("段文字。\n");
        }
        return sb.toString();
    }

    @Test
    public void gbkBookPagesForwardAndBackAndReopensWhereLeft() throws Exception {
        File book = AppTestSupport.writeBook("gbk.txt", lines(1, 60), "GBK");
        // Timer threads alive before the book opens are noted, so the later check only looks at
        // threads started by this reader.
        Set<Thread> earlier = viewerTimers();
        Reader r = Reader.start().open(book.getPath());
        String first = r.page();
        assertTrue(first, first.startsWith("第1段文字。\n第2段文字。"));
        // A tap at x 300 turns forward. The second page starts at paragraph 14, so the first page
        // held paragraphs 1 to 13 on this screen.
        String second = r.tap(300, 240).page();
        assertTrue(second, second.startsWith("第14段文字。\n第15段文字。"));
        // A tap at x 20 turns back and must give exactly the first page again.
        assertEquals(first, r.tap(20, 240).page());
        // Volume down turns forward too, landing on the same second page.
        assertEquals(second, r.key(KeyEvent.KEYCODE_VOLUME_DOWN).page());
        Set<Thread> timers = viewerTimers();
        // What is left are the KJViewerTimer threads that this reader started.
        timers.removeAll(earlier);
        r.key(KeyEvent.KEYCODE_BACK);
        assertTrue(r.app.isFinishing());
        // Each timer gets up to 2 s to end after the back key finished the activity.
        for (Thread t : timers) {
            t.join(2000);
            assertFalse("the viewer's timer stops when the reader closes", t.isAlive());
        }
        // Reopening the same path must start at the page that was showing when it closed.
        assertTrue(r.open(book.getPath()).page(), r.page().startsWith(second));
    }

    @Test
    public void readerShowsTheJumpButtonWithTheServersAdvert() {
        // An advert of type 9 from the server config becomes a button found by its text in the
        // reader's window.
        Reader r = Reader.start().open(AppTestSupport.writeBook("jump.txt", lines(1, 20), "GBK").getPath());
        // the jump-button advert (type 9) of stubs/stubserver/data/config.json
        View button = Home2ActivityTest.find(r.app.getWindow().getDecorView(), "签到领书币");
        assertTrue(button != null && button.isShown());
    }

    /**
     * Gathers live threads named KJViewerTimer into a new mutable set, which callers can subtract
     * from.
     */
    private static Set<Thread> viewerTimers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("KJViewerTimer")) {
                timers.add(t);
            }
        }
        return timers;
    }

    @Test
    public void emptyOrMissingFileShowsOpenFailed() {
        // One reader opens both paths in turn, and back closes the screen after each.
        Reader r = Reader.start();
        for (String path : new String[] {AppTestSupport.writeBook("empty.txt", "", "GBK").getPath(),
                new File(r.home.getFilesDir(), "gone.txt").getPath()}) {
            r.open(path);
            // Both an empty book and a path with no file give an empty page and the same timeout
            // toast.
            assertEquals("", r.page());
            assertEquals("打开文件超时,请稍后重试", ShadowToast.getTextOfLatestToast());
            r.key(KeyEvent.KEYCODE_BACK);
        }
    }

    @Test
    public void epubHandsItsFirstChapterToTheWebView() throws Exception {
        // The OPF's spine puts c1 (one.xhtml) before c2, so one.xhtml is the chapter expected to
        // be loaded.
        File book = Reader.writeEpub("book.opf", "<package><metadata><title>书</title></metadata><manifest>"
                + "<item id=\"c1\" href=\"one.xhtml\"/><item id=\"c2\" href=\"two.xhtml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "one.xhtml", "<html><body><p>第一章的正文</p></body></html>",
                "two.xhtml", "<html><body><p>第二章</p></body></html>");
        Reader r = Reader.start().open(book.getPath());
        AndroidKJFileHtmlView html = r.app.getFrame().htmlView;
        // the web view shows the book in place of the text view
        assertTrue(html.isShown());
        // page() gives null here, where the text books above gave a string.
        assertEquals(null, r.page());
        String page = null;
        for (String url : WebViewUrls.loaded) {
            page = url.startsWith("file://") ? url : page;
        }
        // The page at that URL is read as UTF-8 and must hold chapter one's text.
        assertTrue(page, new String(Files.readAllBytes(Paths.get(URI.create(page))), "UTF-8").contains("第一章的正文"));
    }

    /** The host's web view, noting the pages it is asked to load. */
    @Implements(WebView.class)
    public static class WebViewUrls extends ShadowWebView {
        /**
         * Static, so it collects the loads of every web view in the test, and leaveReaders empties
         * it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before the shadow's own loadUrl runs, so the web view still
            // behaves as usual.
            loaded.add(url);
            super.loadUrl(url);
        }
    }
}
