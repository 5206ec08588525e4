/*
 * A process-wide static holder whose value starts null. Reads are synchronized on the class, and
 * callers must handle the null case.
 */
package com.torsaza.framework.os.android.model.data;

import com.torsaza.framework.os.android.model.domain.SendSMS;

/**
 * The SMS rule in force for downloads paid by text message; null while there is none.
 */
public final class SendSMSData {

    private static SendSMS sendSms;

    private SendSMSData() {
    }

    public static synchronized SendSMS getSendSms() {
        return sendSms;
    }
}
