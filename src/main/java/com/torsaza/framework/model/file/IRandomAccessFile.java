/*
 * Gives format readers one cursor-based way to read a book's bytes, whether the file is on disk or
 * already held in memory. seek moves the cursor, and every read advances it by the bytes it
 * consumed.
 */
package com.torsaza.framework.model.file;

/**
 * Random access to the bytes of a book file, on disk or in memory. Multi-byte numbers are read
 * little-endian (the byte order of UMD/KEB files); the boxed read methods give null at the end.
 */
public interface IRandomAccessFile {
    boolean isOpen();

    void close();

    CharSequence getFilePath();

    long getLength();

    /**
     * The next byte the reads take; seek and all reads share this one position.
     */
    long getCurPos();

    /** Moves to an absolute position; false when it lies outside the file. */
    boolean seek(long pos);

    /** Reads up to buf.length bytes; the count read, -1 at the end. */
    int read(byte[] buf);

    int read(byte[] buf, int off, int len);

    Byte readByte();

    Short readShort();

    Integer readInt();

    /** True when the whole content is held in memory (getMemFileData). */
    boolean isMemFile();

    byte[] getMemFileData();
}
