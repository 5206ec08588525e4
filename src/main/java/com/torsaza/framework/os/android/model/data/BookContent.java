/*
 * Gson fills the three string fields from the reply. Because message carries either chapter text
 * or error text, read code and innercode first to tell which one it holds.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * Reply of the Wo reader's chapter text request (Gson): "code" 0000 on success or 9999 with an
 * "innercode" (1002 token expired, 1004 phone not bound, 1008 subscription needed); "message"
 * holds the chapter text or the error text.
 */
public class BookContent {

    private String code;
    private String innercode;
    private String message;

    public String getCode() {
        return code;
    }

    public String getInnercode() {
        return innercode;
    }

    public String getMessage() {
        return message;
    }
}
