/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.options.ZLEnumOption;
import org.geometerplus.zlibrary.core.view.ZLView;

/** How pages turn. */
public class PageTurningOptions {
    public final ZLEnumOption<ZLView.Animation> Animation_2 = new ZLEnumOption<ZLView.Animation>(ZLView.Animation.slide);
}
