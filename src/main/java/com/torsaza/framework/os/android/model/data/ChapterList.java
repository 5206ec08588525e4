/*
 * Gson fills both fields. Unlike BookContent, message here holds chapter groups rather than text,
 * and it stays null when the reply lacks it.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * Reply of the Wo reader's chapter list request (Gson): the chapter groups under "message".
 */
public class ChapterList {

    private String code;
    private List<ChapterLstModel> message;

    public String getCode() {
        return code;
    }

    public List<ChapterLstModel> getMessage() {
        return message;
    }
}
