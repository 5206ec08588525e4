/*
 * Builds one display line character by character. put and putTitleLine add characters until the
 * width limit is reached, doWordBreak can pull an unfinished word back off the end, and justify
 * sets the gap used when drawing. The three parallel arrays share size and grow together, and
 * width stays the sum of the widths added. Lines are reused through TextLinePool, so init must
 * reset every field that layout sets.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;

/**
 * One laid-out line of a text page: its characters, the text position and drawn width of each,
 * and the position the line starts at. A line that was closed because the next character did
 * not fit is "full"; its characters are spread out over the whole width with wordGap.
 */
public class TextLine {
    private static final int INIT_CAPACITY = 64;

    /** Ideographic space, used for the first-line indent. */
    public static final char INDENT_CHAR = '\u3000';

    public char[] text = new char[INIT_CAPACITY];
    public long[] textPos = new long[INIT_CAPACITY];
    public byte[] charWidth = new byte[INIT_CAPACITY];
    public int size;
    /** Width of the characters, without wordGap. */
    public int width;
    /** Extra space after each character, set when a full line is justified. */
    public int wordGap;
    /** Where the line starts in the text. */
    public final Bookmark bookmark = new Bookmark();
    public boolean isFull;
    public boolean isParagFirstLine;
    public boolean isTitleLine;
    /** Row of this title line on the page, for title lines. */
    public int whichTitleLine;
    /** Row of the line on its page, set by hit tests. */
    public int index;

    public TextLine() {
    }

    /** Empties the line for reuse. */
    public void init() {
        size = 0;
        width = 0;
        wordGap = 0;
        isFull = false;
        isParagFirstLine = false;
        isTitleLine = false;
        whichTitleLine = 0;
        index = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** True when the line holds nothing but spaces (or nothing). */
    public boolean isBlank() {
        return TextEncoding.isBlank(text, size);
    }

    public String getText() {
        return new String(text, 0, size);
    }

    /**
     * Appends wc read at text position pos when it fits into maxLineWidth; otherwise marks the
     * line full and returns false. A line always takes its first character.
     */
    public boolean put(IDocument doc, char wc, int maxLineWidth, long pos) {
        // The width is taken as an unsigned byte, 0 to 255. Example: width 290, w 16 and limit 300
        // give 306 > 300, so the line is closed and wc is left for the next line.
        int w = doc.getWidth(wc) & 0xFF;
        if (size > 0 && width + w > maxLineWidth) {
            isFull = true;
            return false;
        }
        append(wc, pos, w);
        return true;
    }

    /** Like put for a chapter title, whose font is half as large again as the text font. */
    public boolean putTitleLine(IDocument doc, char wc, int maxLineWidth) {
        // All title characters get the line's start position, so a hit anywhere on a title maps to
        // where the title begins. Example: a text width of 16 becomes 24.
        int w = (doc.getWidth(wc) & 0xFF) * 3 / 2;
        if (size > 0 && width + w > maxLineWidth) {
            isFull = true;
            return false;
        }
        append(wc, bookmark.txtPos, w);
        return true;
    }

    /** Puts the first-line indent, two ideographic spaces of the font size, at the line start. */
    public void insertSpace(IDocument doc, int maxLineWidth, long pos, byte fontSize) {
        int w = fontSize & 0xFF;
        // Each indent character is fontSize wide and is added only while it still fits, so a very
        // narrow line may get one indent character or none.
        for (int i = 0; i < 2 && width + w <= maxLineWidth; i++) {
            append(INDENT_CHAR, pos, w);
        }
    }

    /** True for a character inside an English word, where a line should not be split. */
    public boolean isWordBreak(char wc) {
        return isWordChar(wc) && size > 0 && isWordChar(text[size - 1]);
    }

    /**
     * Moves the unfinished English word at the end of the line to the next line: the line is cut
     * after the last character that is not part of the word, and bm gets the text position of the
     * first character cut off. Returns the new size, or -1 when the whole line is one word (it is
     * then split where it is full).
     */
    public int doWordBreak(int maxLineWidth, Bookmark bm) {
        int k = size - 1;
        while (k >= 0 && isWordChar(text[k])) {
            k--;
        }
        // No cut is made when the whole line is one word, when the last character is not a word
        // character, or when only the indent would be left before the word.
        if (k < 0 || k == size - 1 || isIndent(k)) {
            return -1;
        }
        int newSize = k + 1;
        bm.txtPos = textPos[newSize];
        size = newSize;
        width = 0;
        for (int i = 0; i < size; i++) {
            width += charWidth[i] & 0xFF;
        }
        isFull = true;
        return newSize;
    }

    /**
     * For smart line joining: true when the line break just read ends a paragraph, that is when
     * the line ends a sentence or the next line (starting with next) begins with a space, a break
     * or an opening quote.
     */
    public boolean isEndOfSentence(char next) {
        if (size == 0 || TextEncoding.isSpace(next) || TextEncoding.isChineseSpace(next)
                || TextEncoding.isNewLine(next) || TextEncoding.isUnicodeNewLine(next)) {
            return true;
        }
        int i = size - 1;
        // Trailing spaces are ignored, so "end.  " still ends a sentence. A line made only of
        // spaces counts as an end.
        while (i >= 0 && (TextEncoding.isSpace(text[i]) || TextEncoding.isChineseSpace(text[i]))) {
            i--;
        }
        if (i < 0) {
            return true;
        }
        return SENTENCE_END.indexOf(text[i]) >= 0 || PARAGRAPH_START.indexOf(next) >= 0;
    }

    /** Spreads the free width of a full line over its characters. */
    public void justify(int maxLineWidth) {
        // The gap is reset first, so a reused or no longer full line does not keep an old gap.
        // Example: limit 300, width 286 and 7 characters give a gap of 14 / 7 = 2. Any remainder
        // of the integer division is left at the line end.
        wordGap = 0;
        if (isFull && !isTitleLine && size > 1 && width < maxLineWidth) {
            wordGap = (maxLineWidth - width) / size;
        }
    }

    private static final String SENTENCE_END = "\u3002\uff01\uff1f!?.\u2026\u201d\u300d\u300f\uff09)\uff1a:~\uff5e\u2014\"'\u2019";
    private static final String PARAGRAPH_START = "\u201c\u300c\u300e\u3010\u300a\u25cf\u25a0\u2605\u2606";

    private boolean isIndent(int index) {
        // Only an indent character at index 0 or 1 that carries the line's start position counts,
        // which is how insertSpace places it.
        return text[index] == INDENT_CHAR && textPos[index] == bookmark.txtPos && index < 2;
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || (c >= '\u00c0' && c <= '\u024f') || c == '\'' || c == '-';
    }

    private void append(char wc, long pos, int w) {
        if (size == text.length) {
            // The arrays double when they are full, 64 then 128 and so on, and the used part of
            // each is copied over.
            int n = size * 2;
            char[] t = new char[n];
            long[] p = new long[n];
            byte[] cw = new byte[n];
            System.arraycopy(text, 0, t, 0, size);
            System.arraycopy(textPos, 0, p, 0, size);
            System.arraycopy(charWidth, 0, cw, 0, size);
            text = t;
            textPos = p;
            charWidth = cw;
        }
        text[size] = wc;
        textPos[size] = pos;
        // Widths are stored as a byte and read back with & 0xFF, so values up to 255 survive.
        charWidth[size] = (byte) Math.min(w, 255);
        size++;
        width += w;
    }
}
