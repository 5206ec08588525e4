/*
 * Public string fields that Gson fills from keys of the same name; a missing key stays null.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * What a book share shows (Gson, "wxconfigV2"): title, text, link and image.
 */
public class OneShareUtil {

    public String title;
    public String desc;
    public String url;
    public String imgUrl;
}
