/*
 * Extends HeReaderConfigInfo so that one object can describe any of the three pages. Which page it
 * is follows from which fields are set: content for a readable page, showName and buyUrl for a
 * purchase page, and only cmccRm for the login page.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * A He reader chapter page: its text when it can be read, otherwise the name of the product to
 * buy and the address that buys it. A page with neither is the login page, whose login value it
 * carries as a HeReaderConfigInfo.
 */
public class HeBookContent extends HeReaderConfigInfo {

    private String content;
    private String showName;
    private String price;
    private String buyUrl;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getShowName() {
        return showName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBuyUrl() {
        return buyUrl;
    }
}
