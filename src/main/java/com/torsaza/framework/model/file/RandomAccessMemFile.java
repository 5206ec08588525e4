/*
 * Serves reads straight from a byte array with an int cursor, using the same little-endian
 * decoding and end rules as the disk reader. close drops the array; after that, the length is 0
 * and every read reports the end.
 */
package com.torsaza.framework.model.file;

/**
 * IRandomAccessFile over bytes held in memory, e.g. a page unpacked from a CHM or EPUB file or
 * an online chapter.
 */
public class RandomAccessMemFile implements IRandomAccessFile {
    private byte[] data;
    private final String path;
    private int pos;

    public RandomAccessMemFile(byte[] data, String path) {
        // A null array becomes an empty one, so a new object is always open and its reads end at
        // once.
        this.data = data != null ? data : new byte[0];
        this.path = path;
    }

    @Override
    public boolean isOpen() {
        return data != null;
    }

    @Override
    public void close() {
        data = null;
        pos = 0;
    }

    @Override
    public CharSequence getFilePath() {
        return path;
    }

    @Override
    public long getLength() {
        return data != null ? data.length : 0;
    }

    @Override
    public long getCurPos() {
        return pos;
    }

    @Override
    public boolean seek(long newPos) {
        if (data == null || newPos < 0 || newPos > data.length) {
            return false;
        }
        // The cast is exact because the range check keeps newPos within the array length.
        pos = (int) newPos;
        return true;
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A len of 0 with bytes left returns 0, not -1.
        if (data == null || pos >= data.length) {
            return -1;
        }
        // Copies what is left when fewer than len bytes remain: 3 left and a len of 8 gives 3.
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public Byte readByte() {
        if (data == null || pos >= data.length) {
            return null;
        }
        return Byte.valueOf(data[pos++]);
    }

    @Override
    public Short readShort() {
        // Null leaves the cursor unmoved, so a caller can still read the remaining byte with
        // readByte.
        if (data == null || pos + 2 > data.length) {
            return null;
        }
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        return Short.valueOf((short) v);
    }

    @Override
    public Integer readInt() {
        if (data == null || pos + 4 > data.length) {
            return null;
        }
        // The low byte comes first: 0x78 0x56 0x34 0x12 give 0x12345678.
        int v = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16)
                | ((data[pos + 3] & 0xFF) << 24);
        pos += 4;
        return Integer.valueOf(v);
    }

    @Override
    public boolean isMemFile() {
        return true;
    }

    @Override
    public byte[] getMemFileData() {
        // Returns the array itself, which is null after close.
        return data;
    }
}
