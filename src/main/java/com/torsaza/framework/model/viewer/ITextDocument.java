/*
 * Adds what only text needs to IDocument: hit tests by screen point for links, annotations and
 * selection, plus chapter and text search and pixel scrolling.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;

import java.util.List;

/**
 * A text document: links, selection, annotations, chapter search, text search and scrolling.
 */
public interface ITextDocument extends IDocument {
    HyperLink hitHyperLink(int x, int y);

    boolean jumpToLink(HyperLink link);

    TextRange selectText(int x, int y);

    void setSelection(TextRange range);

    Annotation hitAnnotation(int x, int y);

    Annotations getAnnotations();

    void saveAnnotations();

    boolean jumpNextChapter();

    boolean jumpPrevChapter();

    List<BookmarkWithContent> findAllChapter(char prefix, char postfix);

    SearchResult search(Bookmark startPos, int offset, String findStr, SearchCallback callBack);

    SearchResult search(Bookmark startPos, String findStr, SearchCallback callBack);

    /**
     * DragScrollTask ends its run on false, so false means the text could not move by offset.
     */
    boolean autoScroll(int offset);

    void startDragScroll(float scrollPixel);

    boolean stopDragScroll();

    IKJTextFile getITextFile();
}
