package com.torsaza.framework.os.android.listener;

/**
 * Answer of the delete-book dialog.
 */
public interface ManagerBookListener {

    /** The book is removed from the shelf; deleteFile tells whether its file goes as well. */
    void isDeleteBook(boolean deleteFile);
}
