/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.fbreader.fbreader;

/** An action of the reader, run by name through FBReaderApp.runAction. */
public abstract class FBAction {
    protected final FBReaderApp Reader;

    public FBAction(FBReaderApp fbreader) {
        Reader = fbreader;
    }

    public boolean isEnabled() {
        return true;
    }

    protected abstract void run(Object... params);

    /** Runs the action when enabled; true when it ran. */
    public final boolean checkAndRun(Object... params) {
        if (isEnabled()) {
            run(params);
            return true;
        }
        return false;
    }
}
