/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.util;

/** An RGB colour. */
public final class ZLColor {
    public final short Red;
    public final short Green;
    public final short Blue;

    /** From a packed 0xRRGGBB value (alpha ignored). */
    public ZLColor(int rgb) {
        Red = (short) ((rgb >> 16) & 0xFF);
        Green = (short) ((rgb >> 8) & 0xFF);
        Blue = (short) (rgb & 0xFF);
    }
}
