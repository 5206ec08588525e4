/*
 * Plain holder of one list row's display data, with public fields that callers fill directly or
 * through the constructors. The constructors cover a row with a cover drawable, a row with a cover
 * URL, a header row and a typed row with a file extension. Fields a constructor leaves out stay
 * null, 0 or false.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

/**
 * One row of a list control: cover, texts, progress, marks and the caller's own object.
 */
public class ListItem {

    /** Cover image, or null. */
    public Drawable cover;
    /** URL of a cover to load over the cover drawable, or null. */
    public String coverUrl;
    public String title;
    public String detail;
    public String demo;
    /** Styled texts; a row shows these instead of the plain texts when set. */
    public Spanned spanTitle;
    public Spanned spanDetail;
    public Spanned spanDemo;
    /** Progress in percent. */
    public int percent;
    /** Whether the row's mark (bookmark or check box) is shown. */
    public boolean showBm;
    /** The caller's object behind the row. */
    public Object tag;
    /** Caller-defined flag bits of the row. */
    public int type;
    /** Kind of row: 0 an ordinary row, 1 a footer, 2 a header. */
    public int itemType;
    public boolean isCloud;
    /** File extension of the book behind the row. */
    public String extName;
    /** Bubble style of a theme row; 0 is the plain style. */
    public int bubbleStyle;

    public ListItem() {
    }

    public ListItem(Drawable cover, String title, String detail, String demo, boolean showBm, int percent,
            Object tag) {
        this.cover = cover;
        this.title = title;
        this.detail = detail;
        this.demo = demo;
        this.showBm = showBm;
        this.percent = percent;
        this.tag = tag;
    }

    public ListItem(String coverUrl, String title, String detail, String demo, boolean showBm, int percent,
            Object tag) {
        // The cast picks the Drawable constructor; without it the call would be ambiguous with
        // this one, because null fits both Drawable and String.
        this((Drawable) null, title, detail, demo, showBm, percent, tag);
        // A null or empty URL leaves coverUrl null.
        if (coverUrl != null && coverUrl.length() > 0) {
            this.coverUrl = coverUrl;
        }
    }

    /**
     * Header row (itemType 2), such as the advert that heads the book shelf.
     */
    public ListItem(Drawable cover, String title, String detail, String demo, boolean showBm, int percent,
            int type, Object tag) {
        this(cover, title, detail, demo, showBm, percent, tag);
        this.type = type;
        // type is set here because the chained constructor never sets it.
        this.itemType = 2;
    }

    /**
     * Leaves every text but the title null, percent 0 and itemType 0, which makes it an ordinary
     * row.
     */
    public ListItem(Drawable cover, String title, int type, Object tag, String extName) {
        this.cover = cover;
        this.title = title;
        this.type = type;
        this.tag = tag;
        this.extName = extName;
    }

    public void setCloud(boolean isCloud) {
        this.isCloud = isCloud;
    }

    /** Removes line breaks from the title, so it shows on one line. */
    public void deleteEnter() {
        if (title != null) {
            // The characters are dropped, not replaced with spaces: a\r\nb becomes ab.
            title = title.replace("\r", "").replace("\n", "");
        }
    }
}
