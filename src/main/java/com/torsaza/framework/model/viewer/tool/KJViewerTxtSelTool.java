/*
 * Handles touches while a text selection exists. onActive marks the touch that made the selection,
 * so its move and release do nothing. A later press on a selected character starts dragging, where
 * each move and the release set the selection end through hitWord2. A press anywhere else clears
 * the selection, switches the document to its default tool and repaints. The loc array is scratch
 * space that both hit tests fill in.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextRange;

/**
 * The text selection tool ("Text.SelTool"). It becomes active after a word was selected by a
 * long press; the rest of that touch is ignored (isSelectedMode). Then dragging moves the end of
 * the selection to the character under the finger, and a press outside the selection ends
 * selecting and returns to the document's default tool.
 */
public class KJViewerTxtSelTool extends KJViewerToolBase {
    public static final String Name = "Text.SelTool";

    /** Set while the touch that started selecting is still going on. */
    public boolean isSelectedMode = false;
    /** Hit-test output: loc[0] is the index of the character hit in its line. */
    protected int[] loc = new int[2];

    private boolean dragging = false;

    public CharSequence getName() {
        return Name;
    }

    @Override
    public void onActive() {
        isSelectedMode = true;
        dragging = false;
    }

    @Override
    public void onDeactive() {
        isSelectedMode = false;
        dragging = false;
    }

    @Override
    public boolean onPointDown(int keys, int x, int y) {
        if (!(doc instanceof TextDocument)) {
            return false;
        }
        TextDocument txtDoc = (TextDocument) doc;
        // Any new press ends the ignored touch, so from here on only the dragging flag decides
        // what moves do.
        isSelectedMode = false;
        TextRange sel = txtDoc.getSelection();
        TextLine line = txtDoc.hitWord(x, y, loc);
        // The press counts as inside only when it hits a character whose text position lies in the
        // selection; no selection, or a press that misses every line, counts as outside.
        if (sel == null || line == null || !sel.in(line.textPos[loc[0]])) {
            dragging = false;
            txtDoc.setDefaultTool();
            txtDoc.setSelection(null);
            txtDoc.getViewer().refresh(true, null);
        } else {
            dragging = true;
        }
        return true;
    }

    @Override
    public boolean onPointMove(int keys, int x, int y) {
        if (isSelectedMode || !dragging) {
            return true;
        }
        moveEnd(x, y);
        return true;
    }

    @Override
    public boolean onPointUp(int keys, int x, int y) {
        // The release of the touch that made the selection only clears the flag and leaves the
        // selection as it was made.
        if (isSelectedMode) {
            isSelectedMode = false;
            return true;
        }
        if (dragging) {
            moveEnd(x, y);
            TextRange sel = ((TextDocument) doc).getSelection();
            // Dragging the end before the start leaves a range that isValid rejects; normalize is
            // called only in that case.
            if (sel != null && !sel.isValid()) {
                sel.normalize();
            }
            doc.getViewer().refresh(true, null);
        }
        dragging = false;
        return true;
    }

    /** Moves the selection end to just after the character at (x, y). */
    private void moveEnd(int x, int y) {
        TextDocument txtDoc = (TextDocument) doc;
        TextRange sel = txtDoc.getSelection();
        TextLine line = txtDoc.hitWord2(x, y, loc);
        if (sel != null && line != null) {
            // The end becomes one past the hit character's text position, so a hit at position 120
            // sets end to 121 and the end lies just after that character.
            sel.end = line.textPos[loc[0]] + 1;
            txtDoc.getViewer().refresh(true, null);
        }
    }
}
