/*
 * Extends IDocument with access to the picture file that supplies the pictures shown.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.pic.IKJPicFile;

/**
 * A picture document; getCurPos is the index of the picture shown.
 */
public interface IPicDocument extends IDocument {
    IKJPicFile getIKJPicFile();
}
