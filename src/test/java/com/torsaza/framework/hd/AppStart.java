/*
 * Runs the program by hand from the command line: after install, an optional account is added to
 * the replacement server, the launcher Activity is launched, an optional book arrives through
 * onNewIntent, and each step from start.steps is carried out. current and below form a stack of
 * screens that the private settle keeps in step with the app's starts and finishes, and every
 * window lookup goes through windows(), so steps act on the topmost window. At the end it prints
 * the screen's class, its shown texts and the reader's page text if any, and saves a PNG of the
 * topmost window.
 */
package com.torsaza.framework.hd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.os.android.ui.main.ShadowPageSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The README's start command (not part of the test run): starts the replacement server, then launches
 * the program as the launcher does,
 * optionally hands it a book file through a VIEW intent, performs the given steps, then prints the
 * texts of the visible views and saves a PNG of the window to target/start/screen.png.
 *
 * <pre>
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dstart.book=/path/book.txt -Dstart.steps="click:toolbar_item2,key:BACK"
 * </pre>
 * -Dstart.account=NAME:PASSWORD gives the replacement server that account before the start.
 * Steps: click:ID_NAME or click:TEXT (the first shown view with that id or text in the screen's
 * windows, topmost first, dialogs and pop-ups included; the nearest clickable view, or its list
 * row, is clicked), longpress:ID_NAME or longpress:TEXT (held there), type:TEXT (into the focused
 * field, or the first empty one, of the topmost window), key:KEYCODE_NAME (e.g. BACK, MENU,
 * VOLUME_DOWN), tap:XxY (a touch at pixel X,Y of the topmost window), wait:MILLISECONDS.
 * On the reader the text of the page shown is printed too, and the PNG shows the page: the
 * reader draws it on a SurfaceView, whose surface the host keeps (ShadowPageSurface). The device
 * is a Chinese one (zh-CN), as the reader's users have: text files with no sign of another
 * encoding read as GBK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN")
public class AppStart {
    /**
     * The screen the steps act on; below holds the screens under it, most recent first, so a
     * finished screen gives way to the one that started it.
     */
    private Activity current;
    private final Deque<Activity> below = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        StubServer server = AppTestSupport.install();
        System.out.println("== replacement server at " + server.baseUrl());
        // The limit of 2 keeps any later colon in the password, e.g. "a:b:c" gives name a and
        // password b:c; an unset property gives one part and no account.
        String[] account = System.getProperty("start.account", "").split(":", 2);
        if (account.length == 2) {
            server.addAccount(account[0], account[1]);
        }
        ActivityController<? extends Activity> controller = AppTestSupport.launch();
        current = controller.get();
        settle(1000);

