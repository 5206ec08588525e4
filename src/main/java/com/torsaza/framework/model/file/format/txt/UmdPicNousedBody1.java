/*
 * Reads one 4-byte value from the current position into contentId. It returns false if the read
 * returns null, and contentId then keeps its old value.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/** Body of the content id section (id 0x0A): a 4-byte number the reader does not need. */
public class UmdPicNousedBody1 {
    public int contentId;

    public boolean read(IRandomAccessFile fs) {
        Integer v = fs.readInt();
        if (v == null) {
            return false;
        }
        contentId = v.intValue();
        return true;
    }
}
