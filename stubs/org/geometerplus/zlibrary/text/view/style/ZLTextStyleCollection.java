/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLBooleanOption;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

/** The text styles; only the base style (font size, line space in tenths, bold) is kept. */
public class ZLTextStyleCollection {
    /** The style all others derive from. */
    public static class BaseStyle {
        public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption(5, 72, 18);
        public final ZLIntegerRangeOption LineSpaceOption = new ZLIntegerRangeOption(5, 20, 12);
        public final ZLBooleanOption BoldOption = new ZLBooleanOption(false);
    }

    private static ZLTextStyleCollection instance;
    private final BaseStyle baseStyle = new BaseStyle();

    public static synchronized ZLTextStyleCollection Instance() {
        if (instance == null) {
            instance = new ZLTextStyleCollection();
        }
        return instance;
    }

    public BaseStyle getBaseStyle() {
        return baseStyle;
    }
}
