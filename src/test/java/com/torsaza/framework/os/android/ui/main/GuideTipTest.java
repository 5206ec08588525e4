/*
 * Checks that the first book opened in a fresh run shows the gesture guide over the reader with
 * its centre image visible, and that one tap in the middle of the window removes it. The book
 * reaches the shelf as a view intent for a file URI, and startedBy picks up the reader that intent
 * started.
 */
package com.torsaza.framework.os.android.ui.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.os.android.model.ApplicationInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Guides: the first book opened shows the gesture guide over the page, centre hint included. */
@RunWith(RobolectricTestRunner.class)
public class GuideTipTest {

    @Test
    public void firstBookShowsTheGestureGuideWithItsCentreHint() {
        AppTestSupport.install();
        // a fresh process: the guide helper is made anew at the program's start
        ApplicationInfo.tips = null;
        ActivityController<? extends Activity> home = AppTestSupport.launch();
        AppTestSupport.settle(300);
        File book = AppTestSupport.writeBook("guide.txt", "第一章\n夜里下了雨。\n", "UTF-8");
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        Activity reader = AppTestSupport.startedBy(home.get());
        AppTestSupport.settle(1200);
        View root = reader.getWindow().getDecorView();
        // The centre hint is found by its tag text, not by an id.
        View centre = root.findViewWithTag("Center Image");
        assertTrue(centre != null && centre.isShown());

        long t = SystemClock.uptimeMillis();
        // A down and an up 60 ms apart at the window centre make one tap; both events share t as
        // their down time.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        AppTestSupport.settle(300);
        assertFalse(centre.isShown());
    }
}
