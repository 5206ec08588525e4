/*
 * Drives book 1003, whose reading goes through a platform the user picks in a dialog, from login
 * through to ordering a paid chapter. paidChapterThroughPlatform chains the steps: it registers
 * and logs in an account, opens the book from a torsaza view intent, reads the free chapters
 * through the chosen platform, and taps the paid third chapter in its chapter list. The static
 * helpers find views by walking the view tree, simulate taps, build activities from the intents
 * another activity started, and read the reader's page text through reflection, since that text is
 * drawn rather than held in views. Each test installs its own server.
 */
package com.torsaza.framework.os.android.thirdpartyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Books with copyright flag 3 read through a third-party platform: book 1003 of the replacement
 * server, opened from the service's notification, read through the platform the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyReaderTest {

    @Test
    public void woListsChaptersShowsAFreeOneAndSendsAPaidOneToItsOrderPage() throws Exception {
        StubServer server = AppTestSupport.install();
        Activity chapters = paidChapterThroughPlatform(server, "woreader", R.id.btn_wo);
        // The order page is a WoWebWap activity that the chapter list started.
        Activity order = started(chapters, "WoWebWap");
        AppTestSupport.settle(500);
        String url = shadowOf(find(order.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The page loaded is the server's monthly order page for the chapter's content index.
        assertTrue(url, url.startsWith(server.baseUrl() + "wo/wap/order/monthly?cntindex=3001001"));
        // Fetches the same URL directly to check that the server answers it with the order text.
        assertTrue(get(url).contains("包月订购"));
    }

    @Test
    public void heListsChaptersShowsAFreeOneAndAPaidOneLogsInByItsCodeThenStaysUnpaid() throws Exception {
        StubServer server = AppTestSupport.install();
        Activity chapters = paidChapterThroughPlatform(server, "hereader", R.id.btn_he);
        // a reader the platform doesn't know: the whole-book offer, whose picture's code logs in
        View offer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(shown(offer, "《星海回声》"));
        // The code picture must have loaded.
        assertNotNull(find(offer, ImageView.class).getDrawable());
        // The stub server supplies the code that the picture shows.
        find(offer, EditText.class).setText(server.heVerifyCode());
        shown(offer, "确认订购").performClick();
        // Long settle for the login round trip and the next dialog.
        AppTestSupport.settle(2500);
        // logged in, the chapter's own price; its order stays unpaid
        View buy = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(shown(buy, "价格：0.20元"));
        shown(buy, "订购").performClick();
        AppTestSupport.settle(1500);
        // The unpaid order fails and says so in a toast.
        assertEquals("订购失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs in as user, reads the free first chapter of book 1003 through the platform, and picks
     * the paid third one in its chapter list; the chapter list.
     */
    static Activity paidChapterThroughPlatform(StubServer server, String user, int platform) throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launch();
        // The same password is registered and then typed at login.
        logIn(home.get(), server, user, "secret1");

        Activity reader = openThroughPlatform(home, platform);
        assertTrue(pageText(reader), pageText(reader).contains("值班员林夏第三次核对了频谱。"));
        // the first touch closes the gesture guide, the next turns to the free chapter 2
        for (int i = 0; i < 2 && !pageText(reader).contains("档案馆的记录显示"); i++) {
            touch(reader.getWindow().getDecorView(), 300, 240);
            AppTestSupport.settle(2000);
        }
        assertTrue(pageText(reader), pageText(reader).contains("档案馆的记录显示"));

        Activity chapters = openContents(reader);
        for (String name : new String[] {"第一章 信号", "第二章 档案", "第三章 回声", "第四章 启航"}) {
            assertNotNull(name, shown(chapters.getWindow().getDecorView(), name));
        }
        // chapter 2 is cached: the unbought 3rd after it is not shown as bought
        assertNull(shown(chapters.getWindow().getDecorView(), "已购买"));
        clickRow(chapters, "第三章 回声");
        AppTestSupport.settle(2000);
        return chapters;
    }

    /** Logs in with an account made on the service's website, on the user centre's login screen. */
    static void logIn(Activity home, StubServer server, String name, String password) throws IOException {
        // Registers through the web API first: the device login returns a token tk in dt[0], which
        // the register call needs.
        JsonObject device = json(server.baseUrl() + "api/system/?op=login&os=web&imei=web&mac=web");
        String tk = device.getAsJsonArray("dt").get(0).getAsJsonObject().get("tk").getAsString();
        json(server.baseUrl() + "api/user/?op=register&tk=" + tk + "&un=" + name + "&pw=" + password);
        // The third toolbar item opens the user centre, whose edit link opens the login screen.
        home.findViewById(R.id.toolbar_item3).performClick();
        AppTestSupport.settle(1500);
        home.findViewById(R.id.tv_edit_user).performClick();
        Activity login = AppTestSupport.startedBy(home);
        List<EditText> fields = new ArrayList<>();
        collect(login.getWindow().getDecorView(), EditText.class, fields);
        // The first EditText in tree order is the name, the second the password.
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        shown(login.getWindow().getDecorView(), "登录").performClick();
        AppTestSupport.settle(1500);
    }

    /** Opens book 1003 from the service's notification and picks the platform; the reader. */
    static Activity openThroughPlatform(ActivityController<? extends Activity> home, int platform) {
        // Delivers the notification's view intent to the running home screen, which then shows the
        // platform choice dialog.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torsaza://com.the9.reader?id=1003&oid=0")));
        AppTestSupport.settle(1500);
        ShadowDialog.getLatestDialog().findViewById(platform).performClick();
        AppTestSupport.settle(1500);
        // TorsaZaApp is the reader activity, built from the intent that home started.
        Activity reader = started(home.get(), "TorsaZaApp");
        AppTestSupport.settle(2000);
        return reader;
    }

    /**
     * A tap on the page's middle opens the menu (the first one of a run closes the gesture guide),
     * whose contents item opens the chapter list.
     */
    static Activity openContents(Activity reader) {
        View root = reader.getWindow().getDecorView();
        // Touches the middle until the contents item shows, at most twice, since the first touch
        // may only close the guide.
        for (int i = 0; i < 2 && shown(root, "目录") == null; i++) {
            touch(root, root.getWidth() / 2f, root.getHeight() / 2f);
            AppTestSupport.settle(1000);
        }
        shown(root, "目录").performClick();
        AppTestSupport.settle(1500);
        // Spelt as the activity class is, because matching goes by the class name's suffix.
        Activity chapters = started(reader, "ChapterAcitvity");
        AppTestSupport.settle(2000);
        return chapters;
    }

    /** A finger's touch at window pixel x,y. */
    static void touch(View root, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at one point 60 ms apart make a tap, not a long press or drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of the page the reader shows, a line a row. */
    static String pageText(Activity reader) throws ReflectiveOperationException {
        // The viewer field is private, so reflection opens it.
        Field f = AndroidKJFileViewFrame.class.getDeclaredField("viewer");
        f.setAccessible(true);
        // The reader must be a TorsaZaApp whose viewer holds a TextDocument; either cast throws
        // otherwise.
        TextDocument doc = (TextDocument) ((KJViewer) f.get(((TorsaZaApp) reader).getFrame())).doc;
        StringBuilder sb = new StringBuilder();
        for (TextLine line : doc.getPage().lines) {
            sb.append(line.getText()).append('\n');
        }
        return sb.toString();
    }

    /** Taps the list row showing text. */
    static void clickRow(Activity act, String text) {
        View v = shown(act.getWindow().getDecorView(), text);
        // Climbs to the row that is the AdapterView's direct child, since position lookup needs
        // that row.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
    }

    /** The Activity of the named class that from started (others it started are passed over). */
    static Activity started(Activity from, String simpleName) {
        // getNextStartedActivity consumes each intent, so intents passed over here are gone for
        // later calls.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Matching a dot plus the simple name keeps a class whose name merely ends the same
            // way from matching.
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith("." + simpleName)) {
                try {
                    return Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // No matching intent was left, so the test fails naming the activity.
        throw new AssertionError(simpleName + " not started by " + from);
    }

    /** The shown text view with this text, or null. */
    static View shown(View root, String text) {
        List<TextView> all = new ArrayList<>();
        collect(root, TextView.class, all);
        for (TextView v : all) {
            // Hidden views are skipped; contentEquals compares against any CharSequence text.
            if (v.isShown() && text.contentEquals(v.getText())) {
                return v;
            }
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> cls) {
        List<T> all = new ArrayList<>();
        collect(root, cls, all);
        // The first match in depth-first order, or null when there is none.
        return all.isEmpty() ? null : all.get(0);
    }

    static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        // The view itself is checked before its children, so out fills in depth-first pre-order.
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body and decodes it as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static JsonObject json(String url) throws IOException {
        // Throws when the body is not a JSON object.
        return JsonParser.parseString(get(url)).getAsJsonObject();
    }
}
