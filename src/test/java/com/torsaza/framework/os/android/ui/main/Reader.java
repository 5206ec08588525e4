/*
 * Test helper that wraps one shelf activity and the reader it last started. start installs and
 * launches the program, and open or startedFrom then wait for the reader, record it and clear the
 * first-run guide. tap, key and menu feed input and settle afterwards, and page reads the text
 * drawn on the reader's surface through ShadowPageSurface. Because OPENED is static and shared by
 * every Reader, leaveAll must run at the end of each test to back out of each reader and empty the
 * list.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reader as the tests reach it: the program started from its launcher, books opened as the
 * shelf opens them (TorsaZaLauncher.launch with request 102), then taps and keys as a user gives
 * them, and the text of the page the reader shows (tests run with ShadowPageSurface). Tests call
 * leaveAll() at their end.
 */
public final class Reader {
    /** Readers opened in this test, left at its end (the viewer's settings are shared). */
    private static final List<TorsaZaApp> OPENED = new ArrayList<>();
    public final Activity home;
    /**
     * Set by shown; null until a book has been opened.
     */
    public TorsaZaApp app;

    private Reader(Activity home) {
        this.home = home;
    }

    /**
     * Writes book.epub beside the test books: its container names OEBPS/book.opf, and the given
     * files (name, text, name, text, ...) are put in OEBPS/.
     */
    public static File writeEpub(String... oebpsFiles) throws Exception {
        // A throwaway book is written only to learn the test books' folder, and book.epub is
        // placed there.
        File book = new File(AppTestSupport.writeBook("x", "", "UTF-8").getParentFile(), "book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            // The mimetype entry goes first, where the EPUB format places it.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/>"
                    + "</rootfiles></container>");
            // Arguments are read in pairs; a trailing name without text is skipped, e.g. (a, x, b)
            // writes only OEBPS/a.
            for (int i = 0; i + 1 < oebpsFiles.length; i += 2) {
                put(zip, "OEBPS/" + oebpsFiles[i], oebpsFiles[i + 1]);
            }
        }
        return book;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** Starts the program from its launcher. */
    public static Reader start() {
        AppTestSupport.install();
        Reader r = new Reader(AppTestSupport.launch().get());
        AppTestSupport.settle(300);
        return r;
    }

    /** Opens a book from the shelf and waits until the reader has shown it. */
    public Reader open(String path) {
        // Opens through the shelf's launcher with -1 and request 102, the way the shelf does;
        // shown then waits for the reader that was started.
        TorsaZaLauncher.launch(home, path, -1, 102);
        return shown();
    }

    /**
     * The reader that the program started from home last (the shelf, or a store page's online
     * read), once it has shown its book.
     */
    public static Reader startedFrom(Activity home) {
        return new Reader(home).shown();
    }

    private Reader shown() {
        // startedBy gives null when nothing was started, and that becomes a failure here.
        app = (TorsaZaApp) AppTestSupport.startedBy(home);
        if (app == null) {
            throw new AssertionError("no reader was started");
        }
        // Recorded before any waiting, so leaveAll still backs out of it if a later step fails.
        OPENED.add(app);
        AppTestSupport.settle(1200);
        // The gesture guide over the page (shown at the first book of a run) goes at a touch.
        ViewGroup frame = app.getFrame();
        for (int i = 0; i < frame.getChildCount(); i++) {
            // The class must match exactly: only a shown child that is a plain FrameLayout counts
            // as the guide, not subclasses. Each such child gets one centre tap.
            if (frame.getChildAt(i).getClass() == FrameLayout.class && frame.getChildAt(i).isShown()) {
                tap(frame.getWidth() / 2f, frame.getHeight() / 2f);
            }
        }
        return this;
    }

    /**
     * The text of the page shown, one row a line, with the clock of the info strip left out (its
     * read percent stays); null when no text view is shown.
     */
    public String page() {
        String t = ShadowPageSurface.pageText(app.getWindow().getDecorView());
        // Removes clock readings such as 9:05 or 12:30 followed by spaces, so the same page
        // compares equal across minutes; other digits, such as the read percent, stay.
        return t == null ? null : t.replaceAll("\\d{1,2}:\\d{2} +", "");
    }

    /** A touch at window pixel x,y, then the reader's work (page-turn effect included). */
    public Reader tap(float x, float y) {
        View root = app.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        // One second lets the page-turn effect finish before the page is read.
        AppTestSupport.settle(1000);
        return this;
    }

    /** Shows the reader's menu with a tap amid the page; the one-time tip over it goes at a touch. */
    public Reader menu() {
        // 160,240 is used as the middle of the page. A shown plain LinearLayout in the frame is
        // taken as the one-time tip and dismissed by tapping the same spot again.
        tap(160, 240);
        ViewGroup frame = app.getFrame();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getClass() == LinearLayout.class && frame.getChildAt(i).isShown()) {
                tap(160, 240);
            }
        }
        return this;
    }

    /** Leaves each reader still open with the back key, as a user leaves it. */
    public static void leaveAll() {
        for (TorsaZaApp a : OPENED) {
            // Readers that are already finishing are skipped, so back is not sent to them twice.
            if (!a.isFinishing()) {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
        // Cleared so the next test starts with no readers from this one.
        OPENED.clear();
        AppTestSupport.settle(100);
    }

    /** A key pressed and let go. */
    public Reader key(int code) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppTestSupport.settle(1000);
        return this;
    }
}
