/*
 * End-to-end checks of the open reader's tools, driven only by taps, long presses and keys on the
 * views a user sees. Text is found by exact match across every window and clicked. Results are
 * read back from the reader's drawn page, toasts, the clipboard, preferences or the URLs the web
 * view loaded. Most tests open chapterBook, a GBK text with known headings and numbered lines,
 * through Reader. Screens the reader starts are left through back, which hands the child's result
 * to its parent as the system would. The After hook closes every reader and clears the recorded
 * URLs so tests stay independent.
 */
package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's tools as a user reaches them in the open reader: the menu (a tap amid the page),
 * its contents, bookmark, search, font and settings items, a long press on the text, and the
 * screens they open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorsaZaAppTest.WebViewUrls.class, qualifiers = "zh-rCN")
public class ReaderToolsTest {
    /** Leaves the readers. */
    @After
    public void leaveReaders() {
        Reader.leaveAll();
        // loaded is static, so without this the next test would see these URLs.
        TorsaZaAppTest.WebViewUrls.loaded.clear();
    }

    /** Four chapters "第N章 title" of 30 lines "这是N-I段文字。"; 13 lines a page. */
    private static File chapterBook() {
        String[] titles = {"开端", "远行", "再远行", "归来"};
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 4; c++) {
            sb.append("第").append(c).append("章 ").append(titles[c - 1]).append("\n");
            for (int i = 1; i <= 30; i++) {
                // Lines run from 这是1-1段文字。 to 这是4-30段文字。, so a page's first line tells exactly
                // where the reader is; the book has 4 × 31 = 124 lines.
                sb.append("这是").append(c).append("-").append(i).append("段文字。\n");
            }
        }
        return AppTestSupport.writeBook("chapters.txt", sb.toString(), "GBK");
    }

    @Test
    public void contentsOfATxtAreFoundByChapterMarksAndChoosingOneJumpsThere() {
        Reader r = Reader.start().open(chapterBook().getPath());
        r.menu();
        click("目录");
        // The contents screen is an activity started by the reader and gets 300 ms to build.
        Activity toc = AppTestSupport.startedBy(r.app);
        AppTestSupport.settle(300);
        // one contents list on the page (its layout is built once)
        assertEquals(1, count(toc.getWindow().getDecorView(), R.id.lv_chapter_list));
        // Chapters are extracted by the 章 mark; the count line then reports four, one per 第N章
        // heading.
        click("提取目录");
        click("按“章”生成目录");
        AppTestSupport.settle(1000);
        // the count line and the rows of the chapters found
        assertNotNull(find("目录（共4章）"));
        for (String title : new String[] {"第1章 开端", "第2章 远行", "第3章 再远行", "第4章 归来"}) {
            assertNotNull(title, find(title));
        }
        click("第2章 远行");
        back(toc, r.app);
        // The drawn page has no space between 第2章 and its title, so the expected text is 第2章远行.
        assertTrue(r.page(), r.page().startsWith("第2章远行\n这是2-1段文字。"));
    }

    @Test
    public void contentsOfAnEpubOpenTheChosenChapter() throws Exception {
        // A two-chapter EPUB: the spine lists one.xhtml then two.xhtml, and toc.ncx labels them
        // 第一章 and 第二章.
        File book = Reader.writeEpub("book.opf", "<package><manifest><item id=\"c1\" href=\"one.xhtml\"/>"
                + "<item id=\"c2\" href=\"two.xhtml\"/><item id=\"ncx\" href=\"toc.ncx\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel>"
                + "<content src=\"one.xhtml\"/></navPoint><navPoint><navLabel><text>第二章</text></navLabel>"
                + "<content src=\"two.xhtml\"/></navPoint></navMap></ncx>",
                "one.xhtml", "<html><body><p>第一章的正文</p></body></html>",
                "two.xhtml", "<html><body><p>第二章的正文</p></body></html>");
        Reader r = Reader.start().open(book.getPath());
        // the menu key shows the menu over the web view
        r.key(KeyEvent.KEYCODE_MENU);
        click("目录");
        Activity toc = AppTestSupport.startedBy(r.app);
        AppTestSupport.settle(300);
        click("第二章");
        back(toc, r.app);
        String page = null;
        for (String url : TorsaZaAppTest.WebViewUrls.loaded) {
            page = url.startsWith("file://") ? url : page;
        }
        // The loaded file is read from disk to show that it holds the second chapter's body.
        assertTrue(page, new String(Files.readAllBytes(Paths.get(URI.create(page))), "UTF-8").contains("第二章的正文"));
    }

    @Test
    public void bookmarkIsListedAfterReopeningJumpsAndIsDeleted() {
        String path = chapterBook().getPath();
        // a book of the shelf: read once before
        Reader r = Reader.start().open(path).key(KeyEvent.KEYCODE_BACK).open(path);
        // Taps at x=300 move forward and taps at x=20 move back, as the later return to 第1章开端
        // shows. The page two turns in is kept as the marked one.
        String marked = r.tap(300, 240).tap(300, 240).page();
        r.menu();
        click("书签");
        assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
        // Reopening and turning back twice lands on the first page, so the bookmark jump below is
        // a real move.
        r.key(KeyEvent.KEYCODE_BACK).open(path).tap(20, 240).tap(20, 240);
        assertTrue(r.page(), r.page().startsWith("第1章开端"));

        r.menu();
        click("目录");
        Activity toc = AppTestSupport.startedBy(r.app);
        AppTestSupport.settle(300);
        click("书签");
        // The bookmark row starts with the marked page's first line, and clicking it must bring
        // that page back exactly.
        String row = marked.substring(0, marked.indexOf('\n'));
        click(row);
        back(toc, r.app);
        assertEquals(marked, r.page());

        r.menu();
        click("目录");
        toc = AppTestSupport.startedBy(r.app);
        AppTestSupport.settle(300);
        click("书签");
        // Deletion goes through the list's long-press listener on the row that holds the text.
        longClick(row);
        click("删除书签");
        assertNull(find(row));
        // With the only bookmark gone, the list shows its empty message.
        assertNotNull(find("还没有书签，阅读时可添加书签"));
    }

    @Test
    public void searchFindsAWordOnLaterPagesGoesBackAndSaysWhenNothingMatches() {
        Reader r = Reader.start().open(chapterBook().getPath());
        // The first page is kept to check where a failed search leaves the reader.
        String start = r.page();
        r.menu();
        click("更多");
        click("搜索");
        EditText text = r.app.findViewById(R.id.search_src_text);
        text.setText("远行");
        // 搜索 is clicked twice: first the more-menu item, then the button that runs the search.
        click("搜索");
        AppTestSupport.settle(1000);
        assertTrue(r.page(), r.page().contains("第2章远行"));
        // 下一个 moves on to the next match, the 第3章再远行 heading, and 上一个 returns to 第2章.
        click("下一个");
        AppTestSupport.settle(1000);
        assertTrue(r.page(), r.page().contains("第3章再远行"));
        click("上一个");
        assertTrue(r.page(), r.page().contains("第2章远行"));

        // A word absent from the book gives the not-found toast.
        text.setText("没有的词");
        click("搜索");
        AppTestSupport.settle(1000);
        assertEquals("没有找到匹配的内容", ShadowToast.getTextOfLatestToast());
        // back where the search started, under the search bar
        assertTrue(r.page(), r.page().startsWith(start.substring(0, start.indexOf('\n'))));
    }

    @Test
    public void largerFontLeavesFewerCharactersOnThePageAndIsKeptAfterReopening() {
        String path = chapterBook().getPath();
        Reader r = Reader.start().open(path);
        String before = r.page();
        r.menu();
        click("字体");
        click("A+");
        click("A+");
        String after = r.page();
        // Two A+ steps enlarge the font, which is checked by the page holding less text.
        assertTrue(after, after.length() < before.length());
        // A tap amid the page, back, then reopening: the reopened page must equal the enlarged one
        // exactly, so the size was kept.
        r.tap(160, 240).key(KeyEvent.KEYCODE_BACK).open(path);
        assertEquals(after, r.page());
    }

    @Test
    public void backClosesTheFontPanelAndLeavesTheReaderOpen() {
        Reader r = Reader.start().open(chapterBook().getPath());
        r.menu();
        click("字体");
        r.key(KeyEvent.KEYCODE_BACK);
        // The font panel takes the back key: the reader is not finishing and A+ is no longer
        // shown.
        assertFalse(r.app.isFinishing());
        assertNull(find("A+"));
    }

    @Test
    public void moreMenuTurnsThePageToTraditionalCharacters() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            sb.append("龙门书剑第").append(i).append("回。\n");
        }
        Reader r = Reader.start().open(AppTestSupport.writeBook("convert.txt", sb.toString(), "GBK").getPath());
        r.menu();
        click("更多");
        click("简繁转换");
        click("转为繁体");
        // The conversion is checked on the first two drawn lines.
        assertTrue(r.page(), r.page().startsWith("龍門書劍第1回。\n龍門書劍第2回。"));
    }

    @Test
    public void settingsScreenKeepsPageTurnAndScreenTimeoutAfterReopening() {
        String path = chapterBook().getPath();
        Reader r = Reader.start().open(path);
        r.menu();
        click("设置");
        Activity settings = AppTestSupport.startedBy(r.app);
        AppTestSupport.settle(300);
        // Picks the 滚动 page turn and a 30分钟 timeout. The screen is then finished directly, and
        // back returns its result to the reader.
        click("滚动");
        click("30分钟");
        settings.finish();
        back(settings, r.app);
        r.key(KeyEvent.KEYCODE_BACK).open(path);
        r.menu();
        click("设置");
        AppTestSupport.startedBy(r.app);
        AppTestSupport.settle(300);
        // the chosen buttons are the highlighted ones
        for (String chosen : new String[] {"滚动", "30分钟"}) {
            // Chosen buttons are drawn in 0xffffffff, opaque white; the unchosen 无 option must not
            // be.
            assertEquals(chosen, 0xffffffff, ((TextView) find(chosen)).getCurrentTextColor());
        }
        assertFalse(((TextView) find("无")).getCurrentTextColor() == 0xffffffff);
    }

    @Test
    public void shelfSettingsFontColourReachesTheReader() {
        String path = chapterBook().getPath();
        Reader r = Reader.start().open(path).key(KeyEvent.KEYCODE_BACK);
        r.home.findViewById(R.id.ibtn_more).performClick();
        AppTestSupport.settle(300);
        click("设置");
        Activity settings = AppTestSupport.startedBy(r.home);
        AppTestSupport.settle(300);
        click("字体颜色");
        // a touch in the picker's colour square, then OK
        View picker = ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        touch(picker, MotionEvent.ACTION_DOWN, 100, 30);
        touch(picker, MotionEvent.ACTION_UP, 100, 30);
        click("确定");
        // The colour saved in the kingSDK preferences under that key is the expected value; 0 when
        // nothing was saved.
        int chosen = settings.getSharedPreferences("kingSDK", 0).getInt("txt_set_theme_font_color_v2", 0);
        settings.finish();
        back(settings, r.home);
        r.open(path);
        // the colour the reader draws its text in
        assertEquals(chosen, r.app.getFrame().viewer.setting.txtTheme.font.color);
    }

    @Test
    public void longPressSelectsTextToCopyOrKeepAsANoteUntilDeleted() {
        String path = chapterBook().getPath();
        Reader r = Reader.start().open(path);
        // the 4th line, "这是1-3段文字。", after its indent
        longPress(r, 62, 120);
        click("复制");
        ClipboardManager clip = (ClipboardManager) r.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The selection made by the press copies as 这是1.
        assertEquals("这是1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(r, 62, 120);
        // A note is added over the selection. After reopening, a tap at the same spot opens its
        // actions, 删除 removes it, and a further tap no longer offers 修改颜色.
        click("添加批注");
        r.key(KeyEvent.KEYCODE_BACK).open(path);
        r.tap(62, 120);
        click("删除");
        r.tap(62, 120);
        assertNull(find("修改颜色"));
    }

    // ---- what the user does

    /** A finger held on the page for a second (the reader times the press by the clock). */
    private static void longPress(Reader r, int x, int y) {
        View root = r.app.getWindow().getDecorView();
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        try {
            // A real 700 ms sleep plus the 300 ms settle give about a second of hold.
            Thread.sleep(700);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
        AppTestSupport.settle(300);
        touch(root, MotionEvent.ACTION_UP, x, y);
        AppTestSupport.settle(500);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, so each call is a separate event; longPress pairs a
        // down with an up.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The screen child finished: parent is back, with its result, as the system returns to it. */
    private static void back(Activity child, Activity parent) {
        // The child must already be finishing; returned then delivers it to the parent.
        assertTrue(child.isFinishing());
        AppTestSupport.returned(child, parent);
        AppTestSupport.settle(1000);
    }

    /** A tap on the text (or the row or control holding it) in the topmost window showing it. */
    private static void click(String text) {
        View v = find(text);
        assertNotNull("no view " + text, v);
        AppTestSupport.click(v);
        // Half a second after each click lets the screen respond before the next lookup.
        AppTestSupport.settle(500);
    }

    private static void longClick(String text) {
        View v = find(text);
        assertNotNull("no view " + text, v);
        // Climbs until the parent is an AdapterView, so v ends as the row that the list itself
        // holds.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        // The listener gets the row, its position and the adapter's item id, as a real long press
        // would pass them.
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
        AppTestSupport.settle(500);
    }

    /**
     * The shown text view that shows text (or a row of lines starting so), searched from the
     * topmost window down and waited for up to a second; null when none does.
     */
    private static View find(String text) {
        // Five rounds, at 0, 250, 500, 750 and 1000 ms; each round scans the windows topmost
        // first, and the first match wins.
        for (int wait = 0; wait <= 1000; wait += 250) {
            for (View root : AppTestSupport.windows()) {
                View v = find(root, text);
                if (v != null) {
                    return v;
                }
            }
            AppTestSupport.settle(250);
        }
        return null;
    }

    private static View find(View v, String text) {
        // Hidden views are skipped along with their whole subtrees, since isShown also requires
        // visible ancestors.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if ((s.equals(text) || s.startsWith(text + "　"))) {
                return v;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int count(View v, int id) {
        // Counts this view and every descendant that carries the id.
        int n = v.getId() == id ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += count(((ViewGroup) v).getChildAt(i), id);
        }
        return n;
    }
}
