/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.text.view;

/** A cursor in the book text. */
public class ZLTextWordCursor {
    private int paragraphIndex;
    private int elementIndex;
    private int charIndex;

    public void moveTo(int paragraph, int element, int ch) {
        paragraphIndex = Math.max(0, paragraph);
        elementIndex = Math.max(0, element);
        charIndex = Math.max(0, ch);
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    public int getCharIndex() {
        return charIndex;
    }
}
