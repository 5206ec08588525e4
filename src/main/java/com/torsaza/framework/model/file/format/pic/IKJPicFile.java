/*
 * Contract for paging through a picture book: call open first, then count, index and resolve
 * pictures, and call close to drop the list.
 */
package com.torsaza.framework.model.file.format.pic;

/**
 * A picture book: one picture file, or a folder of pictures opened as "folder:picture name"
 * (format DIR). The pictures are numbered from 0 in name order.
 */
public interface IKJPicFile {
    boolean open(String filePath);

    void close();

    boolean isOpen();

    int getPicCount();

    /** Index of the picture the opened path named. */
    int getCurIndex();

    /** Full path of the picture at index, null outside the list. */
    String getPicPath(int index);

    /** Index of a picture by name (or "folder:name" path), -1 when it is not in the book. */
    int find(String name);
}
