/*
 * Tests the launcher's update check against the served update description. First the installed
 * version code is set to 75300 and the last check time to 0, so the launch checks and opens
 * OnlineUpdateActivity with the new version's title. Then the code is raised to 75400, the code
 * the test treats as 7.5.4, and the last check is moved back one CHECK_UPDATE_INTERVAL. The next
 * launch checks again and starts nothing.
 */
package com.torsaza.framework.os.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Self-update: the launcher checks the update description (stubs/stubserver/data/update.xml,
 * version 7.5.4) at most once a day and offers a newer version than the one installed.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineUpdateTest {

    @Test
    public void newerVersionOpensUpdateScreenAndEqualOneDoesNot() {
        AppTestSupport.install();
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Changes the package info in place, so the app's version lookups see 75300.
        installed.versionCode = 75300;
        // never checked before, as after installing (the setting outlives the tests of this process)
        ApplicationInfo.setting.updateSetting.lastUpdateTime = 0;
        Activity home = AppTestSupport.launch().get();
        AppTestSupport.settle(2000);
        // The activity started by the home activity must be the update screen, and its title names
        // 7.5.4.
        Activity update = AppTestSupport.startedBy(home);
        assertEquals(OnlineUpdateActivity.class, update.getClass());
        assertEquals("检测到新版本7.5.4",
                ((TextView) update.findViewById(R.id.update_app_name)).getText().toString());

        // 7.5.4 installed; the start a day later offers nothing
        installed.versionCode = 75400;
        // Moving the last check back one interval makes this launch check again, so the null below
        // comes from the equal version and not from a skipped check.
        ApplicationInfo.setting.updateSetting.lastUpdateTime -= UpdateSetting.CHECK_UPDATE_INTERVAL;
        Activity next = AppTestSupport.launch().get();
        AppTestSupport.settle(2000);
        assertNull(AppTestSupport.startedBy(next));
    }
}
