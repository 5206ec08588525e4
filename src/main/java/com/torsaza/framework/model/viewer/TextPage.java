/*
 * Holds one screen of laid-out lines and the geometry behind them. calcLayout and initFontEnv
 * derive the line count and width from the text area and the font, and cache what they used. Lines
 * are then added at the bottom or put on top through insertHeader, and restoreFontEnv justifies
 * them. findLink, findAnnotation and setSelection gather what drawing needs. The scroll methods
 * only update the setting's curRowOffset and report, in a ScrollResult, how many lines the caller
 * must remove and read in.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of laid-out text: its lines, the layout limits (lines per page, line width), the
 * chapter title rows at its top, and the links, annotations and selection that fall on it. In
 * the scroll modes the page may hold one line more than fits, partly scrolled in, and the
 * setting's curRowOffset says how far the lines are shifted up.
 */
public class TextPage {
    /** Characters of the page text kept as a bookmark's content. */
    public static final int BOOKMARK_CONTENT_LENGTH = 30;

    public List<TextLine> lines = new ArrayList<TextLine>();
    public int maxLineCount;
    public int maxLineWidth;
    /** Empty rows above a chapter title on the chapter's first page. */
    public int emptyLineEnd = 1;
    /** Row after the last chapter title row, -1 when the page has no title. */
    public int titleLineEnd = -1;
    public boolean isAdvertPage;
    /** y of the first and of the last text line, as last measured by the host. */
    public int startY;
    public int endY;

    /** Links, annotations and selection on this page, gathered before drawing. */
    public HyperLinks pageLinks = new HyperLinks();
    public Annotations pageAnnotations = new Annotations();
    public TextRange selection;

    private int layoutFontHeight;
    private int layoutAreaWidth;
    private int layoutAreaHeight;

    /** Sets the lines per page and the line width from the text area and the font. */
    public void calcLayout(ViewerSetting setting) {
        Rect area = setting.getTextArea(false);
        TextFont font = setting.txtTheme.font;
        int h = Math.max(1, font.getHeight());
        maxLineWidth = Math.max(1, area.width());
        // n lines take n * size + (n - 1) * rowGap pixels.
        maxLineCount = Math.max(1, (area.height() + font.rowGap) / h);
        // These cached values let initFontEnv tell whether the layout is out of date.
        layoutFontHeight = h;
        layoutAreaWidth = area.width();
        layoutAreaHeight = area.height();
    }

    /** Takes over the layout limits of src (not its lines). */
    public void copySetting(TextPage src) {
        maxLineCount = src.maxLineCount;
        maxLineWidth = src.maxLineWidth;
        emptyLineEnd = src.emptyLineEnd;
        layoutFontHeight = src.layoutFontHeight;
        layoutAreaWidth = src.layoutAreaWidth;
        layoutAreaHeight = src.layoutAreaHeight;
    }

    /** Before lines are read: brings the layout limits up to date with the font and the area. */
    public void initFontEnv(IDocument doc, ViewerSetting setting) {
        Rect area = setting.getTextArea(false);
        // maxLineCount starts at 0, so the first call always lays out. Later calls lay out again
        // only when the font height or the area size has changed.
        if (maxLineCount <= 0 || layoutFontHeight != setting.txtTheme.font.getHeight()
                || layoutAreaWidth != area.width() || layoutAreaHeight != area.height()) {
            calcLayout(setting);
        }
    }

    /** After lines are read: spreads the full lines over the line width. */
    public void restoreFontEnv(IDocument doc, ViewerSetting setting) {
        // Justifying waits until reading is done, because a line's full flag is only set once a
        // character has failed to fit.
        for (TextLine line : lines) {
            line.justify(maxLineWidth);
        }
    }

    /** Gives all lines back to the pool and forgets what was on the page. */
    public void clear() {
        // The freed lines may be handed to another page at once, so no reference to them may be
        // kept after clear.
        for (TextLine line : lines) {
            TextLinePool.free(line);
        }
        lines.clear();
        titleLineEnd = -1;
        isAdvertPage = false;
        pageLinks.clear();
        pageAnnotations.clear();
        selection = null;
    }

