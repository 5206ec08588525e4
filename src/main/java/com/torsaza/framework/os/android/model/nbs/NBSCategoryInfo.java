/*
 * A plain holder for one store category or rank list, filled through its constructor with all five
 * values at once.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * A book category or rank list of the store ("getbooktypelist": cn, fbn, cv, ic, bc).
 */
public class NBSCategoryInfo {

    public String name;
    /** Short description, e.g. the first book's name or the book count. */
    public String description;
    /** Category value the store pages take as "cv". */
    public String value;
    public String iconUrl;
    /**
     * Number of books in the category ("bc").
     */
    public int bookCount;

    public NBSCategoryInfo(String name, String description, String value, String iconUrl, int bookCount) {
        this.name = name;
        this.description = description;
        this.value = value;
        this.iconUrl = iconUrl;
        this.bookCount = bookCount;
    }
}
