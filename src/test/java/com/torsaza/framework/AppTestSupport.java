/*
 * Gives the app tests and the start command one way to put the host into an installed-device
 * state, reset the app's statics as if a new process started, start Activities and move them
 * through their lifecycles by hand, and send input. install calls newProcess, which ends by
 * calling the application's onCreate, so install must run before launch. startedBy and returned
 * use the ActivityController kept on each Activity's shadow to pause, stop, restart and resume
 * screens in the system's order. settle alternates main-looper idling with real sleeps so
 * background threads can post back to the main thread.
 */
package com.torsaza.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.sign.SignManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.simple.eventbus.EventBus;

import stubserver.StubServer;

/**
 * What the tests and the start command share: the device state an install gives the app, the
 * replacement server, and running the main looper while the app's threads work.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Prepares the host as an installed device would be: external storage mounted, the manifest's
     * permissions granted (the app targets SDK 22, where the system grants them at install), the
     * replacement server running with the app's server settings pointed at it, and the book service
     * client, storage and reading history fresh as after a new install (the app keeps them in
     * statics, which outlive a test's application). Call first in every app test.
     */
    public static StubServer install() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The permissions come from the manifest's requested list, read through the package
            // manager, so a permission added to the manifest is granted without changing this
            // code.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The server is obtained before newProcess, whose onCreate call then starts the app
            // with the server already up.
            StubServer server = StubServer.shared(new File("stubs/stubserver/data"));
            newProcess();
            return server;
        } catch (PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The process ends (without the screens' teardown, as when the system ends it) and a new one
     * starts: what the app kept in memory is gone, its files stay.
     */
    public static void newProcess() {
        ApplicationInfo.stopService();
        ApplicationInfo.setting = new ViewerSetting();
        ApplicationInfo.tips = null;
        ApplicationInfo.doc = null;
        ApplicationInfo.torsazaApp = null;
        ApplicationInfo.channel = null;
        ApplicationInfo.readBookId = -1;
        ApplicationInfo.inReadBookId = -1;
        ApplicationInfo.exitTime = -1L;
        ApplicationInfo.EndPageFlag = false;
        ApplicationInfo.nbsApi = null;
        ApplicationInfo.history = null;
        ApplicationInfo.cloudHistory = null;
        // Both shelf-page flag arrays are refilled in place, so the same array objects stay in
        // use.
        Arrays.fill(BookStorePage.wapViewIsEmpty, true);
        Arrays.fill(BookStorePage.wapErrorIsShow, false);
        try {
            // Clearing the EventBus default instance drops every subscriber registered by the
            // earlier process's screens.
            Field bus = EventBus.class.getDeclaredField("defaultBus");
            bus.setAccessible(true);
            bus.set(null, null);
            Field books = BookInfoManager.class.getDeclaredField("instance");
            books.setAccessible(true);
            books.set(null, null);
            Field sign = SignManager.class.getDeclaredField("instance");
            sign.setAccessible(true);
            sign.set(null, null);
            // AppManager's one instance is final: its fields get the values a new one has
            AppManager fresh = ReflectionHelpers.callConstructor(AppManager.class);
            // Only instance fields are copied, one by one, from a newly built AppManager into the
            // kept instance; static fields, the instance field among them, are skipped, so code
            // holding AppManager.instance sees the reset.
            for (Field f : AppManager.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(AppManager.instance, f.get(fresh));
                }
            }
            // The two click-time statics of JSCatch are set to fixed start values so a tap's
            // timing never depends on taps made in an earlier test.
            Field lastTap = JSCatch.class.getDeclaredField("lastClickTime");
            lastTap.setAccessible(true);
            lastTap.setLong(null, -500);
            Field lastNextTap = JSCatch.class.getDeclaredField("lastNextClickTime");
            lastNextTap.setAccessible(true);
            lastNextTap.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // onCreate runs again on the same Application object, so the app rebuilds its statics as a
        // process start would while files on storage stay.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts the launcher Activity as the launcher starts it. */
    public static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; its component names the
        // Activity class, which is loaded by name and built with that same intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> cls =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the Activity through create, start, post-create, resume and visible, so
            // the returned screen is resumed.
            return Robolectric.buildActivity(cls, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for about ms milliseconds of clock time while other threads work. */
    public static void settle(long ms) {
        // Each 50 ms step advances the looper clock and runs what is due, then sleeps 10 ms of
        // real time; e.g. settle(300) makes 6 steps, about 60 ms of real time, and the final idle
        // runs what other threads posted last. A value of 0 or less runs only that final idle.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt sets the flag again and returns early, skipping the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and starts the Activity that {@code from} started last, as the system would (from is
     * paused, the new one starts and resumes, then from is stopped), or returns null when it
     * started none.
     */
    public static Activity startedBy(Activity from) {
        // getNextStartedActivity takes the recorded intent off the queue, so each start is handled
        // once; an intent without a component yields null here.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // from is paused only when resumed, and it is stopped only after the new screen is
            // fully set up, matching the system's order.
            if (from.isResumed()) {
                lifecycle(from).pause();
            }
            Activity started = Robolectric.buildActivity(cls, next).setup().get();
            lifecycle(from).stop();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The finished {@code top} goes, as the system ends it (paused, then stopped and destroyed once
     * the screen below shows), and {@code below}, which started it, is restarted, gets its result
     * and is resumed.
     */
    public static void returned(Activity top, Activity below) {
        lifecycle(top).pause();
        lifecycle(below).restart();
        // top's own intent lets the shadow find the request code below started it with; the code
        // and data top set are delivered between restart and resume.
        shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        lifecycle(below).resume();
        lifecycle(top).stop().destroy();
    }

    /** The controller that built the Activity, which moves it through its lifecycle. */
    private static ActivityController<?> lifecycle(Activity a) {
        // Reads the private controller field of the Activity's shadow, which is filled in for
        // Activities built with Robolectric.buildActivity, as launch and startedBy build them.
        return ReflectionHelpers.getField(shadowOf(a), "controller");
    }

    /** The app's shown windows (screens, their dialogs and pop-ups), topmost first. */
    public static List<View> windows() {
        List<View> out = new ArrayList<>();
        // Inserting each shown root at index 0 reverses the global list's order, so the root added
        // last comes first.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                out.add(0, root);
            }
        }
        return out;
    }

    /**
     * Clicks v as a finger's tap on it does: the nearest clickable view (v itself or an ancestor,
     * focused first when a tap focuses it), or the row of a list that v stands in.
     */
    public static void click(View v) {
        // Walks up to the first clickable ancestor, but stops at a direct child of an AdapterView
        // so list rows get item clicks, and at the root, whose parent is not a View.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // A row that is not clickable is clicked as its list does on a tap, with the row's adapter
        // position and id; any other view gets performClick.
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            // A real tap focuses a view that is focusable in touch mode before clicking it, so
            // e.g. an EditText clicked here is the focused field a later type step finds.
            if (v.isFocusableInTouchMode()) {
                v.requestFocus();
            }
            v.performClick();
        }
    }

    /** A finger held on the middle of v for ms milliseconds, then lifted. */
    public static void press(View v, long ms) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The touch point is the view's centre in window coordinates, since the events go to the
        // root view; e.g. a 100x40 view at (20,300) is pressed at (70,320).
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Settling between down and up lets ms pass on the looper clock, so a long-press callback
        // posted on the down event can run; the up event's time is read afterwards, on the
        // advanced clock.
        settle(ms);
        v.getRootView().dispatchTouchEvent(
                MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Writes a book file in the given charset to the device's external storage and returns it. */
    public static File writeBook(String name, String text, String charset) {
        // Books always go under books/ in the external storage directory; mkdirs' result is
        // ignored because the folder may already exist.
        File f = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            // The text is encoded with the named charset, so a test can write e.g. GBK or UTF-8
            // files; an unknown name throws from Charset.forName.
            os.write(text.getBytes(Charset.forName(charset)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }
}
