/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBAction;
import org.geometerplus.fbreader.fbreader.FBReaderApp;

/**
 * Follows the link under a tap. The stand-in lays out no text, so there is never a link under a
 * tap and the action is disabled.
 */
public class ProcessHyperlinkAction extends FBAction {
    public ProcessHyperlinkAction(FBReaderApp fbreader) {
        super(fbreader);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    protected void run(Object... params) {
    }
}
