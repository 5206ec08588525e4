/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.util.ZLColor;

/** A colour setting. */
public class ZLColorOption {
    private ZLColor value;

    public ZLColorOption(ZLColor defaultValue) {
        value = defaultValue;
    }

    public ZLColor getValue() {
        return value;
    }

    public void setValue(ZLColor v) {
        if (v != null) {
            value = v;
        }
    }
}
