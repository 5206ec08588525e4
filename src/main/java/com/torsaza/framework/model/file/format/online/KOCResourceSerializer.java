/*
 * Writes and reads a binary resource file. The file starts with a "KOC" magic, then a header
 * section holding book id, comma-separated chapter list, user and write time, then a second
 * section repeating the user, then item sections. Each item section carries an index, id, title,
 * purchase type, flag and date, an optional key and raw content bytes. Every section begins with a
 * 9-byte header, and ints and strings pass through writeInt/writeString and come back through
 * readInt/readString, so both sides must stay in step. writeHeader must run before any writeItem
 * on a stream; readers call readHead first, then readItem repeatedly until it returns null.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KOCResourceSerializer {
    /**
     * Section flags sit in the four bytes after a section's '#' marker; each reader rejects a
     * section whose flag differs from the one it expects at that point.
     */
    private static final int FLAG_FILE_HEADER = 1;
    private static final int FLAG_FHEADER_READY = 2;
    private static final int FLAG_ITEM_CACH = 3;
    /**
     * A section header is one '#' marker, a 4-byte flag and a 4-byte length; the readers check
     * marker and flag but never use the stored length.
     */
    private static final int SECTION_HEADER_SIZE = 9;

    /**
     * Returns false without writing when user or chapterlist is empty; a null bid is written as a
     * zero-length string. An exception after the magic has gone out leaves a partial header on the
     * stream and returns false.
     */
    public boolean writeHeader(OutputStream os, String user, String bid, String chapterlist) {
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(chapterlist)) {
            return false;
        }
        boolean isSuccess = true;
        try {
            os.write('K');
            os.write('O');
            os.write('C');
            // The time travels as a decimal string of milliseconds, which readHead turns back into
            // a long with Long.parseLong.
            String time = Long.toString(System.currentTimeMillis());
            // len counts the section header plus, for each string, its 4-byte prefix and two bytes
            // per char; e.g. bid "12", chapterlist "1,2", user "ab" and a 13-digit time give
            // 9+8+10+8+30 = 65.
            int len = SECTION_HEADER_SIZE + calcStringSpace(bid) + calcStringSpace(chapterlist) + calcStringSpace(user) + calcStringSpace(time);
            os.write('#');
            writeInt(os, FLAG_FILE_HEADER);
            writeInt(os, len);
            writeString(os, bid);
            writeString(os, chapterlist);
            writeString(os, user);
            writeString(os, time);

            // The second section marks the header as complete; readHead returns null without it.
            len = SECTION_HEADER_SIZE + calcStringSpace(user);
            os.write('#');
            writeInt(os, FLAG_FHEADER_READY);
            writeInt(os, len);
            writeString(os, user);
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Needs a non-empty id, a purchaseType of 1 or 2 and non-null content, otherwise returns false
     * with nothing written. Content that is not a byte[] fails at the cast after the earlier
     * fields are already written, so the stream keeps a partial item.
     */
    public boolean writeItem(OutputStream os, OnlineResourceItem item) {
        boolean isSuccess = false;
        if (item == null || StringUtil.isEmpty(item.id) || item.purchaseType < 1 || item.purchaseType > 2
                || item.content == null) {
            return isSuccess;
        }
        if (StringUtil.isEmpty(item.title)) {
            // The blank title is replaced on the caller's own item, so the item stays changed even
            // if the write fails later.
            item.title = " ";
        }
        try {
            // len counts the header, index, id, title, purchase type, the key for type 2 and the
            // content-length int; it leaves out the flag/date pair and the content bytes.
            int len = SECTION_HEADER_SIZE + 4 + calcStringSpace(item.id) + calcStringSpace(item.title) + 4
                    + (item.purchaseType == 2 ? calcStringSpace(item.key) : 0) + 4;
            // The leading '$' tells readItem that this item carries the flag and date fields.
            os.write('$');
            os.write('#');
            writeInt(os, FLAG_ITEM_CACH);
            writeInt(os, len);

            writeInt(os, item.index);
            writeString(os, item.id);
            writeString(os, item.title);
            writeInt(os, item.purchaseType);
            // Type 1 items, and items with no flag or date, get flag 1 and the fixed date
            // "3000-01-01".
            if (item.purchaseType == 1 ||
                    item.flag == 0 || item.dateTime == null) {
                writeInt(os, 1);
                writeString(os, "3000-01-01");
            } else {
                writeInt(os, item.flag);
                writeString(os, item.dateTime);
            }

            if (item.purchaseType == 2) {
                writeString(os, item.key);
            }

            byte [] dat = (byte[]) item.content;
            writeInt(os, dat.length);
            os.write(dat);

            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Returns null on a wrong magic, a section not starting with '#', an unexpected flag, a stream
     * ending inside a string, a time that is not a number, or memory running out on a huge length
     * prefix. On success the stream sits at the first item.
     */
    public KOCHeader readHead(InputStream is) {
        KOCHeader header = null;
        try {
            byte bb[] = new byte[3];

            //head;
            if (is.read(bb, 0, 3) == -1 || bb[0] != 'K' || bb[1] != 'O' || bb[2] != 'C') {
                return header;
            }

            bb = new byte[SECTION_HEADER_SIZE];
            if (is.read(bb, 0, SECTION_HEADER_SIZE) == -1 || bb[0] != '#') {
                return header;
            }
            // The flag is taken from bytes 1 to 4; bytes 5 to 8, the length, are skipped.
            int flag = TextEncoding.byte2int(bb[1], bb[2], bb[3], bb[4]);

            //fhead;
            if (flag != FLAG_FILE_HEADER) {
                return header;
            }

            header = new KOCHeader();
            header.bid = readString(is);
            String chapterlist = readString(is);
            header.chapters = readIntArrary(chapterlist);

            header.user = readString(is);
            String stime = readString(is);
            header.time = Long.parseLong(stime);

            bb = new byte[SECTION_HEADER_SIZE];
            if (is.read(bb, 0, SECTION_HEADER_SIZE) == -1 || bb[0] != '#') {
                header = null;
                return header;
            }
            flag = TextEncoding.byte2int(bb[1], bb[2], bb[3], bb[4]);
            if (flag != FLAG_FHEADER_READY) {
                header = null;
                return header;
            }
            // The user copy in the ready section is read only to move past it.
            readString(is);
        } catch (OutOfMemoryError e) {
            header = null;
        } catch (Exception e) {
            header = null;
        }
        return header;
    }

    /**
     * Returns null at end of stream, on an unknown first byte or flag, or on any read failure;
     * read and readResourceItem stop scanning on that null.
     */
    private OnlineResourceItem readItem(InputStream is) {
        OnlineResourceItem item = null;
        try {
            byte bb[] = new byte[1];
            if (is.read(bb, 0, 1) == -1) {
                return item;
            }

            int flag;
            boolean iscach = false;
            if (bb[0] == '$') {
                iscach = true;
                // In the '$' form the next 9 bytes are '#', flag and length, as writeItem emits
                // them.
                bb = new byte[SECTION_HEADER_SIZE + 1];
                if (is.read(bb, 0, SECTION_HEADER_SIZE) == -1) {
                    return item;
                }
            } else if (bb[0] == '#') {
                bb = new byte[SECTION_HEADER_SIZE];
                if (is.read(bb, 0, SECTION_HEADER_SIZE - 1) == -1) {
                    return item;
                }
            } else {
                return item;
            }

            if (iscach) {
                if (bb[0] != '#') {
                    return item;
                }
                flag = TextEncoding.byte2int(bb[1], bb[2], bb[3], bb[4]);
                if (flag != FLAG_ITEM_CACH) {
                    return item;
                }
            } else {
                flag = TextEncoding.byte2int(bb[0], bb[1], bb[2], bb[3]);
                if (flag != FLAG_ITEM_CACH) {
                    return item;
                }
            }

            item = new OnlineResourceItem();
            item.index = readInt(is);
            item.id = readString(is);
            item.title = readString(is);
            item.purchaseType = readInt(is);
            // Only '$' items carry flag and dateTime; bare '#' items leave those fields unset.
            if (iscach) {
                item.flag = readInt(is);
                item.dateTime = readString(is);
            }
            if (item.purchaseType == 2) {
                item.key = readString(is);
            }

            int bsize = readInt(is);
            bb = new byte[bsize];
            // All bsize bytes are read; a stream that ends first makes the item null.
            new DataInputStream(is).readFully(bb);
            item.content = bb;
        } catch (OutOfMemoryError e) {
            item = null;
        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    /**
     * Returns null when the header is invalid; otherwise returns every item up to the first one
     * that fails to read, in stream order, so a corrupt item cuts the list short.
     */
    public KOCResource read(InputStream is) throws IOException {
        KOCResource res = new KOCResource();
        res.head = readHead(is);
        if (res.head == null) {
            res = null;
            return res;
        }

        OnlineResourceItem item = readItem(is);
        if (item != null) {
            res.list.add(item);
        }
        while (item != null) {
            item = readItem(is);
            if (item != null) {
                res.list.add(item);
            }
        }
        return res;
    }

    /**
     * Scans items in stream order and returns the first whose index matches. Returns null if the
     * header is invalid, if head.isRange(bid, index) is false, or if an item fails to read before
     * a match.
     */
    public OnlineResourceItem readResourceItem(InputStream is, String bid, int index) {
        OnlineResourceItem item;

        KOCHeader head = readHead(is);
        if (head == null) {
            item = null;
            return item;
        }

        if (head.isRange(bid, index)) {
            item = readItem(is);
            if (item != null && item.index == index) {
                return item;
            }
        } else {
            item = null;
            return item;
        }

        while (item != null) {
            item = readItem(is);
            if (item != null && item.index == index) {
                return item;
            }
        }
        return null;
    }

    /**
     * Gives the byte count writeString emits: a 4-byte length plus two bytes per char. A null
     * string counts as 4 because it is written with length 0; e.g. "abc" gives 6+4 = 10.
     */
    private final int calcStringSpace(String str) {
        return (str == null ? 0 : (str.length() << 1)) + 4;
    }

    private final int readInt(InputStream is) throws IOException {
        byte tbb[] = new byte[4];
        if (is.read(tbb, 0, 4) == -1) {
            throw new IOException();
        }
        return TextEncoding.byte2int(tbb[0], tbb[1], tbb[2], tbb[3]);
    }

    private final String readString(InputStream is) throws IOException {
        byte tbb[] = new byte[2];
        // The stored length is in bytes and is halved to a char count; a length of 0 gives "", so
        // a null written by writeString reads back as an empty string.
        int len = (readInt(is) >> 1);
        char cc;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (is.read(tbb, 0, 2) == -1) {
                throw new IOException();
            }
            cc = TextEncoding.byte2char(tbb[0], tbb[1]);
            sb.append(cc);
        }
        return sb.toString();
    }

    private final void writeInt(OutputStream os, int i) throws IOException {
        byte [] dat = new byte[4];
        dat = TextEncoding.int2bytes(i, dat);
        os.write(dat, 0, 4);
    }

    private final void writeString(OutputStream os, String str) throws IOException {
        writeInt(os, str == null ? 0 : (str.length() << 1));
        if (str != null) {
            char [] cc = str.toCharArray();
            if (cc != null) {
                for (char c : cc) {
                    // Each char goes out low byte first, then high byte, two bytes per UTF-16 code
                    // unit.
                    os.write(c & 0xFF);
                    os.write((c >> 8) & 0xFF);
                }
            }
        }
    }

    /**
     * Splits on commas and turns entries that are not ints into -1, e.g. "1,x,3" gives [1,-1,3].
     * String.split drops trailing empty entries, and null or empty input gives null.
     */
    private final int[] readIntArrary(String chapters) {
        if (StringUtil.isEmpty(chapters)) {
            return null;
        }
        String[] temp = chapters.split("\\,");
        int[] array = new int[temp.length];
        for (int i = 0; i < array.length; i++) {
            try {
                array[i] = Integer.parseInt(temp[i]);
            } catch (Exception e) {
                array[i] = -1;
            }
        }
        return array;
    }

}
