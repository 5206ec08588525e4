/*
 * A plain holder of a whole-book purchase page. bookName and price have setters, but verifyCodeUrl
 * and submitUrl have none and stay null unless reflection-based filling sets them, so an object
 * built with new carries only what the setters give it.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * A He reader page that offers the whole book for sale and asks for a verification code: the
 * book, the price, the code image and the address the code is sent to.
 */
public class HeWholeBuyContent {

    private String bookName;
    private String price;
    private String verifyCodeUrl;
    private String submitUrl;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getVerifyCodeUrl() {
        return verifyCodeUrl;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }
}
