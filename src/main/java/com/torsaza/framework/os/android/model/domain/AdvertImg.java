/*
 * Gson fills imgUrl from the key of the same name; it stays null when absent.
 */
package com.torsaza.framework.os.android.model.domain;

/**
 * One image of an advert (Gson).
 */
public class AdvertImg {

    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
