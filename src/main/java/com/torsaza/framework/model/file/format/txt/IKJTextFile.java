/*
 * The engine opens a book path, then repeatedly sets a text position and reads encoded bytes,
 * which it decodes with getEncoder. Positions are byte offsets, so moves must step by the
 * encoding's unit; HTML pages, for example, hold two bytes per character. Container books also
 * expose their inner files, the current one among them and its neighbours, so the reader can step
 * from one file to the next.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

/**
 * A text book as the text engine sees it: the encoded text of the current (inner) file, read
 * as bytes from a text position (a byte offset into the text, after any byte order mark and
 * after unpacking), plus its encoding, chapters, links and, for containers, the inner files.
 */
public interface IKJTextFile {
    /** Opens a book path (KJFileUrl form for an inner file). */
    boolean open(String filePath);

    boolean close();

    boolean isOpen();

    /** Size of the book file in bytes. */
    long getLength();

    /** Full path of what is open (with the inner file for containers). */
    CharSequence getFilePath();

    /** Path of the container file, null for a plain file. */
    CharSequence getCompositeFilePath();

    boolean isCompositeFile();

    CharSequence getFormatName();

    /** Length of the encoded text in bytes. */
    long getTextLength();

    /** Sets where the next read starts (ignored when not below getTextLength()). */
    void setTextPos(long pos);

    /**
     * Where the next read starts; read moves it on by the number of bytes it returns.
     */
    long getTextPos();

    /**
     * Reads up to count bytes of encoded text from the text position into buf and moves the
     * position on; returns the number of bytes read, 0 or less at the end of the text.
     */
    int read(byte[] buf, int offset, int count);

    /** Decoder of the text bytes. */
    ITextEncoding getEncoder();

    /** Chapters stored in the book (UMD/KEB), null when it has none. */
    List<BookmarkWithContent> getAllChapters();

    /** True when chapters may be searched for in the text. */
    boolean canBuildChapters();

    List<InnerFileInfo> getInnerFiles();

    InnerFileInfo getCurOpenInnerFile();

    /**
     * Index of the current inner file in the getInnerFiles() list.
     */
    int getCurOpenInnerFileIndex();

    InnerFileInfo getPrevInnerFile();

    InnerFileInfo getNextInnerFile();

    boolean isFirstInnerFile();

    boolean isLastInnerFile();

    /**
     * Switches the open book to another inner file given its path; isExistInnerFile tells whether
     * such a path is in the container.
     */
    boolean openInnerFile(String filePath);

    boolean isExistInnerFile(String filePath);

    /** Table of contents of a container book. */
    List<InnerFileInfo> getCompositeFileChapters();

    /** Links of the current text (HTML pages of CHM/EPUB), null when there are none. */
    HyperLinks getHypterLinks();

    /** Book path of a link's target inside the container, null when it leads nowhere inside. */
    String getHyperLinkPath(HyperLink link);
}
