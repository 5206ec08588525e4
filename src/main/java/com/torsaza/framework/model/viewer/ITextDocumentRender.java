package com.torsaza.framework.model.viewer;

/**
 * Render of text documents; it also measures characters for line layout.
 */
public interface ITextDocumentRender extends IDocumentRender {
    /** Width of wc in the current text font, in pixels. */
    byte getWidth(char wc);
}
