/*
 * Plain record of a book's database row; id stays 0 until a row is assigned, and isValid treats
 * anything not above 0 as not stored.
 */
package com.torsaza.framework.model.viewer;

/**
 * A local book file as stored in the database: its row id, its path and the row of the place
 * (BookUrl) it was last read at.
 */
public class Book {
    public long id;
    public String path;
    public long lastUrlId;

    public Book() {
    }

    public Book(String path) {
        this.path = path;
    }

    /** True once the book has a database row. */
    public boolean isValid() {
        return id > 0;
    }
}
