/*
 * Maps the SIM operator code to one of three operator constants. It returns -1 when the code is
 * missing, too short, not under mobile country code 460, or an unlisted network code.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/** The phone's mobile operator, from the SIM's MCC+MNC. */
public final class SMSUtil {

    /** China Mobile. */
    public static final int CMCC = 9;
    /** China Unicom. */
    public static final int UNICOM = 10;
    /** China Telecom. */
    public static final int TELECOM = 11;

    private SMSUtil() {
    }

    /** CMCC, UNICOM, TELECOM, or -1 when there is no (Chinese) SIM. */
    public static int getMNC(Context ctx) {
        // Any exception while reading the SIM operator, such as a missing service, is treated like
        // having no SIM.
        String op = null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                op = tm.getSimOperator();
            }
        } catch (Exception e) {
            op = null;
        }
        // The code is MCC followed by MNC, so a usable one has at least five characters and begins
        // with 460.
        if (op == null || op.length() < 5 || !op.startsWith("460")) {
            return -1;
        }
        // Everything after the three-digit country code is compared. For example, "46001" gives
        // "01" and returns UNICOM (10), while the six-character "460001" gives "001", matches no
        // list and returns -1.
        String mnc = op.substring(3);
        if (mnc.equals("00") || mnc.equals("02") || mnc.equals("04") || mnc.equals("07") || mnc.equals("08")) {
            return CMCC;
        }
        if (mnc.equals("01") || mnc.equals("06") || mnc.equals("09")) {
            return UNICOM;
        }
        if (mnc.equals("03") || mnc.equals("05") || mnc.equals("11")) {
            return TELECOM;
        }
        return -1;
    }
}
