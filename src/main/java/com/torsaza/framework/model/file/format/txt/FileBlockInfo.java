/*
 * Plain record of four public longs with no checks; the file range and the unpacked text range are
 * stored separately.
 */
package com.torsaza.framework.model.file.format.txt;

/**
 * Where one stored block of a UMD/KEB book lies: its place in the file and its length there
 * (compressed for text), and the text range it unpacks to.
 */
public class FileBlockInfo {
    public long filePos;
    public long zipLength;
    public long txtPosBegin;
    public long txtLength;
}
