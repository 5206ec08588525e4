package com.torsaza.framework.os.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateActivity;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/** Self-update: the launcher checks the update description and offers a newer version. */
@RunWith(RobolectricTestRunner.class)
public class OnlineUpdateTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.shared(new File("stubs/stubserver/data"));
    }

    @Test
    public void newerVersionOpensUpdateScreenAndEqualOneDoesNot() {
        AppTestSupport.install();
        Activity home = AppTestSupport.launch().get();
        AppTestSupport.settle(2000);
        Activity update = AppTestSupport.startedBy(home);
        assertEquals(OnlineUpdateActivity.class, update.getClass());
        assertEquals("检测到新版本7.5.5",
                ((TextView) update.findViewById(R.id.update_app_name)).getText().toString());

        // the user installed 7.5.5; the next day's start offers nothing
        PackageInfo pi = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        pi.versionCode = 75500;
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Activity next = AppTestSupport.launch().get();
        AppTestSupport.settle(2000);
        assertNull(AppTestSupport.startedBy(next));
    }
}
