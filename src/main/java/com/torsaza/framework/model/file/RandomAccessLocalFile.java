/*
 * Reads a disk file through one cached window. When the cursor is outside the window, fill loads
 * up to 8192 bytes starting at the cursor, and every read copies from that window. seek only moves
 * the cursor, so the window is reloaded on the next read that needs it. open and close reset the
 * window, so bytes of an earlier file are never served.
 */
package com.torsaza.framework.model.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * IRandomAccessFile over a file on disk, read through an 8 KB window so that the byte-wise
 * section readers stay fast.
 */
public class RandomAccessLocalFile implements IRandomAccessFile {
    private static final int BUF_SIZE = 8192;

    private RandomAccessFile raf;
    private String path;
    private long length;
    private long pos;
    private final byte[] buf = new byte[BUF_SIZE];
    /**
     * File offset of buf[0]. The window covers bufStart up to bufStart + bufLen, and a bufLen of 0
     * means the window is empty.
     */
    private long bufStart;
    private int bufLen;

    /** The local file a file url (see KJFileUrl) names, opened for reading; null when there is none. */
    public static RandomAccessLocalFile openUrl(String fileUrl) {
        KJFileUrl url = KJFileUrl.parse(fileUrl);
        if (url == null || !url.isValid()) {
            return null;
        }
        RandomAccessLocalFile f = new RandomAccessLocalFile();
        // The inner part of a composite url is ignored; only the container file is opened.
        return f.open(url.getRealFilePath()) ? f : null;
    }

    /** Opens the file for reading; false when it cannot be read. */
    public boolean open(String filePath) {
        // Closing first lets one object be reopened on another file without keeping the old handle
        // open.
        close();
        try {
            raf = new RandomAccessFile(filePath, "r");
            path = filePath;
            // The length is read once here, so seek and the reads do not see later growth of the
            // file.
            length = raf.length();
            pos = 0;
            bufLen = 0;
            return true;
        } catch (IOException e) {
            raf = null;
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        return raf != null;
    }

    @Override
    public void close() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
            }
            raf = null;
        }
        bufLen = 0;
    }

    @Override
    public CharSequence getFilePath() {
        return path;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public long getCurPos() {
        return pos;
    }

    @Override
    public boolean seek(long newPos) {
        // Seeking to length itself is allowed and leaves the cursor at the end, where reads give
        // -1 or null.
        if (newPos < 0 || newPos > length) {
            return false;
        }
        pos = newPos;
        return true;
    }

    private boolean fill() {
        if (raf == null || pos >= length) {
            return false;
        }
        // When the cursor is inside the window, nothing is loaded. For example, with a window of
        // 8192..16383, cursor 9000 reuses it, while cursor 20000 loads a new window starting at
        // 20000.
        if (pos >= bufStart && pos < bufStart + bufLen) {
            return true;
        }
        try {
            raf.seek(pos);
            int n = raf.read(buf, 0, BUF_SIZE);
            if (n <= 0) {
                bufLen = 0;
                return false;
            }
            bufStart = pos;
            bufLen = n;
            return true;
        } catch (IOException e) {
            bufLen = 0;
            return false;
        }
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len <= 0) {
            return 0;
        }
        int total = 0;
        while (total < len) {
            if (!fill()) {
                break;
            }
            int inBuf = (int) (pos - bufStart);
            int n = Math.min(len - total, bufLen - inBuf);
            System.arraycopy(buf, inBuf, b, off + total, n);
            total += n;
            pos += n;
        }
        // Returns the bytes copied even when the end cut the read short. For example, length 10,
        // cursor 8 and len 5 give 2, and a further read gives -1.
        return total == 0 ? -1 : total;
    }

    private int next() {
        if (!fill()) {
            return -1;
        }
        // The window index is the cursor minus bufStart; & 0xFF gives 0..255, which leaves -1 free
        // to mark the end.
        return buf[(int) (pos++ - bufStart)] & 0xFF;
    }

    @Override
    public Byte readByte() {
        int b = next();
        return b < 0 ? null : Byte.valueOf((byte) b);
    }

    @Override
    public Short readShort() {
        // Checked up front so both next() calls find their bytes. The low byte comes first, so
        // 0x34 then 0x12 give 0x1234.
        if (pos + 2 > length) {
            return null;
        }
        int b0 = next();
        int b1 = next();
        return Short.valueOf((short) (b0 | (b1 << 8)));
    }

    @Override
    public Integer readInt() {
        // The bytes 0x78 0x56 0x34 0x12 give 0x12345678. With fewer than four bytes left, the
        // result is null and the cursor stays where it was.
        if (pos + 4 > length) {
            return null;
        }
        int b0 = next();
        int b1 = next();
        int b2 = next();
        int b3 = next();
        return Integer.valueOf(b0 | (b1 << 8) | (b2 << 16) | (b3 << 24));
    }

    @Override
    public boolean isMemFile() {
        return false;
    }

    @Override
    public byte[] getMemFileData() {
        return null;
    }
}
