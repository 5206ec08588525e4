/*
 * Plain holder with no logic, filled in while a book is parsed. The lists are final, so they are
 * filled in place and never replaced. TYPE_TEXT and TYPE_PIC are the docType values that KebHeader
 * compares against.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.util.ArrayList;
import java.util.List;

/**
 * What a UMD (or KEB) book holds besides its text: the book data, the chapters (text offsets and
 * titles), the stored blocks of text or pictures, the text length and the cover.
 */
public class UmdFileInfo {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PIC = 2;

    /** The stored blocks, in text order. */
    public static class BlockList {
        /**
         * Final, so code holding the BlockList always sees the same list object.
         */
        public final List<FileBlockInfo> blocks = new ArrayList<FileBlockInfo>();
    }

    public int type;
    public String title;
    public String author;
    public String year;
    public String mouth;
    public String day;
    public String gender;
    public String publisher;
    public String vendor;
    /** Length of the unpacked text in bytes (UTF-16LE). */
    public long txtLength;
    public final List<BookmarkWithContent> chapters = new ArrayList<BookmarkWithContent>();
    public final BlockList zipSegs = new BlockList();
    public int coverPos;
    public int coverLength;
    public byte[] cover;
}
