/*
 * Turns byte positions in an open text file into characters. next decodes forward from pos; prev
 * finds the previous character start and decodes there. Both move pos and skip byte order marks.
 * All reads go through ensure, which refills one buffer window from the file, and a position may
 * be read from buf only after ensure has covered it. The bounds from the last backward sync are
 * reused by later prev calls until another sync replaces them.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.UnicodeConvertUtil;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.viewer.config.TextTypeset;

/**
 * Reads a text file's encoded text character by character, decoding it through the file's
 * ITextEncoding. It keeps a window of the text bytes in memory. Stepping back in a multi-byte
 * charset starts over from a byte below 0x40 (which is a whole character in every charset used
 * here) and decodes forward; the character starts found that way are remembered, so walking back
 * through a paragraph stays linear. When a viewer is given, the characters read are converted
 * to traditional or simplified Chinese as its typeset setting asks.
 */
public class TextStream implements ITextStream {
    private static final int BUF_SIZE = 32 * 1024;
    /** How far back a sync byte is looked for. */
    private static final int MAX_SYNC_DISTANCE = 16 * 1024;
    private static final char BOM = '\uFEFF';

    private IKJTextFile file;
    private ITextEncoding enc;
    private long textLength;
    private long pos;

    /**
     * One load reads up to buf.length bytes, which is BUF_SIZE plus MAX_SYNC_DISTANCE.
     */
    private final byte[] buf = new byte[BUF_SIZE + MAX_SYNC_DISTANCE];
    private long bufStart;
    private int bufLen;

    /** Character starts between boundStart and boundEnd found by the last backward sync. */
    private long[] bounds = new long[1024];
    /**
     * The bounds are sorted ascending, because the forward walk adds them in increasing order;
     * findBound's binary search depends on that.
     */
    private int boundCount;

    private final char[] one = new char[1];
    private KJViewer viewer;

    public boolean open(IKJTextFile txtFile) {
        // An earlier file is closed first, even when the new one is refused.
        close();
        if (txtFile == null || !txtFile.isOpen() || txtFile.getEncoder() == null) {
            return false;
        }
        file = txtFile;
        enc = txtFile.getEncoder();
        textLength = Math.max(0, txtFile.getTextLength());
        pos = 0;
        clearBuf();
        return true;
    }

    /** The viewer whose typeset setting chooses the Chinese conversion. */
    public void setViewer(KJViewer viewer) {
        this.viewer = viewer;
    }

    public boolean isOpen() {
        return file != null && file.isOpen();
    }

    public boolean close() {
        if (file != null) {
            file.close();
            file = null;
        }
        enc = null;
        bufLen = 0;
        boundCount = 0;
        return true;
    }

    public IKJTextFile getTextFile() {
        return file;
    }

    public void clearBuf() {
        bufStart = 0;
        bufLen = 0;
        boundCount = 0;
        if (file != null) {
            enc = file.getEncoder();
            textLength = Math.max(0, file.getTextLength());
        }
        // pos is clipped to the text length, which may be shorter after a reload.
        if (pos > textLength) {
            pos = textLength;
        }
    }

    public long getBookmark() {
        return pos;
    }

    public boolean isValidBookmark(long p) {
        return isOpen() && p >= 0 && p <= textLength;
    }

    public boolean setBookmark(long p) {
        if (!isValidBookmark(p)) {
            return false;
        }
        pos = p;
        return true;
    }

    public boolean isEof() {
        return !isOpen() || pos >= textLength;
    }

    public boolean isBof() {
        return !isOpen() || pos <= 0;
    }

    public boolean next(char[] wc) {
        // The loop repeats only after a BOM, which is skipped. A failed decode returns false and
        // leaves pos unchanged.
        while (isOpen() && pos < textLength) {
            int len = decodeAt(pos, one);
            if (len <= 0) {
                return false;
            }
            pos += len;
            if (one[0] != BOM) {
                wc[0] = convert(one[0]);
                return true;
            }
        }
        return false;
    }

    public boolean prev(char[] wc) {
        while (isOpen() && pos > 0) {
            long start = prevCharStart(pos);
            // A start at or after pos would make no progress, so it ends the walk with false
            // instead of looping.
            if (start < 0 || start >= pos || decodeAt(start, one) <= 0) {
                return false;
            }
            pos = start;
            if (one[0] != BOM) {
                wc[0] = convert(one[0]);
                return true;
            }
        }
        return false;
    }

