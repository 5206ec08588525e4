/*
 * Collects a paragraph's characters and their byte positions in fixed arrays sized once by
 * maxCount. A backward reader puts them in last first and then calls reverse to get reading order.
 * setEmpty lets the object be refilled without new arrays.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.TextEncoding;

/**
 * The characters of one paragraph with their text positions, gathered when reading backward.
 * It holds at most maxCount characters.
 */
public class TextParagraph {
    public static final int DEFAULT_MAX_COUNT = 4096;

    public final int maxCount;
    public char[] text;
    public long[] textPos;
    public int size;

    public TextParagraph() {
        this(DEFAULT_MAX_COUNT);
    }

    public TextParagraph(int maxCount) {
        this.maxCount = maxCount;
        text = new char[maxCount];
        textPos = new long[maxCount];
    }

    /** Adds a character; false when the paragraph is full. */
    public boolean put(char wc, long pos) {
        // Once the paragraph is full, further characters are refused. With maxCount 0 nothing is
        // ever held.
        if (size >= maxCount) {
            return false;
        }
        text[size] = wc;
        textPos[size] = pos;
        size++;
        return true;
    }

    /** Turns the characters (gathered last first) into reading order. */
    public void reverse() {
        // Both arrays are swapped in step, so each position stays with its character. Example:
        // size 5 swaps 0 with 4 and 1 with 3, and index 2 stays.
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            char c = text[i];
            text[i] = text[j];
            text[j] = c;
            long p = textPos[i];
            textPos[i] = textPos[j];
            textPos[j] = p;
        }
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** True when there is nothing but spaces. */
    public boolean isBlank() {
        return TextEncoding.isBlank(text, size);
    }

    public void setEmpty() {
        size = 0;
    }
}
