/*
 * Opens a UMD book by walking its sections once. parseUmd fills a UmdFileInfo with metadata,
 * chapter offsets and titles, the cover, the text length, and a list of compressed blocks. Each
 * block records where its zlib data sits in the file and which range of unpacked text it covers.
 * read maps the text position to a block by binary search, unpacks that block into a one-block
 * cache and copies bytes out, moving on block by block. Subclasses may replace parse only, as long
 * as they fill the same UmdFileInfo.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.RandomAccessLocalFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A UMD book. The file starts with the mark 89 9B 9A DE; then come sections ('#', 2-byte id,
 * flag, length, data; those with flag 1 are followed by a '$' block of extra data): book type,
 * title, author and other strings (UTF-16LE), the text length, the chapter offsets and titles,
 * the text in zlib blocks of 32 KB (UTF-16LE, U+2029 ends a paragraph), the block index, the
 * cover and the end mark. Text positions are byte offsets into the unpacked text.
 */
public class KJTextFileUmd extends KJTextFile {
    /**
     * Compared with the first int read from the file; a mismatch means the file is not UMD.
     */
    public static final int UMD_MAGIC = 0xDE9A9B89;
    /**
     * Every text block is taken to unpack to 32768 bytes, except the last, which finish trims.
     */
    protected static final int BLOCK_TEXT_SIZE = 0x8000;

    protected UmdFileInfo info;
    /**
     * Index of the block held in cachedText, or -1 when none is held; only one block is kept at a
     * time.
     */
    private int cachedBlock = -1;
    private byte[] cachedText;

    @Override
    public boolean open(String filePath) {
        close();
        RandomAccessLocalFile f = RandomAccessLocalFile.openUrl(filePath);
        if (f == null) {
            return false;
        }
        UmdFileInfo fi = new UmdFileInfo();
        // A book with no text blocks is refused even when parsing succeeds, and the file is
        // closed, since the object does not keep it.
        if (!parse(f, fi) || fi.zipSegs.blocks.isEmpty()) {
            f.close();
            return false;
        }
        file = f;
        info = fi;
        encoder = TextEncoding.getEncoding("UTF-16LE");
        txtCurPos = 0;
        // The cache is reset so no block of an earlier book is served for this one.
        cachedBlock = -1;
        cachedText = null;
        return true;
    }

    /** Reads the book's sections into fileInfo; false when it is no UMD text book. */
    protected boolean parse(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        return parseUmd(fs, fileInfo, true);
    }

    @Override
    public boolean close() {
        info = null;
        cachedBlock = -1;
        cachedText = null;
        return super.close();
    }

    @Override
    public CharSequence getFormatName() {
        return "UMD";
    }

    @Override
    public long getTextLength() {
        // The length comes from the text-length section, or, without one, from the number of
        // blocks; see finish.
        return isOpen() && info != null ? info.txtLength : 0;
    }

    @Override
    public int read(byte[] buf, int offset, int count) {
        if (!isOpen() || info == null || count <= 0) {
            return -1;
        }
        int total = 0;
        // One call may span several blocks. For example, at position 40000 with count 30000, block
        // 1 (starting at 32768) gives 25536 bytes, then block 2 gives the remaining 4464.
        while (total < count && txtCurPos < info.txtLength) {
            int index = findBlock(txtCurPos);
            if (index < 0 || !loadBlock(index)) {
                break;
            }
            FileBlockInfo b = info.zipSegs.blocks.get(index);
            int inBlock = (int) (txtCurPos - b.txtPosBegin);
            // The unpacked size can be smaller than the recorded length when the data was short,
            // so the smaller of the two limits what is copied.
            int avail = Math.min(cachedText.length, (int) Math.min(b.txtLength, Integer.MAX_VALUE)) - inBlock;
            if (avail <= 0) {
                break;
            }
            int n = Math.min(avail, count - total);
            System.arraycopy(cachedText, inBlock, buf, offset + total, n);
            total += n;
            txtCurPos += n;
        }
        // -1 both at the end of the text and when the first block cannot be loaded; a partial
        // count is returned if a later block fails.
        return total == 0 ? -1 : total;
    }