        String book = System.getProperty("start.book", "");
        if (!book.isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book)));
            // The book goes to the already running launcher Activity as a new intent, not to a
            // newly built screen.
            controller.newIntent(view);
            settle(1000);
        }
        // Steps are split on commas, so no click or type text can itself hold a comma; blank
        // entries, as from an unset property, are skipped.
        for (String step : System.getProperty("start.steps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== step " + step);
            // The toast count is taken before the step, so only a toast the step caused is printed
            // after it, and only the latest one.
            int toasts = ShadowToast.shownToastCount();
            // arg is everything after the first colon; a step without one gets indexOf -1, so arg
            // is the whole step and no branch below matches it.
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("click:") || step.startsWith("longpress:")) {
                View v = null;
                // Windows are searched topmost first, so a match in a dialog wins over the same id
                // or text on the screen beneath.
                for (View window : windows()) {
                    v = find(window, arg);
                    if (v != null) {
                        break;
                    }
                }
                if (v == null) {
                    System.out.println("   no visible view " + arg);
                } else if (step.startsWith("longpress:")) {
                    // The hold is the platform long-press timeout plus 300 ms, so the long press
                    // fires before the finger lifts.
                    AppTestSupport.press(v, ViewConfiguration.getLongPressTimeout() + 300);
                } else {
                    AppTestSupport.click(v);
                }
            } else if (step.startsWith("type:")) {
                type(arg);
            } else if (step.startsWith("key:")) {
                // keyCodeFromString needs the full constant name, so "BACK" becomes KEYCODE_BACK.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                View top = windows().get(0);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (step.startsWith("tap:")) {
                // The argument is split on the letter x, e.g. "540x1200" touches x 540, y 1200 of
                // the topmost window.
                String[] xy = arg.split("x");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (step.startsWith("wait:")) {
                settle(Long.parseLong(arg));
            }
            // Half a second of settle after every step lets started or finished screens be taken
            // up before the next step.
            settle(500);
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        View top = windows().get(0);
        System.out.println("== screen: " + current.getClass().getName()
                + (top == current.getWindow().getDecorView() ? "" : " (a dialog or pop-up on top)"));
        printTexts(top, "");
        String page = ShadowPageSurface.pageText(top);
        if (page != null) {
            System.out.println("== page:");
            System.out.println(page);
        }
        savePng(top, new File("target/start/screen.png"));
    }

    /**
     * Runs the main looper for a while; an Activity that the program started becomes the current one
     * (the one below is paused and stopped), and when the current one finishes, the one that started
     * it is restarted, gets its result, is resumed and is current again.
     */
    private void settle(long ms) {
        // Screen changes are checked after every 100 ms; e.g. settle(1000) looks ten times, so a
        // start and a later finish in one call are both followed.
        for (long t = 0; t < ms; t += 100) {
            AppTestSupport.settle(100);
            Activity next = AppTestSupport.startedBy(current);
            if (next != null) {
                System.out.println("== started " + next.getClass().getName());
                below.push(current);
                current = next;
            } else if (current.isFinishing() && !below.isEmpty()) {
                Activity done = current;
                current = below.pop();
                System.out.println("== finished " + done.getClass().getName());
                AppTestSupport.returned(done, current);
            }
        }
    }

    /** The app's shown windows, topmost first (the current screen's own window when none shows). */
    private List<View> windows() {
        List<View> out = AppTestSupport.windows();
        if (out.isEmpty()) {
            // The current screen's decor view stands in when no window is shown, so callers can
            // always take element 0.
            out.add(current.getWindow().getDecorView());
        }
        return out;
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        View root = windows().get(0);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is dated 50 ms after the down, a short tap, though both are sent at once
        // without settling between them.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Sets the text of the focused field of the topmost window, else of its first shown empty one;
     * the focus then moves on to the next field, as with the keyboard's next key.
     */
    private void type(String text) {
        View top = windows().get(0);
        View focus = top.findFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : null;
        if (field == null) {
            field = firstEmptyField(top);
        }
        if (field == null) {
            System.out.println("   no field to type in");
            return;
        }
        field.setText(text);
        // FOCUS_FORWARD finds the next view in focus order, so repeated type steps fill a form one
        // field after another.
        View next = field.focusSearch(View.FOCUS_FORWARD);
        if (next instanceof EditText) {
            next.requestFocus();
        }
    }

    private static EditText firstEmptyField(View v) {
        // Hidden subtrees are skipped; the search is depth first in child order, so the first
        // empty field in layout order is returned.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof EditText && ((EditText) v).getText().length() == 0) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = firstEmptyField(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View find(View v, String key) {
        // Only VISIBLE views match, and an INVISIBLE or GONE view's children are never searched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The key is first tried as an id name in the app's package; getIdentifier gives 0 when no
        // such id exists, and then only a TextView whose whole text equals the key matches.
        int id = v.getResources().getIdentifier(key, "id", v.getContext().getPackageName());
        if ((id != 0 && v.getId() == id)
                || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void printTexts(View v, String indent) {
        // views outside the window (e.g. the pages of a pager beside the one shown) are not seen
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Each parent's text is printed before its children's, in child order.
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }

    private static void savePng(View root, File out) throws Exception {
        // Both sizes are at least 1 because createBitmap rejects a zero size, as a window not yet
        // laid out would give.
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The hierarchy is drawn into the bitmap, and the class's NATIVE graphics mode gives real
        // pixels.
        root.draw(new Canvas(bmp));
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== saved " + out.getPath() + " (" + w + "x" + h + ")");
    }
}
