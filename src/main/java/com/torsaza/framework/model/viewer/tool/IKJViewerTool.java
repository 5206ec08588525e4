/*
 * Sets the contract between a tool pool and the tools that read pointer input. The pool binds each
 * tool to a document and switches the active tool with onActive and onDeactive. It forwards one-
 * and two-finger events, and each event returns whether the tool handled it.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;

/**
 * A tool that turns the finger on a document into actions (turning pages, selecting, dragging).
 * A document's tool pool holds its tools; the active one gets the pointer events. Coordinates are
 * view pixels; keys are the pointer id or modifier keys.
 */
public interface IKJViewerTool {
    /**
     * findByName in the pool matches this name, ignoring case.
     */
    CharSequence getName();

    /** The document the tool works on; set by the tool pool. */
    void setDocument(IDocument doc);

    /** A render that draws the document while the tool is active, or null for the normal one. */
    IDocumentRender getSketchesRender();

    void onActive();

    void onDeactive();

    /**
     * Returning false lets the pool report the event as unhandled.
     */
    boolean onPointDown(int keys, int x, int y);

    boolean onPointMove(int keys, int x, int y);

    boolean onPointUp(int keys, int x, int y);

    boolean onPoint2Down(int keys, int x, int y, int x2, int y2);

    boolean onPoint2Move(int keys, int x, int y, int x2, int y2);

    boolean onPoint2Up(int keys, int x, int y, int x2, int y2);
}
