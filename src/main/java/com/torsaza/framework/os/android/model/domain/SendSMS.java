/*
 * Gson fills the two strings by field name. With no setters, a rule's number and reply code stay
 * as the reply gave them.
 */
package com.torsaza.framework.os.android.model.domain;

/**
 * The SMS rule of a download paid by text message: the number to send to and the code of the
 * reply that may be deleted afterwards.
 */
public class SendSMS {

    private String spcode;
    private String vcDownCode;

    public String getSpcode() {
        return spcode;
    }

    public String getVcDownCode() {
        return vcDownCode;
    }
}
