package com.torsaza.framework.os.android.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.page.BookStorePage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import stubserver.StubServer;

/**
 * What the account and download tests do as the device and as the user: a restart, taps on the
 * home tabs and on views by their text, the store pages' script calls.
 */
public final class AppSteps {
    private AppSteps() {
    }

    /** Ends the running program and launches it again. */
    static ActivityController<? extends Activity> restart() {
        AppTestSupport.newProcess();
        ActivityController<? extends Activity> home = AppTestSupport.launch();
        AppTestSupport.settle(500);
        return home;
    }

    /**
     * Runs the main looper until done holds (the app's requests run on their own threads) or
     * about ten seconds went by; the caller asserts.
     */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppTestSupport.settle(100);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        AppTestSupport.settle(300);
    }

    /** Taps a tab of the home screen's tool bar (R.id.toolbar_item1..3); the app logs in first. */
    static void tab(Activity home, int id) {
        home.findViewById(id).performClick();
        await(() -> ApplicationInfo.nbsApi.isLogin());
    }

    /** Opens the login screen from the user centre's edit link, as the user centre does. */
    static Activity loginScreen(Activity home) {
        tab(home, R.id.toolbar_item3);
        home.findViewById(R.id.tv_edit_user).performClick();
        return AppTestSupport.startedBy(home);
    }

    /** Logs in with name and password on the login screen; waits for the answer. */
    static void logIn(Activity login, String name, String password) {
        List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        int toasts = ShadowToast.shownToastCount();
        click(login.getWindow().getDecorView(), "登录");
        await(() -> ShadowToast.shownToastCount() > toasts);
    }

    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
        AppTestSupport.settle(500);
    }

    static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the item with this text in the list of the dialog last shown. */
    static void choose(String text) {
        AlertDialog menu = (AlertDialog) dialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            View item = items.getView(i, null, menu.getListView());
            if (item instanceof TextView && text.contentEquals(((TextView) item).getText())) {
                shadowOf(menu).clickOnItem(i);
                AppTestSupport.settle(500);
                return;
            }
        }
        throw new AssertionError("the menu has no " + text);
    }

    /** Whether a shown view of the activity has this text. */
    static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }

    /** Long-presses row position of a shown list, with a finger's down, hold and up. */
    static void longPress(Activity a, int position) {
        AbsListView list = null;
        for (AbsListView l : views(a.getWindow().getDecorView(), AbsListView.class)) {
            if (l.isShown()) {
                list = l;
            }
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        AppTestSupport.settle(ViewConfiguration.getLongPressTimeout() + 300);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.settle(500);
    }

    /**
     * Opens a book's page in the home screen's store tab and runs the page's button that calls
     * the app's script bridge ("tkr") method, as the page's script does.
     */
    static void storeBookButton(Activity home, StubServer server, String bookId, String method) throws Exception {
        bookButton(storeTab(home), server, bookId, method);
    }

    /** The web view of the home screen's store tab, opened. */
    private static WebView storeTab(Activity home) {
        tab(home, R.id.toolbar_item2);
        return page(home, "/store/Home/");
    }

    /** The web view of a that last loaded a URL containing part, or null. */
    static WebView page(Activity a, String part) {
        WebView web = null;
        for (WebView w : views(a.getWindow().getDecorView(), WebView.class)) {
            String url = shadowOf(w).getLastLoadedUrl();
            if (url != null && url.contains(part)) {
                web = w;
            }
        }
        return web;
    }

    /**
     * Follows the link of a book on the store tab's page, as the web view hands a tapped link to
     * its client; the store screen it opens.
     */
    static Activity storeBookPage(Activity home, StubServer server, String bookId) {
        WebView web = storeTab(home);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "store/BookDetail/Index/"
                + bookId + ".chtml?tk=" + ApplicationInfo.nbsApi.getToken() + "&ak=tkr_android");
        AppTestSupport.settle(500);
        return AppTestSupport.startedBy(home);
    }

    /**
     * Opens a book's store page in a store screen's web view and runs the page's button that
     * calls the app's script bridge ("tkr") method, as the page's script does.
     */
    static void bookButton(WebView web, StubServer server, String bookId, String method) throws Exception {
        String page = server.baseUrl() + "store/BookDetail/Index/" + bookId + ".chtml?tk="
                + ApplicationInfo.nbsApi.getToken();
        web.loadUrl(page);
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("href=\"javascript:tkr\\." + method + "\\('(.*?)'\\)\"").matcher(html);
        if (!m.find()) {
            throw new AssertionError("the page has no " + method + " button");
        }
        String arg = m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replace("\\'", "'").replace("\\\\", "\\");
        Object bridge = shadowOf(web).getJavascriptInterface("tkr");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, arg);
    }
}
