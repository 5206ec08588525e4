/*
 * Reads a plain text book from a local file or from a byte array. init reads up to the first 64 KB
 * to pick the encoding and measure any byte order mark. From then on, text positions count from
 * just after that mark, so position 0 is the first character of real text. read always seeks to
 * the text start plus txtCurPos before reading.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.RandomAccessLocalFile;
import com.torsaza.framework.model.file.RandomAccessMemFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;

/**
 * A plain text book (TXT, LOG), on disk or in memory (an online chapter). The encoding is found
 * from the first bytes (byte order mark, UTF-8, UTF-16, else the ANSI charset); the text starts
 * after the byte order mark.
 */
public class KJTextFileTxt extends KJTextFile {
    /**
     * Upper limit on how much of the file's start is read for encoding detection; shorter files
     * are read whole.
     */
    private static final int DETECT_BYTES = 64 * 1024;

    protected long textStart; // 文本在文件中的起始位置(BOM之后)
    /**
     * Reported by getFormatName; callers wrapping online chapters override it through the
     * constructor.
     */
    private String formatName = "TXT";

    public KJTextFileTxt() {
        super();
    }

    /** A text held in memory; path is what getFilePath reports. */
    public KJTextFileTxt(byte[] data, String path, String format) {
        super();
        if (format != null) {
            formatName = format;
        }
        init(new RandomAccessMemFile(data, path));
    }

    @Override
    public boolean open(String filePath) {
        // Any file already open is closed first; if the path cannot be opened, the object stays
        // closed.
        close();
        RandomAccessLocalFile f = RandomAccessLocalFile.openUrl(filePath);
        return f != null && init(f);
    }

    /** Takes the file and finds its encoding. */
    protected boolean init(IRandomAccessFile f) {
        file = f;
        // For example, a 10-byte file gives a 10-byte head and a 1 MB file a 64 KB head; an empty
        // file gives an empty head, and no read is made.
        byte[] head = new byte[(int) Math.min(DETECT_BYTES, f.getLength())];
        f.seek(0);
        int n = head.length > 0 ? f.read(head) : 0;
        if (n < 0) {
            n = 0;
        }
        // A failed read counts as zero bytes, so detection and BOM measuring then see no data.
        encoder = TextEncoding.detect(head, n);
        textStart = TextEncoding.bomLength(head, n);
        txtCurPos = 0;
        return true;
    }

    @Override
    public CharSequence getFormatName() {
        return formatName;
    }

    @Override
    public long getTextLength() {
        // For example, a 1000-byte file with a 3-byte byte order mark has 997 bytes of text.
        return isOpen() ? file.getLength() - textStart : 0;
    }

    @Override
    public int read(byte[] buf, int offset, int count) {
        if (!isOpen() || count <= 0) {
            return -1;
        }
        // The seek is done on every call, so the position holds even if the same file's pointer
        // was moved elsewhere between reads.
        if (!file.seek(textStart + txtCurPos)) {
            return -1;
        }
        int n = file.read(buf, offset, count);
        if (n > 0) {
            txtCurPos += n;
        }
        return n;
    }
}
