/*
 * DocumentRenderFactory keeps one render per document type, and each draw call is passed the
 * document to draw.
 */
package com.torsaza.framework.model.viewer;

/**
 * Draws a document's current page on a display.
 */
public interface IDocumentRender {
    void draw(IDisplay disp, IDocument doc, Rect clientArea, Rect updateArea);
}
