/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.options;

/** A yes/no setting. */
public class ZLBooleanOption {
    /**
     * Held in memory only; FBReader persists options in its config.
     */
    private boolean value;

    public ZLBooleanOption(boolean defaultValue) {
        value = defaultValue;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean v) {
        value = v;
    }
}
