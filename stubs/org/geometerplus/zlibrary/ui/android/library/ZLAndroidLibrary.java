/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.ui.android.library;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

/** Platform settings of the engine on Android. */
public class ZLAndroidLibrary {
    private static ZLAndroidLibrary instance;

    /** Battery level (percent) at or below which the screen may turn off while reading. */
    public final ZLIntegerRangeOption BatteryLevelToTurnScreenOffOption = new ZLIntegerRangeOption(0, 100, 50);

    public static synchronized ZLAndroidLibrary Instance() {
        if (instance == null) {
            instance = new ZLAndroidLibrary();
        }
        return instance;
    }
}
