package com.torsaza.framework.os.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.activity.EndPageActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.Reader;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Reading the service's books online (KOT: chapters from the service, kept in the book's KOC
 * file), from the store tab's book page on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class OnlineReadingTest {
    /** First lines of the chapters of book 1001 (山河故人) as the service holds them. */
    private static final String[] TEXT = {"火车在黄昏时分停靠小站。", "巷口的面馆换了招牌，老板却还是那个爱笑的胖子。",
        "清晨的江面起了雾，渡船的汽笛声闷闷的。", "邮局的柜台里压着一封没有寄出的信。"};

    private StubServer server;
    private Activity home;
    private final List<Reader> readers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = AppTestSupport.install();
        // a device of its own: the service keeps each device's shelf and books
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("86" + System.nanoTime());
        home = AppTestSupport.launch().get();
    }

    @After
    public void end() {
        server.setUnreachable(false);
        for (Reader r : readers) {
            leave(r);
        }
        Reader.leaveAll();
        AppTestSupport.newProcess();
    }

    /**
     * Leaves the reader with the back key; a book read online for the first time asks whether to
     * keep it on the shelf: no.
     */
    private static void leave(Reader r) {
        if (!r.app.isFinishing()) {
            r.key(KeyEvent.KEYCODE_BACK);
            View no = AppSteps.dialog() == null ? null : AppSteps.dialog().findViewById(R.id.btn_close);
            if (no != null && AppSteps.dialog().isShowing()) {
                no.performClick();
                AppTestSupport.settle(300);
            }
        }
    }

    /** Runs the "OnlineRead" button of book 1001's store page and waits for its first page. */
    private Reader readOnline() throws Exception {
        AppSteps.storeBookButton(home, server, "1001", "OnlineRead");
        AppSteps.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Reader r = Reader.startedFrom(home);
        readers.add(r);
        AppSteps.await(() -> shows(r, 1));
        return r;
    }

    /** Waits until chapter n (1-based) of book 1001 is kept in the book's KOC file. */
    private void awaitKept(int n) {
        AppSteps.await(() -> KOCFileUtil.canOfflineRead(home, ApplicationInfo.nbsApi.getUserName(), "山河故人", "1001",
                n - 1));
    }

    private static boolean shows(Reader r, int chapter) {
        String page = r.page();
        return page != null && page.contains(TEXT[chapter - 1]);
    }

    @Test
    public void onlineReadShowsChapterOneFromTheServerAndPagesOnToChapterTwo() throws Exception {
        Reader r = readOnline();
        assertTrue(r.page(), shows(r, 1));
        awaitKept(2);
        r.tap(300, 240);
        AppSteps.await(() -> shows(r, 2));
        assertTrue(r.page(), shows(r, 2));
    }

    @Test
    public void contentsListTheServersChaptersAndOpenTheOneChosen() throws Exception {
        Reader r = readOnline();
        awaitKept(3);
        Activity contents = contents(r);
        ListView list = ((PullToRefreshListView) contents.findViewById(R.id.lv_chapter_list)).getRefreshableView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // free chapters are marked so; a paid one shows whether it was bought
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_chapter_name)).getText()
                    + (state(contents, i + 1).equals("[免费]") ? " 免费" : ""));
        }
        assertEquals(Arrays.asList("第一章 归乡 免费", "第二章 旧友 免费", "第三章 江边 免费", "第四章 来信", "第五章 故人"), rows);
        assertTrue(AppSteps.shows(contents, "共5章"));

        int third = 2 + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(third), third, list.getItemIdAtPosition(third));
        assertTrue(contents.isFinishing());
        AppTestSupport.returned(contents, r.app);
        AppSteps.await(() -> shows(r, 3));
        assertTrue(r.page(), shows(r, 3));
    }

    /** Opens the contents from the reader's menu; the contents screen, once it lists book 1001's chapters. */
    private static Activity contents(Reader r) {
        r.tap(r.app.getFrame().getWidth() / 2f, r.app.getFrame().getHeight() / 2f);
        AppSteps.click(r.app.getWindow().getDecorView(), "目录");
        Activity contents = AppTestSupport.startedBy(r.app);
        AppSteps.await(() -> AppSteps.shows(contents, "第五章 故人"));
        return contents;
    }

    /** The label of chapter n (1-based) in the contents: free, bought, or none. */
    private static String state(Activity contents, int n) {
        ListView list = ((PullToRefreshListView) contents.findViewById(R.id.lv_chapter_list)).getRefreshableView();
        return ((TextView) list.getChildAt(n - 1).findViewById(R.id.tv_chapter_state)).getText().toString();
    }

    @Test
    public void paidChapterBringsThePurchaseDialogAndStaysUnreadUntilBought() throws Exception {
        Reader r = readOnline();
        for (int chapter = 2; chapter <= 3; chapter++) {
            int n = chapter;
            awaitKept(n);
            r.tap(300, 240);
            AppSteps.await(() -> shows(r, n));
        }
        assertTrue(r.page(), shows(r, 3));
        // in the contents the unbought 4th after the kept 3rd keeps no bought mark
        Activity contents = contents(r);
        assertEquals("", state(contents, 4));
        contents.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        contents.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the first touch after the menu's first showing closes its reading tip
        r.tap(300, 240);
        r.tap(300, 240);
        AppSteps.await(() -> AppSteps.dialog() instanceof ChapterDownDialog);
        ChapterDownDialog buy = (ChapterDownDialog) AppSteps.dialog();
        assertTrue(AppSteps.find(buy.getWindow().getDecorView(), "您将从 第四章 来信 开始购买") != null);
        // the balance is 0: buying leads to the recharge screen, whose payment stays unpaid
        buy.findViewById(R.id.pay_recharge).performClick();
        AppTestSupport.settle(500);
        assertEquals(RechargeActivity.class.getName(),
                shadowOf(r.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.page(), shows(r, 3));
        assertFalse(server.requests().contains("cdn/file/1001004.txt "));

        server.markBought("1001", "1001004");
        r.tap(300, 240);
        AppSteps.await(() -> shows(r, 4));
        assertTrue(r.page(), shows(r, 4));

        // the fifth bought too: on through the fourth, longer than a page, to the fifth; one page
        // back is the end of the fourth
        server.markBought("1001", "1001005");
        for (int i = 0; i < 10 && !r.page().contains("雨夜，有人敲响了老宅的门。"); i++) {
            r.tap(300, 240);
            AppSteps.await(() -> r.page() != null);
        }
        assertTrue(r.page(), r.page().contains("雨夜，有人敲响了老宅的门。"));
        r.tap(20, 240);
        AppSteps.await(() -> r.page() != null && r.page().contains("邮局"));
        assertTrue(r.page(), r.page().contains("他把信揣进怀里，走出了邮局。"));
    }

    @Test
    public void chaptersReadBeforeReadAgainWithoutTheNetwork() throws Exception {
        Reader r = readOnline();
        awaitKept(2);
        // leaving the first online book asks whether to keep it on the shelf
        r.key(KeyEvent.KEYCODE_BACK);
        AppSteps.dialog().findViewById(R.id.btn_confirm).performClick();
        AppTestSupport.settle(1000);

        server.setUnreachable(true);
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        AppSteps.await(() -> AppSteps.shows(home, "山河故人"));
        openFromShelf("山河故人");
        Reader offline = Reader.startedFrom(home);
        readers.add(offline);
        AppSteps.await(() -> shows(offline, 1));
        assertTrue(offline.page(), shows(offline, 1));
        offline.tap(300, 240);
        AppSteps.await(() -> shows(offline, 2));
        assertTrue(offline.page(), shows(offline, 2));
    }

    @Test
    public void bookWithoutCopyrightReadsItsDownloadedChaptersThenShowsTheEndPage() throws Exception {
        AppSteps.storeBookButton(home, server, "1002", "CollectBook");
        AppSteps.tab(home, R.id.toolbar_item1);
        AppSteps.await(() -> AppSteps.shows(home, "古镇旧事"));
        // nothing downloaded yet: the web search for the book, whose button downloads it
        openFromShelf("古镇旧事");
        Activity search = AppTestSupport.startedBy(home);
        assertEquals(SearchWapActivity.class, search.getClass());
        AppSteps.click(search.getWindow().getDecorView(), "下载");
        AppSteps.await(() -> KOCFileUtil.canOfflineRead(home, ApplicationInfo.nbsApi.getUserName(), "古镇旧事", "1002", 2));
        assertTrue(search.isFinishing());

        openFromShelf("古镇旧事");
        Reader r = Reader.startedFrom(home);
        readers.add(r);
        String[] text = {"镇东有座三孔石桥", "茶馆的说书先生姓周", "那年夏天雨下了整整一个月。"};
        for (int i = 0; i < text.length; i++) {
            int n = i;
            if (n > 0) {
                r.tap(300, 240);
            }
            AppSteps.await(() -> r.page().contains(text[n]));
            assertTrue(r.page(), r.page().contains(text[n]));
        }
        r.tap(300, 240);
        Activity end = AppTestSupport.startedBy(r.app);
        assertEquals(EndPageActivity.class, end.getClass());
        AppSteps.await(() -> AppSteps.shows(end, "山河故人"));
        assertTrue(AppSteps.shows(end, "最大章节3  本地已有3章"));
        // the books the service lists with it
        assertTrue(AppSteps.shows(end, "山河故人"));
    }

    /** Taps the book of this name on the shelf. */
    private void openFromShelf(String name) {
        View row = AppSteps.find(home.getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView shelf = (AbsListView) row.getParent();
        int at = shelf.getPositionForView(row);
        shelf.performItemClick(row, at, shelf.getItemIdAtPosition(at));
        AppTestSupport.settle(1000);
    }

    @Test
    public void shelfSearchOpensTheStoresSearchPageWhoseBooksReadOnline() throws Exception {
        // the first tap logs in, as the shelf does without a session
        home.findViewById(R.id.ibtn_search).performClick();
        AppSteps.await(() -> ApplicationInfo.nbsApi.isLogin());
        home.findViewById(R.id.ibtn_search).performClick();
        Activity search = AppTestSupport.startedBy(home);
        WebView web = AppSteps.views(search.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "store/Search/Index?"));
        // a file page (the error page) in a store web view may not read other origins
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        // a book found there: its page's read button
        AppSteps.bookButton(web, server, "1001", "OnlineRead");
        AppSteps.await(() -> shadowOf(search).peekNextStartedActivity() != null);
        Reader r = Reader.startedFrom(search);
        readers.add(r);
        AppSteps.await(() -> shows(r, 1));
        assertTrue(r.page(), shows(r, 1));
    }

    @Test
    public void readersMenuOpensTheBooksCommentsInTheStoreScreen() throws Exception {
        Reader r = readOnline();
        r.tap(r.app.getFrame().getWidth() / 2f, r.app.getFrame().getHeight() / 2f);
        AppSteps.click(r.app.getWindow().getDecorView(), "更多");
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppSteps.click(more.getContentView(), "书评");
        Activity store = AppTestSupport.startedBy(r.app);
        assertEquals(OnlineBookStoreActivity.class, store.getClass());
        WebView web = AppSteps.views(store.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "store/BookDetail/Comment/1001.chtml?"));
        assertTrue(shadowOf(web).getJavascriptInterface("tkr") != null);
    }
}
