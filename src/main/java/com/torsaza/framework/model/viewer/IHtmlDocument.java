package com.torsaza.framework.model.viewer;

/**
 * An HTML document.
 */
public interface IHtmlDocument extends IDocument {
    /** Length of the position range (see IHtmlDocumentRender). */
    long getContentLength();
}