    /**
     * Binary search over blocks, which are sorted and do not overlap, each covering [txtPosBegin,
     * txtPosBegin + txtLength). Returns -1 for a position outside all of them.
     */
    private int findBlock(long pos) {
        List<FileBlockInfo> blocks = info.zipSegs.blocks;
        int lo = 0;
        int hi = blocks.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            FileBlockInfo b = blocks.get(mid);
            if (pos < b.txtPosBegin) {
                hi = mid - 1;
            } else if (pos >= b.txtPosBegin + b.txtLength) {
                lo = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /** Unpacks block index into the cache. */
    private boolean loadBlock(int index) {
        // Reading forward within a block unpacks it only once.
        if (index == cachedBlock && cachedText != null) {
            return true;
        }
        FileBlockInfo b = info.zipSegs.blocks.get(index);
        byte[] zipped = new byte[(int) b.zipLength];
        // A short read fails the load, so a cut-off file is never unpacked from partial data.
        if (!file.seek(b.filePos) || file.read(zipped) != zipped.length) {
            return false;
        }
        byte[] text = inflate(zipped, (int) b.txtLength);
        if (text == null) {
            return false;
        }
        cachedBlock = index;
        cachedText = text;
        return true;
    }

    /**
     * Unpacks at most expected bytes; the output is trimmed to what was actually produced, and
     * null means the data is not valid zlib.
     */
    private static byte[] inflate(byte[] zipped, int expected) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(zipped);
            // At least one byte is allocated, so the loop can make progress even when expected is
            // 0.
            byte[] out = new byte[Math.max(expected, 1)];
            int n = 0;
            while (!inf.finished() && n < out.length) {
                int r = inf.inflate(out, n, out.length - n);
                // Without this stop, truncated input or data needing a dictionary would make
                // inflate return 0 forever.
                if (r == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                n += r;
            }
            if (n < out.length) {
                byte[] cut = new byte[n];
                System.arraycopy(out, 0, cut, 0, n);
                out = cut;
            }
            return out;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }

    @Override
    public List<BookmarkWithContent> getAllChapters() {
        if (info == null || info.chapters.isEmpty()) {
            return null;
        }
        for (BookmarkWithContent bm : info.chapters) {
            // Percentages are recomputed on every call from the stored offsets. For example, a
            // chapter at 35000 in a 70000-byte text gets 0.5.
            bm.percent = info.txtLength > 0 ? (float) bm.txtPos / info.txtLength : 0;
        }
        return info.chapters;
    }

    @Override
    public boolean canBuildChapters() {
        // Chapters are built from the text only when the book stores none, or when no book is
        // open.
        return info == null || info.chapters.isEmpty();
    }

    /** The cover picture stored in a UMD book, null when it has none or cannot be read. */
    public static byte[] getFaceBook(String filePath) {
        RandomAccessLocalFile f = new RandomAccessLocalFile();
        if (filePath == null || !f.open(filePath)) {
            return null;
        }
        try {
            UmdFileInfo fi = new UmdFileInfo();
            // The parse result is ignored on purpose: a cover already read is returned even if a
            // later section makes parsing fail.
            parseUmd(f, fi, false);
            return fi.cover;
        } finally {
            f.close();
        }
    }

    // ---- parsing ----

    /**
     * Walks the sections of a UMD file. With textOnly, picture books are refused. Blocks of extra
     * data that belong to no known section are taken as text blocks once the chapter titles are
     * read (that is where the text starts), else skipped.
     */
    static boolean parseUmd(IRandomAccessFile fs, UmdFileInfo fileInfo, boolean textOnly) {
        // The magic int must be read from the very start, so the position is reset before it.
        fs.seek(0);
        Integer magic = fs.readInt();
        if (magic == null || magic.intValue() != UMD_MAGIC) {
            return false;
        }
        // Set after a section whose flag is 1, so the '$' block right after it is skipped as that
        // section's extra data rather than taken as text.
        boolean pendingData = false; // 上一段带有附加数据块
        long textPos = 0;
        while (true) {
            long pos = fs.getCurPos();
            Byte m = fs.readByte();
            if (m == null) {
                break;
            }
            if (m == '$') {
                // Goes back to the '$' so the section reads its own header.
                fs.seek(pos);
                UmdZipSegSection block = new UmdZipSegSection();
                if (!block.read(fs) || !block.isValid()) {
                    break;
                }
                // Blocks of picture books are never taken as text. Each text block gets the next
                // 32 KB range of text positions, e.g. the third block begins at 65536.
                if (!pendingData && fileInfo.type != UmdFileInfo.TYPE_PIC) {
                    FileBlockInfo b = new FileBlockInfo();
                    b.filePos = fs.getCurPos();
                    b.zipLength = block.getCount();
                    b.txtPosBegin = textPos;
                    b.txtLength = BLOCK_TEXT_SIZE;
                    fileInfo.zipSegs.blocks.add(b);
                    textPos += BLOCK_TEXT_SIZE;
                }
                pendingData = false;
                // Parsing stops if the block's data runs past the end of the file.
                if (!fs.seek(fs.getCurPos() + block.getCount())) {
                    break;
                }
                continue;
            }
            // Any other byte ends the walk, and what was read so far is kept.
            if (m != '#') {
                break;
            }
            Short sid = fs.readShort();
            if (sid == null) {
                break;
            }
            int id = sid & 0xFFFF;
            pendingData = false;
            switch (id) {
                case 0x01: {
                    Byte flag = fs.readByte();
                    Byte len = fs.readByte();
                    Byte type = fs.readByte();
                    if (flag == null || len == null || type == null) {
                        return false;
                    }
                    fileInfo.type = type & 0xFF;
                    if (textOnly && fileInfo.type != UmdFileInfo.TYPE_TEXT) {
                        return false;
                    }
                    // Sections carry their full length counted from the '#', so seeking to pos
                    // plus len skips bytes this code does not use.
                    fs.seek(pos + (len & 0xFF));
                    break;
                }
                case 0x02: case 0x03: case 0x04: case 0x05: case 0x06: case 0x07: case 0x08: case 0x09: {
                    String s = readString(fs);
                    if (id == 0x02) {
                        fileInfo.title = s;
                    } else if (id == 0x03) {
                        fileInfo.author = s;
                    } else if (id == 0x04) {
                        fileInfo.year = s;
                    } else if (id == 0x05) {
                        fileInfo.mouth = s;
                    } else if (id == 0x06) {
                        fileInfo.day = s;
                    } else if (id == 0x07) {
                        fileInfo.gender = s;
                    } else if (id == 0x08) {
                        fileInfo.publisher = s;
                    } else {
                        fileInfo.vendor = s;
                    }
                    break;
                }
                case 0x0B: {
                    UmdContentSizeSection section = new UmdContentSizeSection();
                    if (!section.read(fs)) {
                        return false;
                    }
                    // Read as unsigned, so values of 2 GB or more stay positive.
                    fileInfo.txtLength = section.contentLen & 0xFFFFFFFFL;
                    break;
                }
                case 0x83: {
                    UmdChapterOffSection section = new UmdChapterOffSection();
                    if (!section.read(fs) || !section.isValid()) {
                        return false;
                    }
                    fileInfo.chapters.clear();
                    // The offsets replace any read earlier; a short file fails the whole parse,
                    // not just this chapter list.
                    for (int i = 0; i < section.getCount(); i++) {
                        Integer off = fs.readInt();
                        if (off == null) {
                            return false;
                        }
                        BookmarkWithContent bmc = new BookmarkWithContent();
                        bmc.txtPos = off.intValue() & 0xFFFFFFFFL;
                        fileInfo.chapters.add(bmc);
                    }
                    break;
                }
                case 0x84: {
                    UmdChapterContentSection section = new UmdChapterContentSection();
                    if (!section.read(fs) || !section.isValid()) {
                        return false;
                    }
                    int count = section.getCount();
                    // A count larger than the bytes left in the file is refused before allocating
                    // the buffer.
                    if (count < 0 || count > fs.getLength() - fs.getCurPos()) {
                        return false;
                    }
                    byte[] buf = new byte[count];
                    fs.read(buf);
                    int cur = 0;
                    // Titles are length-prefixed (one byte of length, then the bytes) and matched
                    // to chapters in order; parsing stops at the first title that would run past
                    // the buffer, leaving the rest untitled.
                    for (BookmarkWithContent bmc : fileInfo.chapters) {
                        if (cur >= buf.length) {
                            break;
                        }
                        int len = buf[cur] & 0xFF;
                        if (cur + 1 + len > buf.length) {
                            break;
                        }
                        bmc.setContent(buf, cur + 1, len);
                        cur += 1 + len;
                    }
                    break;
                }
                case 0x82: {
                    UmdCoverSection section = new UmdCoverSection();
                    if (!section.read(fs) || !section.isValid()) {
                        // A bad cover section ends the walk successfully; text read before it
                        // stays usable.
                        finish(fileInfo);
                        return true;
                    }
                    fileInfo.coverPos = (int) fs.getCurPos();
                    fileInfo.coverLength = section.getLength();
                    try {
                        fileInfo.cover = new byte[fileInfo.coverLength];
                        fs.read(fileInfo.cover);
                    } catch (Exception | OutOfMemoryError e) {
                        fileInfo.cover = null;
                    }
                    fs.seek(fileInfo.coverPos + (long) fileInfo.coverLength);
                    break;
                }
                case 0x81: {
                    UmdPicNousedBody2 index = new UmdPicNousedBody2();
                    if (!index.read(fs)) {
                        return false;
                    }
                    fs.seek(fs.getCurPos() + index.getLength());
                    break;
                }
                case 0xF1: {
                    if (!new UmdPicNousedBody3().read(fs)) {
                        return false;
                    }
                    break;
                }
                case 0x0C:
                    finish(fileInfo);
                    return true;
                default: {
                    Byte flag = fs.readByte();
                    Byte len = fs.readByte();
                    // A length under 5 cannot hold a section header, so it is taken as the end of
                    // the file rather than parsed further.
                    if (flag == null || len == null || (len & 0xFF) < 5) {
                        finish(fileInfo);
                        return true;
                    }
                    fs.seek(pos + (len & 0xFF));
                    // Section 0x0A is the one exception: its flag never marks the following block
                    // as extra data.
                    pendingData = (flag & 0xFF) == 1 && id != 0x0A;
                    break;
                }
            }
        }
        finish(fileInfo);
        return true;
    }

    /** The last text block holds what is left of the text length. */
    private static void finish(UmdFileInfo fileInfo) {
        List<FileBlockInfo> blocks = fileInfo.zipSegs.blocks;
        if (!blocks.isEmpty()) {
            FileBlockInfo last = blocks.get(blocks.size() - 1);
            if (fileInfo.txtLength <= 0) {
                fileInfo.txtLength = last.txtPosBegin + last.txtLength;
            }
            last.txtLength = Math.min(BLOCK_TEXT_SIZE, Math.max(0, fileInfo.txtLength - last.txtPosBegin));
        }
    }

    /**
     * Returns null for an empty string or one longer than what is left of the file. Bytes are
     * joined in pairs, and an odd last byte is dropped.
     */
    private static String readString(IRandomAccessFile fs) {
        UmdStrSection section = new UmdStrSection();
        if (!section.read(fs) || section.getStrLen() <= 0 || section.getStrLen() > fs.getLength() - fs.getCurPos()) {
            return null;
        }
        byte[] buf = new byte[section.getStrLen()];
        fs.read(buf);
        StringBuilder sb = new StringBuilder(buf.length / 2);
        for (int i = 0; i + 1 < buf.length; i += 2) {
            sb.append(TextEncoding.byte2char(buf[i], buf[i + 1]));
        }
        return sb.toString();
    }
}
