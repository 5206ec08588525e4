/*
 * Sets out what the viewer asks of any open document, whatever its type; FileDocumentBase and
 * HtmlDocument implement it. Positions differ by type: a scroll position for HTML and a picture
 * index for pictures.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.util.List;

/**
 * A document open in the viewer (text, HTML, picture or EPUB): its file, position, bookmarks,
 * chapters and inner files, page turning, drawing, tools and commands.
 */
public interface IDocument {
    KJViewerContextInfo getContextInfo();

    void setContextInfo(KJViewerContextInfo info);

    /** Read fraction, 0 to 1. */
    float getPercent();

    boolean setPercent(float per);

    long getCurPos();

    boolean setCurPos(long curPos);

    /**
     * For a composite file, as in HtmlDocument, this is the container plus the inner file shown,
     * while getRealPath is the container alone.
     */
    CharSequence getFullPath();

    CharSequence getRealPath();

    boolean isOpen();

    /**
     * HtmlDocument returns whether the document was open before the call.
     */
    boolean close();

    CharSequence getFormatName();

    /** 1 text, 2 HTML, 3 picture, 4 EPUB. */
    int getDocType();

    boolean openNextFile();

    boolean openPrevFile();

    void saveChapters();

    void saveBookmarks(boolean isOnline);

    List<InnerFileInfo> getInnerFiles();

    InnerFileInfo getCurOpenInnerFile();

    int getCurOpenInnerFileIndex();

    boolean openNextInnerFile();

    boolean openPrevInnerFile();

    /**
     * filePath is an inner path of the container, or, for a plain HTML page, another local file or
     * a #anchor.
     */
    boolean openInnerFile(String filePath, Bookmark bm);

    /** The inner file named by fileFullPath when it lies in this document's container, else null. */
    String getInnerFile(String fileFullPath);

    boolean isCompositeFile();

    boolean isNetFile();

    BookmarkWithContent getBookmark();

    List<BookmarkWithContent> getBookmarks();

    List<BookmarkWithContent> getChapters();

    List<InnerFileInfo> getCompositeFileChapters();

    void setChapters(List<BookmarkWithContent> chap);

    boolean canBuildChapters();

    boolean addBookmark(BookmarkWithContent bm, boolean isOnlineBook);

    /**
     * In HtmlDocument a page is a whole inner file, so these move between files rather than
     * screens.
     */
    boolean prevPage();

    boolean nextPage();

    boolean isEof();

    boolean isBof();

    void draw(IDisplay disp, Rect clientArea, Rect updateArea);

    /** Width of a character in the current font, in pixels. */
    byte getWidth(char wc);

    IDocumentRender getDocRender();

    KJViewer getViewer();

    KJViewerToolPool getToolPool();

    boolean onKeyDown(int key);

    boolean onKeyUp(int key);

    void onTimer(int timerId);

    int[] getActiveToolbar();

    int[] getActiveToolbarCandiCmds();

    void resetActiveToolbar();

    Keyboard getActiveKeyboard();

    void stopScroll();

    void startScroll();

    void setNormalMode();

    boolean isNormalMode();

    /**
     * Returns true when the document handled cmdId, which in HtmlDocument does not mean the
     * command succeeded.
     */
    boolean onViewerCmd(int cmdId);

    boolean viewerCmdIsEnable(int cmdId);
}
