/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.options;

/** An integer setting kept between a minimum and a maximum. */
public class ZLIntegerRangeOption {
    public final int MinValue;
    public final int MaxValue;
    /**
     * Held in memory only here; FBReader options persist under a group and name.
     */
    private int value;

    public ZLIntegerRangeOption(int minValue, int maxValue, int defaultValue) {
        MinValue = minValue;
        MaxValue = maxValue;
        value = clamp(defaultValue);
    }

    private int clamp(int v) {
        return Math.max(MinValue, Math.min(MaxValue, v));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int v) {
        value = clamp(v);
    }
}
