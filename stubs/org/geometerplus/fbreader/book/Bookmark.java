/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.book;

/** A position in a book with a short piece of the text there. */
public class Bookmark {
    private final String text;
    private final int paragraphIndex;
    private final int elementIndex;
    private final int charIndex;

    public Bookmark(String text, int paragraphIndex, int elementIndex, int charIndex) {
        this.text = text;
        this.paragraphIndex = paragraphIndex;
        this.elementIndex = elementIndex;
        this.charIndex = charIndex;
    }

    public String getText() {
        return text;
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
