/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;

/** A file on disk. */
public class ZLPhysicalFile extends ZLFile {
    private final File file;

    public ZLPhysicalFile(File file) {
        this.file = file;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public boolean exists() {
        // False for a directory here; FBReader's ZLPhysicalFile uses File.exists.
        return file.isFile();
    }
}
