package com.torsaza.framework.model.viewer;

/**
 * Render of HTML documents (a web view): it loads the page and owns the scroll position.
 * Positions run from 0 to getContentLength().
 */
public interface IHtmlDocumentRender extends IDocumentRender {
    void loadHtml(String htmlUrl, Bookmark bm);

    void unload();

    long getContentLength();

    BookmarkWithContent getBookmark();

    void setCurPos(long pos);

    long getCurPos();

    float getPercent();

    boolean setPercent(float per);
}
