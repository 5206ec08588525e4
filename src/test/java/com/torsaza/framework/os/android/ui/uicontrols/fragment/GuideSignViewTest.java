/*
 * Tests the shelf's sign-in calendar against the server installed by ChargeTest.install. A new
 * device id is set before launch, and the shelf user button logs in. The test checks that the
 * seven-day calendar starts with no day marked. A first sign-in shows the success toast with
 * "10积分" and marks one day. A second sign-in the same day gives the already-signed toast and
 * leaves the count at one.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import static com.torsaza.framework.os.android.ui.activity.ChargeTest.install;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sign-in calendar on the shelf, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GuideSignViewTest {

    @Test
    public void signingInMarksTodayAndASecondSignInTheSameDayIsRefused() {
        install();
        // a phone of its own: the server keeps sign-ins per device
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // System.nanoTime makes the id new on each run, so the server has no earlier sign-in
        // stored for this device.
        shadowOf(phone).setDeviceId("sign-" + System.nanoTime());
        Activity home = AppTestSupport.launch().get();
        // the shelf's sign-in button logs the device in first
        home.findViewById(R.id.ibtn_shelf_user).performClick();
        // Waits 1.5 s for the login started by the click before the calendar is read.
        AppTestSupport.settle(1500);
        GuideSignView sign = (GuideSignView) home.findViewById(R.id.guide_sign_layout);
        LinearLayout calendar = (LinearLayout) sign.findViewById(R.id.ll_sign_calender);
        // The calendar row holds seven cells, none of them in the signed colour before signing.
        assertEquals(7, calendar.getChildCount());
        assertEquals(0, marked(calendar));

        sign.findViewById(R.id.btn_sign_to_sign).performClick();
        AppTestSupport.settle(1000);
        // The expected toast is the string resource formatted with "10积分".
        assertEquals(home.getString(R.string.sign_success_toast, "10积分"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, marked(calendar));

        // A second click on the same day must be refused, leaving the count at one.
        sign.findViewById(R.id.btn_sign_to_sign).performClick();
        AppTestSupport.settle(1000);
        assertEquals(home.getString(R.string.sign_already_signed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, marked(calendar));
    }

    /** Days shown as signed: the cells in the signed colour. */
    private static int marked(LinearLayout calendar) {
        // Counts cells whose text colour is exactly the opaque 0xFFF24A41. Every child is cast to
        // TextView, so a child of another type would throw ClassCastException.
        int n = 0;
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (((TextView) calendar.getChildAt(i)).getCurrentTextColor() == 0xFFF24A41) {
                n++;
            }
        }
        return n;
    }
}
