/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.core.view.ZLView;

/**
 * The text view: where the shown page starts. Without a layout each paragraph counts as one
 * page; the page count is set when a book is opened.
 */
public abstract class ZLTextView extends ZLView {
    /** Current page (from 0) and page count. */
    public static class PagePosition {
        public final int Current;
        public final int Total;

        public PagePosition(int current, int total) {
            Current = current;
            Total = total;
        }
    }

    private final ZLTextWordCursor startCursor = new ZLTextWordCursor();
    private int pageCount = 1;
    private String selectedText;
    private int selectionStartY = -1;
    private int selectionEndY = -1;

    /** Sets how many pages the open book has (at least one). */
    public void setPageCount(int count) {
        pageCount = Math.max(1, count);
        if (startCursor.getParagraphIndex() >= pageCount) {
            startCursor.moveTo(pageCount - 1, 0, 0);
        }
    }

    public PagePosition pagePosition() {
        return new PagePosition(startCursor.getParagraphIndex(), pageCount);
    }

    public void gotoPage(int page) {
        gotoPosition(Math.min(Math.max(0, page), pageCount - 1), 0, 0);
    }

    public void gotoPosition(int paragraph, int element, int ch) {
        startCursor.moveTo(Math.min(paragraph, pageCount - 1), element, ch);
        clearSelection();
    }

    /** Moves one page on (forward) or back; false at the end. */
    public boolean turnPage(boolean forward) {
        int p = startCursor.getParagraphIndex() + (forward ? 1 : -1);
        if (p < 0 || p >= pageCount) {
            return false;
        }
        gotoPosition(p, 0, 0);
        return true;
    }

    public ZLTextWordCursor getStartCursor() {
        return startCursor;
    }

    public String getSelectedText() {
        // Always null here, since nothing ever selects text; FBReader returns the words of the
        // selection.
        return selectedText;
    }

    public void clearSelection() {
        selectedText = null;
        selectionStartY = -1;
        selectionEndY = -1;
    }

    public int getSelectionStartY() {
        return selectionStartY;
    }

    public int getSelectionEndY() {
        return selectionEndY;
    }

    public int getContextWidth() {
        // Always 0 in this stub, which draws nothing; FBReader's text view returns the size of the
        // area it lays text into.
        return 0;
    }

    public int getContextHeight() {
        return 0;
    }

    public int getLeftMargin() {
        return 0;
    }

    public int getRightMargin() {
        return 0;
    }

    /** A long press starts a selection at y (no text is laid out, so it stays empty). */
    public void onFingerLongPress(int x, int y) {
        selectionStartY = y;
        selectionEndY = y;
    }

    public void onFingerMoveAfterLongPress(int x, int y) {
        if (selectionStartY >= 0) {
            selectionEndY = y;
        }
    }

    public void onFingerReleaseAfterLongPress(int x, int y) {
        onFingerMoveAfterLongPress(x, y);
    }
}
