/*
 * Gives the HTML and picture documents their shared behaviour. The bookmark list is loaded lazily
 * from the viewer's setting store and cached until saveBookmarks writes it back. Moves to the
 * previous or next file go through KJFileFactory and the viewer's asynchronous open. Chapters,
 * keys, timers and scroll modes get empty or fixed answers. Subclasses supply getRealPath,
 * getDocType and isOpen, which these methods rely on.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.util.List;

/**
 * What the HTML and picture documents share: a document of local files with no chapters of its
 * own and no automatic scroll, whose bookmarks are kept by the viewer's setting store under
 * getRealPath, and whose neighbouring files (of the same type in the same folder) are opened by
 * the viewer.
 */
public abstract class FileDocumentBase extends KJViewerEventListenerBase implements IDocument {
    protected KJViewer viewer;
    protected KJViewerToolPool toolPool;
    /**
     * Cache of the bookmarks stored under getRealPath. It is null until getBookmarks loads it and
     * null again after saveBookmarks, so bookmarks added through addBookmark live only here until
     * saved.
     */
    protected List<BookmarkWithContent> bookmarks;
    private KJViewerContextInfo contextInfo;

    protected FileDocumentBase(KJViewer viewer) {
        this.viewer = viewer;
        this.toolPool = new KJViewerToolPool(this);
    }

    public KJViewerContextInfo getContextInfo() {
        return contextInfo;
    }

    public void setContextInfo(KJViewerContextInfo info) {
        contextInfo = info;
    }

    public boolean openNextFile() {
        // A closed document has no path to look from, so it never opens a neighbour. The result is
        // also false when there is no file after this one or the viewer does not start the open.
        String next = isOpen() ? KJFileFactory.getNextFile(getDocType(), (String) getRealPath()) : null;
        return next != null && viewer.asyncOpenFile(next, 109);
    }

    public boolean openPrevFile() {
        String prev = isOpen() ? KJFileFactory.getPrevFile(getDocType(), (String) getRealPath()) : null;
        return prev != null && viewer.asyncOpenFile(prev, 109);
    }

    public void saveChapters() {
    }

    public void saveBookmarks(boolean isOnline) {
        if (bookmarks != null && viewer.settingDao != null) {
            viewer.settingDao.saveFileBookmarks((String) getRealPath(), false, bookmarks);
            // Dropping the cache makes the next getBookmarks read the stored list again.
            bookmarks = null;
        }
    }

    public boolean isNetFile() {
        return false;
    }

    public List<BookmarkWithContent> getBookmarks() {
        if (!isOpen()) {
            return null;
        }
        // The list is loaded once and then reused. Without a setting store the result stays null,
        // and addBookmark then refuses to add.
        if (bookmarks == null && viewer.settingDao != null) {
            bookmarks = viewer.settingDao.loadFileBookmarks((String) getRealPath(), false);
        }
        return bookmarks;
    }

    public List<BookmarkWithContent> getChapters() {
        return null;
    }

    public void setChapters(List<BookmarkWithContent> chap) {
    }

    public boolean canBuildChapters() {
        return false;
    }

    /** Adds bm unless a bookmark at the same place is there already. */
    public boolean addBookmark(BookmarkWithContent bm, boolean isOnlineBook) {
        List<BookmarkWithContent> bms = getBookmarks();
        if (bm == null || bms == null) {
            return false;
        }
        // A linear scan using samePlace, which a subclass can narrow; HtmlDocument also compares
        // chapter indexes.
        for (BookmarkWithContent cur : bms) {
            if (samePlace(cur, bm)) {
                return false;
            }
        }
        bms.add(bm);
        return true;
    }

    /** Whether two bookmarks mark the same place: the same position. */
    protected boolean samePlace(BookmarkWithContent a, BookmarkWithContent b) {
        return a.txtPos == b.txtPos;
    }

    public byte getWidth(char wc) {
        return 0;
    }

    public KJViewer getViewer() {
        return viewer;
    }

    public KJViewerToolPool getToolPool() {
        return toolPool;
    }

    public boolean onKeyDown(int key) {
        return false;
    }

    public boolean onKeyUp(int key) {
        return false;
    }

    public void onTimer(int timerId) {
    }

    public Keyboard getActiveKeyboard() {
        return viewer.setting.picKeyboard;
    }

    /** There is no automatic scroll mode. */
    public void stopScroll() {
    }

    public void startScroll() {
    }

    public void setNormalMode() {
    }

    public boolean isNormalMode() {
        return true;
    }
}
