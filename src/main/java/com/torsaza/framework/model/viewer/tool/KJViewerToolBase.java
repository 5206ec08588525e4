/*
 * Gives tools a document reference and no-op defaults, so a subclass overrides only the events it
 * uses, and unused events report false. getViewer reaches the viewer through the document and
 * yields null until setDocument is called, which is why each subclass checks it before acting.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;
import com.torsaza.framework.model.viewer.KJViewer;

/**
 * Common part of the viewer tools: the document, and pointer handlers that ignore what a tool
 * does not use.
 */
public abstract class KJViewerToolBase implements IKJViewerTool {
    /**
     * Set by the pool's init; null until then.
     */
    protected IDocument doc = null;

    public void setDocument(IDocument doc) {
        this.doc = doc;
    }

    protected KJViewer getViewer() {
        return doc != null ? doc.getViewer() : null;
    }

    public IDocumentRender getSketchesRender() {
        return null;
    }

    public void onActive() {
    }

    public void onDeactive() {
    }

    public boolean onPointDown(int keys, int x, int y) {
        return false;
    }

    public boolean onPointMove(int keys, int x, int y) {
        return false;
    }

    public boolean onPointUp(int keys, int x, int y) {
        return false;
    }

    public boolean onPoint2Down(int keys, int x, int y, int x2, int y2) {
        return false;
    }

    public boolean onPoint2Move(int keys, int x, int y, int x2, int y2) {
        return false;
    }

    public boolean onPoint2Up(int keys, int x, int y, int x2, int y2) {
        return false;
    }
}
