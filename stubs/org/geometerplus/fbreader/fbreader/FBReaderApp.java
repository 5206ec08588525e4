/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.view.ZLTextFixedPosition;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's application object: the open book, the text view, the options, and the actions
 * run by name ("nextPage" and "previousPage" are built in).
 */
public class FBReaderApp {
    public final ZLIntegerRangeOption LeftMarginOption = new ZLIntegerRangeOption(0, 100, 4);
    public final ZLIntegerRangeOption RightMarginOption = new ZLIntegerRangeOption(0, 100, 4);
    public final ZLIntegerRangeOption TopMarginOption = new ZLIntegerRangeOption(0, 100, 0);
    public final ZLIntegerRangeOption BottomMarginOption = new ZLIntegerRangeOption(0, 100, 4);
    public final PageTurningOptions PageTurningOptions = new PageTurningOptions();
    public final FBView BookTextView = new FBView();
    public volatile BookModel Model;

    private final Map<String, FBAction> actions = new HashMap<String, FBAction>();
    private final ColorProfile colorProfile = new ColorProfile();
    private ZLViewWidget widget;
    private int batteryLevel = 100;
    private boolean wakeLock;

    public FBReaderApp() {
        addAction("nextPage", new TurnPageAction(this, true));
        addAction("previousPage", new TurnPageAction(this, false));
    }

    /** Turns one page of the book text view. */
    private static final class TurnPageAction extends FBAction {
        private final boolean forward;

        TurnPageAction(FBReaderApp reader, boolean forward) {
            super(reader);
            this.forward = forward;
        }

        @Override
        protected void run(Object... params) {
            if (Reader.BookTextView.turnPage(forward)) {
                Reader.getViewWidget().repaint();
            }
        }
    }

    public void addAction(String id, FBAction action) {
        actions.put(id, action);
    }

    /** Runs the action registered under id; false when there is none or it is disabled. */
    public boolean runAction(String id, Object... params) {
        FBAction action = actions.get(id);
        return action != null && action.checkAndRun(params);
    }

    /** Sets the widget that shows the view. */
    public void setViewWidget(ZLViewWidget w) {
        widget = w;
    }

    public ZLViewWidget getViewWidget() {
        if (widget == null) {
            widget = new ZLViewWidget() {
                @Override
                public void repaint() {
                }
            };
        }
        return widget;
    }

    public ColorProfile getColorProfile() {
        return colorProfile;
    }

    public FBView getTextView() {
        return BookTextView;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public void switchWakeLock(boolean on) {
        wakeLock = on;
    }

    /** Drops laid-out pages after a style change; the stand-in keeps none, so it repaints. */
    public void clearTextCaches() {
        getViewWidget().repaint();
    }

    public void showBookTextView() {
        getViewWidget().repaint();
    }

    /** Opens a book at a position (the start when null), then runs postAction. */
    public synchronized void openBook(Book book, ZLTextFixedPosition position, Runnable postAction) {
        Model = new BookModel(book);
        // Always one page in this stub, so nextPage and previousPage never move or repaint and
        // pagePosition reports page 0 of 1; FBReader lays the book out into pages.
        BookTextView.setPageCount(1);
        if (position != null) {
            BookTextView.gotoPosition(position.ParagraphIndex, position.ElementIndex, position.CharIndex);
        } else {
            BookTextView.gotoPosition(0, 0, 0);
        }
        showBookTextView();
        if (postAction != null) {
            postAction.run();
        }
    }

    public void closeWindow() {
        Model = null;
        BookTextView.clearSelection();
    }

    /** The last TOC entry at or before the shown paragraph, null without a table of contents. */
    public TOCTree getCurrentTOCElement() {
        // Always null once a book is open here, because the model's TOCTree never gets children;
        // FBReader fills it from the book's table of contents.
        BookModel model = Model;
        if (model == null) {
            return null;
        }
        int paragraph = BookTextView.getStartCursor().getParagraphIndex();
        return findEntry(model.TOCTree.subtrees(), paragraph, null);
    }

    private static TOCTree findEntry(List<TOCTree> trees, int paragraph, TOCTree best) {
        for (TOCTree t : trees) {
            if (t.getReference() != null && t.getReference().ParagraphIndex <= paragraph) {
                best = t;
            }
            best = findEntry(t.subtrees(), paragraph, best);
        }
        return best;
    }

    /** A bookmark at the start of the shown page, its text at most maxLength characters. */
    public Bookmark createBookmark(int maxLength, boolean visible) {
        if (Model == null) {
            return null;
        }
        ZLTextWordCursor c = BookTextView.getStartCursor();
        TOCTree entry = getCurrentTOCElement();
        // Always empty here, since no TOC entry is ever found; FBReader takes the bookmark text
        // from the words at the position.
        String text = entry != null && entry.getText() != null ? entry.getText() : "";
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        return new Bookmark(text, c.getParagraphIndex(), c.getElementIndex(), c.getCharIndex());
    }
}