    private char convert(char c) {
        if (viewer != null && viewer.setting != null) {
            switch (viewer.setting.txtTypeset.chineseCovertMode) {
                case TextTypeset.TRADITIONAL_CHINESE:
                    return UnicodeConvertUtil.chs2chr(c);
                case TextTypeset.SIMPLIFIED_CHINESE:
                    return UnicodeConvertUtil.chr2chs(c);
                default:
                    break;
            }
        }
        return c;
    }

    /** Decodes the character starting at byte p; returns its byte length, 0 on failure. */
    private int decodeAt(long p, char[] out) {
        // At least one byte is requested, and ensure clips the count at the text end.
        int max = Math.max(1, enc.getMaxByteCount());
        if (!ensure(p, max)) {
            return 0;
        }
        int off = (int) (p - bufStart);
        // end never goes past the text end or the loaded bytes.
        int end = (int) Math.min(bufLen, off + (textLength - p));
        int len = enc.decode(buf, off, end, out);
        if (len <= 0 && end - off > 0) {
            // Only the start of a character is left at the end of the text.
            out[0] = '\uFFFD';
            // The leftover bytes are consumed as one replacement character, so next still reaches
            // the end.
            len = end - off;
        }
        return len;
    }

    /** Start of the character that ends at byte p. */
    private long prevCharStart(long p) {
        int max = Math.max(1, enc.getMaxByteCount());
        if (enc.isFixedBytes()) {
            // Fixed-width encodings step back by exactly the maximum byte count. Example: p 10
            // with 2-byte units gives 8.
            return Math.max(0, p - max);
        }
        int k = findBound(p);
        // k > 0 means p is a remembered start with one before it. Otherwise a new sync is needed.
        if (k > 0) {
            return bounds[k - 1];
        }
        // Look back for a sync byte: the character after a byte below 0x40 starts a character.
        long from = Math.max(0, p - MAX_SYNC_DISTANCE);
        if (!ensure(from, (int) (p - from))) {
            return -1;
        }
        long sync = from;
        // The search runs from p - 1 back to from. If no such byte is found, decoding starts at
        // from.
        for (long q = p - 1; q >= from; q--) {
            if ((buf[(int) (q - bufStart)] & 0xFF) < 0x40) {
                sync = q;
                break;
            }
        }
        // The old bounds are dropped. The walk records every character start from sync up to p,
        // and an undecodable byte counts as a one-byte character. Example: a sync byte at 4,
        // two-byte characters at 5 and 7, and p 9 give bounds 4, 5, 7, 9, so the answer is 7. The
        // next call, from 7, finds 5 without a new sync.
        boundCount = 0;
        long q = sync;
        while (q < p) {
            addBound(q);
            int off = (int) (q - bufStart);
            int len = enc.decode(buf, off, (int) (p - bufStart), one);
            if (len <= 0) {
                len = 1;
            }
            q += len;
        }
        // p is added so that findBound finds it, and its predecessor is the answer.
        addBound(p);
        k = findBound(p);
        return k > 0 ? bounds[k - 1] : Math.max(0, p - 1);
    }

    /** Index of p among the remembered character starts, or -1. */
    private int findBound(long p) {
        int lo = 0;
        int hi = boundCount - 1;
        while (lo <= hi) {
            // >>> 1 keeps the midpoint from overflowing.
            int mid = (lo + hi) >>> 1;
            if (bounds[mid] < p) {
                lo = mid + 1;
            } else if (bounds[mid] > p) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    private void addBound(long p) {
        if (boundCount == bounds.length) {
            long[] n = new long[bounds.length * 2];
            System.arraycopy(bounds, 0, n, 0, boundCount);
            bounds = n;
        }
        bounds[boundCount++] = p;
    }

    /** Makes sure the bytes [p, p + count) (clipped to the text) are in the buffer. */
    private boolean ensure(long p, int count) {
        long end = Math.min(textLength, p + count);
        if (p >= bufStart && end <= bufStart + bufLen) {
            return true;
        }
        // Keep some bytes before p too, so that stepping back does not reload at once.
        long start = Math.max(0, Math.min(p, end - BUF_SIZE / 2));
        if (start > p) {
            start = p;
        }
        file.setTextPos(start);
        int total = 0;
        // Reading stops early on a short or failed read. The final check reports whether all of p
        // to end was loaded.
        int want = (int) Math.min(buf.length, textLength - start);
        while (total < want) {
            int n = file.read(buf, total, want - total);
            if (n <= 0) {
                break;
            }
            total += n;
        }
        bufStart = start;
        bufLen = total;
        return p >= bufStart && end <= bufStart + bufLen;
    }
}
