/*
 * Tests that a crash is logged and sent on the next start. The test installs the server, reports
 * storage as mounted and turns on the log switch in shared preferences, then launches the app.
 * Next it throws from a new thread so that the default handler writes the crash log. A second
 * launch must post exactly one more log body, containing the message unchanged, and delete the
 * file. The default handler found before the test is put back in finally, so the crash handler
 * does not stay for later tests in the process.
 */
package com.torsaza.framework.os.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.torsaza.framework.AppTestSupport;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Crash log: a crash is written to the log, and the next start uploads it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void crashIsLoggedThenUploadedAndDeletedOnNextStart() throws Exception {
        StubServer server = AppTestSupport.install();
        // Storage is reported as mounted, and the log switch set to "1", before the first launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app's log switch on
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torsaza.framework", Context.MODE_PRIVATE)
                .edit().putString("logConfig", "1").commit();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            AppTestSupport.launch();
            AppTestSupport.settle(500);
            Thread worker = new Thread(() -> {
                // The message holds commas, braces and brackets, so the check below sees whether
                // the upload alters them.
                throw new IllegalStateException("shelf crashed, {row: [3]}");
            });
            worker.start();
            // An uncaught-exception handler runs on the dying thread itself, so join returns only
            // after the log has been written.
            worker.join();
            File log = new File(CrashHandler.LOG_PATH + CrashHandler.LOG_FILE);
            assertTrue(CrashHandler.readFile(log.getPath()).contains("shelf crashed, {row: [3]}"));
            // The posts made so far are counted, so the check after the second launch needs
            // exactly one new one.
            int posted = server.logBodies().size();

            AppTestSupport.launch();
            AppTestSupport.settle(1500);
            List<String> bodies = server.logBodies();
            assertEquals(posted + 1, bodies.size());
            // the message reaches the server as written, commas and brackets inside it untouched
            assertTrue(bodies.get(bodies.size() - 1).contains("shelf crashed, {row: [3]}"));
            // After the upload the log file is gone.
            assertFalse(log.exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