    /** True when the page shows no character. */
    public boolean isEmpty() {
        for (TextLine line : lines) {
            if (line.size > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isFull() {
        return lines.size() >= maxLineCount;
    }

    /** True when the page holds the extra, partly scrolled-in line. */
    public boolean isScrollFull() {
        return lines.size() > maxLineCount;
    }

    /** True when the page starts at the beginning of the text. */
    public boolean isFirstPage() {
        // The check uses the first line's start position, so a page without lines is never the
        // first page.
        return !lines.isEmpty() && lines.get(0).bookmark.txtPos == 0;
    }

    public TextLine getLine(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    public void addLine(TextLine line) {
        if (line != null) {
            lines.add(line);
        }
    }

    /** Adds an empty line at the bottom (atEnd) or at the top; it starts where its neighbour does. */
    public void addEmptyLine(boolean atEnd) {
        TextLine line = TextLinePool.alloc();
        if (atEnd) {
            // The new empty line takes its neighbour's start position, so getBookmark and hit
            // tests still find a position on it.
            if (!lines.isEmpty()) {
                line.bookmark.txtPos = lines.get(lines.size() - 1).bookmark.txtPos;
            }
            lines.add(line);
        } else {
            if (!lines.isEmpty()) {
                line.bookmark.txtPos = lines.get(0).bookmark.txtPos;
            }
            lines.add(0, line);
        }
    }

    public void removeFirstLine() {
        if (!lines.isEmpty()) {
            TextLinePool.free(lines.remove(0));
        }
    }

    public void removeLastLine() {
        if (!lines.isEmpty()) {
            TextLinePool.free(lines.remove(lines.size() - 1));
        }
    }

    /** Where the page starts, or null for a page without lines. */
    public Bookmark getBookmark() {
        // A new Bookmark is returned, so the caller cannot move the line's own start.
        return lines.isEmpty() ? null : new Bookmark(lines.get(0).bookmark.txtPos);
    }

    /** Where the last line starts, or null. */
    public Bookmark getLastLineBookmark() {
        return lines.isEmpty() ? null : new Bookmark(lines.get(lines.size() - 1).bookmark.txtPos);
    }

    /** Position of the last character on the page, or null when it shows none. */
    public Bookmark getLastWordBookmark() {
        // Empty lines at the bottom are skipped. The result is the start byte of the last
        // character shown.
        for (int i = lines.size() - 1; i >= 0; i--) {
            TextLine line = lines.get(i);
            if (line.size > 0) {
                return new Bookmark(line.textPos[line.size - 1]);
            }
        }
        return null;
    }

    /** A bookmark at the page start whose content is the page's first words; null without lines. */
    public BookmarkWithContent getBookmarkWithContent() {
        if (lines.isEmpty()) {
            return null;
        }
        BookmarkWithContent bmc = new BookmarkWithContent();
        bmc.txtPos = lines.get(0).bookmark.txtPos;
        for (TextLine line : lines) {
            if (line.isTitleLine) {
                continue;
            }
            // Up to 30 characters are gathered across lines. Title lines are skipped and leading
            // spaces dropped, so the content starts with the first visible word.
            for (int i = 0; i < line.size && bmc.getContentLength() < BOOKMARK_CONTENT_LENGTH; i++) {
                char c = line.text[i];
                if (bmc.getContentLength() == 0 && (TextEncoding.isSpace(c) || TextEncoding.isChineseSpace(c))) {
                    continue;
                }
                bmc.add(c);
            }
            if (bmc.getContentLength() >= BOOKMARK_CONTENT_LENGTH) {
                break;
            }
        }
        return bmc;
    }

    /** Text range shown on the page: from its first line to just after its last character. */
    private boolean getRange(TextRange r) {
        Bookmark first = getBookmark();
        Bookmark last = getLastWordBookmark();
        if (first == null || last == null) {
            return false;
        }
        r.begin = first.txtPos;
        // end is one past the last character's start, which is enough for the half-open intersect
        // tests. Example: a page starting at 1000 whose last character starts at 1998 gives [1000,
        // 1999).
        r.end = last.txtPos + 1;
        return true;
    }

    /** Keeps the links that fall on this page. */
    public void findLink(HyperLinks links) {
        pageLinks.clear();
        TextRange r = new TextRange();
        if (links != null && getRange(r)) {
            for (HyperLink link : links) {
                // Links with an empty URL are left out, so getLinkAt never returns them.
                if (link != null && !link.urlIsEmpty() && r.intersect(link.range)) {
                    pageLinks.add(link);
                }
            }
        }
    }

    /** Keeps the annotations that fall on this page. */
    public void findAnnotation(Annotations annos) {
        pageAnnotations.clear();
        TextRange r = new TextRange();
        if (annos != null && getRange(r)) {
            for (Annotation anno : annos) {
                if (anno != null && r.intersect(anno.range)) {
                    pageAnnotations.add(anno);
                }
            }
        }
    }

    public void setSelection(TextRange range) {
        selection = range;
    }

    /** The link on this page that covers pos, or null. */
    public HyperLink getLinkAt(long pos) {
        return pageLinks.intersect(pos);
    }

    /** The annotation on this page that covers pos, or null. */
    public Annotation getAnnotationAt(long pos) {
        return pageAnnotations.intersect(pos);
    }

    public boolean isSelected(long pos) {
        return selection != null && selection.in(pos);
    }

    /** Top-left corner of the first line, shifted up by the scroll offset. */
    public void calcFirstLinePos(Point pt, ViewerSetting setting) {
        Rect area = setting.getTextArea(false);
        pt.x = area.left;
        // Example: area top 50 and curRowOffset 12 put the first line at y 38, partly above the
        // area.
        pt.y = area.top - setting.txtSetting.getCurRowOffset();
    }

    /** As calcFirstLinePos(pt, setting); lineCount is the number of lines the page holds. */
    public void calcFirstLinePos(Point pt, int lineCount, ViewerSetting setting) {
        // lineCount has no effect on the result.
        calcFirstLinePos(pt, setting);
    }

    /** Left end of the last line, at its bottom (bottom) or its top. */
    public void calcLastLinePos(Point pt, boolean bottom, ViewerSetting setting) {
        calcFirstLinePos(pt, setting);
        TextFont font = setting.txtTheme.font;
        int n = lines.size();
        if (n > 0) {
            // Rows are font.getHeight() apart. Example: 5 lines with height 40 move y down by 160,
            // and bottom then adds font.size.
            pt.y += (n - 1) * font.getHeight();
        }
        if (bottom) {
            pt.y += font.size;
        }
    }

    /** Cell of the character at (row, col) on the screen, or null when there is no such row. */
    public Rect getLocation(int row, int col, ViewerSetting setting) {
        TextLine line = getLine(row);
        if (line == null) {
            return null;
        }
        Point pt = new Point();
        calcFirstLinePos(pt, setting);
        TextFont font = setting.txtTheme.font;
        int y = pt.y + row * font.getHeight();
        int x = pt.x;
        // A col past the line end is clipped, so col == size gives the cell after the last
        // character, with width 0.
        if (col > line.size) {
            col = line.size;
        }
        for (int i = 0; i < col; i++) {
            // Each cell is its character width plus wordGap. Example: widths 16 and 16 with a gap
            // of 2 and col 2 give x = left + 36.
            x += (line.charWidth[i] & 0xFF) + line.wordGap;
        }
        int w = col < line.size ? (line.charWidth[col] & 0xFF) + line.wordGap : 0;
        return new Rect(x, y, x + w, y + font.size);
    }

    /**
     * Lays out a paragraph read backward and puts its lines on top of the page, as forward
     * reading would have laid them out: a run of line breaks in the paragraph (ANSI paragraphs
     * keep them) ends a line and the text after it starts a new paragraph line; lines that no
     * longer fit are dropped from the top. An empty paragraph gives one blank line starting at pos.
     */
    public void insertHeader(IDocument doc, TextParagraph parag, long pos, ViewerSetting setting) {
        List<TextLine> header = new ArrayList<TextLine>();
        TextLine line = TextLinePool.alloc();
        // An empty paragraph has no positions, so its line starts at pos.
        line.bookmark.txtPos = parag.size > 0 ? parag.textPos[0] : pos;
        int i = startParagLine(doc, parag, 0, line, setting);
        Bookmark cut = new Bookmark();
        while (i < parag.size) {
            char wc = parag.text[i];
            if (isBreak(wc)) {
                // A run of breaks is skipped as one. Breaks at the paragraph end add no empty
                // line.
                while (i < parag.size && isBreak(parag.text[i])) {
                    i++;
                }
                if (i >= parag.size) {
                    break;
                }
                header.add(line);
                line = TextLinePool.alloc();
                line.bookmark.txtPos = parag.textPos[i];
                i = startParagLine(doc, parag, i, line, setting);
                continue;
            }
            if (line.put(doc, wc, maxLineWidth, parag.textPos[i])) {
                i++;
                continue;
            }
            // The line is full: cut it (after a whole word when word break is on) and go on with
            // a new line from the first character left over.
            int next = i;
            // A word break is tried only when wc and the character before it are both word
            // characters.
            if (setting.txtTypeset.isWordBreak && line.isWordBreak(wc) && line.doWordBreak(maxLineWidth, cut) >= 0) {
                // next walks back to the first character at or after the cut position, so those
                // characters are laid out again. Example: an overflow at index 20 with the cut at
                // the position of index 16 gives next 16. Without a cut, next stays at i and the
                // character that did not fit opens the new line.
                while (next > 0 && parag.textPos[next - 1] >= cut.txtPos) {
                    next--;
                }
            }
            header.add(line);
            line = TextLinePool.alloc();
            line.bookmark.txtPos = parag.textPos[next];
            i = next;
        }
        header.add(line);
        // The paragraph's lines go above the existing ones in reading order. Trimming from the top
        // keeps the lines nearest the old page start and at least one line, and each dropped line
        // goes back to the pool.
        lines.addAll(0, header);
        while (lines.size() > maxLineCount && lines.size() > 1) {
            removeFirstLine();
        }
    }

    private static boolean isBreak(char wc) {
        return TextEncoding.isNewLine(wc) || TextEncoding.isUnicodeNewLine(wc);
    }

    /**
     * Begins a paragraph's first line at index i: with first-line indent on, the leading spaces
     * give way to the indent. Returns the index of the first character to lay out.
     */
    private int startParagLine(IDocument doc, TextParagraph parag, int i, TextLine line, ViewerSetting setting) {
        line.isParagFirstLine = true;
        // Leading spaces are dropped only when the indent is on. A paragraph made only of spaces
        // gets no indent.
        if (setting.txtTypeset.isFirstLineIndent && i < parag.size) {
            while (i < parag.size && (TextEncoding.isSpace(parag.text[i]) || TextEncoding.isChineseSpace(parag.text[i]))) {
                i++;
            }
            if (i < parag.size) {
                line.insertSpace(doc, maxLineWidth, line.bookmark.txtPos, (byte) setting.txtTheme.font.size);
            }
        }
        return i;
    }

    /**
     * One pixel-scroll step: the lines move up by the scroll speed; a line that has left the top
     * is to be removed and one more is to be read in at the bottom.
     */
    public void scrollPixel(ScrollResult sr, ViewerSetting setting) {
        sr.clear();
        int h = Math.max(1, setting.txtTheme.font.getHeight());
        int step = Math.max(1, setting.txtSetting.curScrollMode.scrollPixels);
        // Example: line height 40, offset 35 and step 8 give 43, so the offset becomes 3 and the
        // top line leaves.
        setting.txtSetting.curRowOffset += step;
        if (setting.txtSetting.curRowOffset >= h) {
            setting.txtSetting.curRowOffset -= h;
            sr.removeLinesCount = 1;
        }
        // A new line is read in while, after the removal, the page holds no more than maxLineCount
        // lines. This keeps one partly shown row at the bottom.
        if (lines.size() - sr.removeLinesCount <= maxLineCount) {
            sr.addLinesCount = 1;
        }
    }

    /**
     * One step of the curtain mode: the curtain moves down the page by the scroll speed; each
     * time it passes a row, that row is replaced by the next line of text.
     */
    public void scrollDrop(ScrollResult sr, ViewerSetting setting) {
        sr.clear();
        int h = Math.max(1, setting.txtTheme.font.getHeight());
        int step = Math.max(1, setting.txtSetting.curScrollMode.scrollPixels);
        // Rows are counted as offset / h, and a step that crosses into a new row replaces one
        // line. Example: h 40, offset 38 and step 4 give 42, which moves from row 0 to row 1.
        int before = setting.txtSetting.curRowOffset / h;
        setting.txtSetting.curRowOffset += step;
        if (setting.txtSetting.curRowOffset / h != before) {
            sr.removeLinesCount = 1;
            sr.addLinesCount = 1;
        }
        // Once the curtain has passed the last row, it starts again at the top.
        if (setting.txtSetting.curRowOffset >= maxLineCount * h) {
            setting.txtSetting.curRowOffset = 0;
        }
    }

    /**
     * A finger drag by offset pixels (positive moves the text up). Says how many lines leave the
     * page and how many must be read in (at the bottom when moving up, at the top otherwise).
     */
    public void scrollNormalDrag(int offset, ScrollResult sr, ViewerSetting setting) {
        sr.clear();
        int h = Math.max(1, setting.txtTheme.font.getHeight());
        setting.txtSetting.curRowOffset += offset;
        if (offset >= 0) {
            // Example: h 40, offset 10 and a drag of 95 give 105. Two rows leave, the offset
            // becomes 25, and three lines are read in, the extra one for the partly shown bottom
            // row.
            while (setting.txtSetting.curRowOffset >= h) {
                setting.txtSetting.curRowOffset -= h;
                sr.removeLinesCount++;
            }
            sr.addLinesCount = sr.removeLinesCount + 1;
        } else {
            // Example: h 40, offset 10 and a drag of -55 give -45, then -5, then 35, so two lines
            // are read in.
            while (setting.txtSetting.curRowOffset < 0) {
                setting.txtSetting.curRowOffset += h;
                sr.addLinesCount++;
            }
            // Lines beyond maxLineCount + 1 after the additions are to be removed.
            int excess = lines.size() + sr.addLinesCount - (maxLineCount + 1);
            sr.removeLinesCount = Math.max(0, excess);
        }
    }
}
