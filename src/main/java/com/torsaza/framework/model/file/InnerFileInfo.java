/*
 * Holds one container entry, and turns lists of entries into a flat byte array and back so a table
 * of contents can be passed on. write and read use the same field order, so changing one without
 * the other breaks every stored list.
 */
package com.torsaza.framework.model.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry inside a container book (a CHM/EPUB page, a KOT chapter, a table-of-contents node):
 * its title, its path inside the container, and its place in the tree (nodeLevel counts from 1
 * for top-level entries; the entries after a node with a greater level are its children).
 */
public class InnerFileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String innerFilePath;
    public short nodeLevel;
    public boolean isLeafNode;
    /**
     * Not set by init or the constructors; only direct assignment sets it, and write and read
     * carry it through.
     */
    public boolean isExpand;

    public InnerFileInfo() {
    }

    public InnerFileInfo(String title, String innerFilePath, short nodeLevel, boolean isLeafNode) {
        init(title, innerFilePath, nodeLevel, isLeafNode);
    }

    public void init(String title, String innerFilePath, short nodeLevel, boolean isLeafNode) {
        this.title = title;
        this.innerFilePath = innerFilePath;
        this.nodeLevel = nodeLevel;
        this.isLeafNode = isLeafNode;
    }

    /** Packs a list (title, path, level and flags of each entry) for an Intent or a Bundle. */
    public static byte[] write(List<InnerFileInfo> files) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        try {
            int count = files == null ? 0 : files.size();
            os.writeInt(count);
            for (int i = 0; i < count; i++) {
                InnerFileInfo f = files.get(i);
                // A presence flag for each slot keeps null entries, and read turns them back into
                // nulls at the same index.
                os.writeBoolean(f != null);
                if (f != null) {
                    writeString(os, f.title);
                    writeString(os, f.innerFilePath);
                    os.writeShort(f.nodeLevel);
                    os.writeBoolean(f.isLeafNode);
                    os.writeBoolean(f.isExpand);
                }
            }
            os.flush();
        } catch (IOException e) {
            // Null, not a partial array, when writing fails.
            return null;
        }
        return bos.toByteArray();
    }

    /** Unpacks what write made; an empty list for null or broken data. */
    public static ArrayList<InnerFileInfo> read(byte[] data) {
        ArrayList<InnerFileInfo> files = new ArrayList<InnerFileInfo>();
        if (data == null) {
            return files;
        }
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A count of 2 means two slot records follow, and each starts with the presence flag
            // that write wrote.
            int count = is.readInt();
            for (int i = 0; i < count; i++) {
                if (!is.readBoolean()) {
                    files.add(null);
                    continue;
                }
                InnerFileInfo f = new InnerFileInfo();
                f.title = readString(is);
                f.innerFilePath = readString(is);
                f.nodeLevel = is.readShort();
                f.isLeafNode = is.readBoolean();
                f.isExpand = is.readBoolean();
                files.add(f);
            }
        } catch (IOException e) {
        }
        // When the bytes end early, the entries decoded before that point are still returned, so
        // cut-off data gives a shorter list rather than an empty one.
        return files;
    }

    /**
     * A string is written as a presence flag, a byte count and the UTF-8 bytes. For example, "A"
     * becomes true, 1, 0x41, and null is just false, so null and the empty string stay distinct.
     */
    private static void writeString(DataOutputStream os, String s) throws IOException {
        os.writeBoolean(s != null);
        if (s != null) {
            byte[] b = s.getBytes("UTF-8");
            os.writeInt(b.length);
            os.write(b);
        }
    }

    private static String readString(DataInputStream is) throws IOException {
        if (!is.readBoolean()) {
            return null;
        }
        // The byte count read here must match the bytes that follow; readFully fails when fewer
        // remain, which ends read.
        byte[] b = new byte[is.readInt()];
        is.readFully(b);
        return new String(b, "UTF-8");
    }
}
