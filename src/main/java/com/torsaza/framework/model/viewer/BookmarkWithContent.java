/*
 * Keeps the shown text in a StringBuilder, so add can append one character at a time and
 * setContent replaces it, with null treated as empty. write and read are a matched pair. The
 * layout is an int count, then for each mark txtPos, percent, chapter index, time and urlId, the
 * content in modified UTF-8, and a boolean flag followed by the chapter name when it is set. A
 * change to one of the two must be made in the other, or data already stored will be misread.
 */
package com.torsaza.framework.model.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bookmark or chapter mark with the text it shows: the first words at the position (or the
 * chapter title), the read fraction, the chapter it belongs to and when it was made. Chapter lists
 * are packed with write/read for the database and for intents.
 */
public class BookmarkWithContent extends Bookmark {
    private static final long serialVersionUID = 1L;

    public StringBuilder content = new StringBuilder();
    public float percent;
    public String mChapterName;
    public long mChapterIndex;
    public long mTime;
    /** Row id of the book (URLS table) the mark belongs to. */
    public long urlId;

    public BookmarkWithContent() {
    }

    public BookmarkWithContent(long pos, String str) {
        super(pos);
        setContent(str);
    }

    public void add(char c) {
        content.append(c);
    }

    /**
     * Resets every field so one object can be reused for another mark; the builder is emptied in
     * place rather than replaced.
     */
    public void clear() {
        content.setLength(0);
        txtPos = 0;
        percent = 0;
        mChapterName = null;
        mChapterIndex = 0;
        mTime = 0;
        urlId = 0;
    }

    public int getContentLength() {
        return content.length();
    }

    public String getContent() {
        return content.toString();
    }

    public void setContent(String str) {
        content.setLength(0);
        if (str != null) {
            content.append(str);
        }
    }

    /** Sets the content from UTF-16LE bytes, as UMD/KEB books store their titles. */
    public void setContent(byte[] data, int off, int len) {
        String s = null;
        // An out-of-range or empty slice yields null, which setContent turns into empty content.
        if (data != null && off >= 0 && len > 0 && off + len <= data.length) {
            try {
                // len & ~1 drops an odd last byte so only whole UTF-16 units are decoded: len 7
                // decodes 6 bytes, which is 3 characters.
                s = new String(data, off, len & ~1, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                s = null;
            }
        }
        setContent(s);
    }

    public String toString() {
        return content.toString();
    }

    /** Packs a list of marks (position, fraction, chapter, time and content of each). */
    public static byte[] write(List<BookmarkWithContent> bms) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        try {
            int count = bms == null ? 0 : bms.size();
            os.writeInt(count);
            for (int i = 0; i < count; i++) {
                BookmarkWithContent bm = bms.get(i);
                // A null entry is written as an empty mark, so the written count still equals the
                // number of records and read stays in step.
                if (bm == null) {
                    bm = new BookmarkWithContent();
                }
                os.writeLong(bm.txtPos);
                os.writeFloat(bm.percent);
                os.writeLong(bm.mChapterIndex);
                os.writeLong(bm.mTime);
                os.writeLong(bm.urlId);
                // writeUTF throws UTFDataFormatException for a string whose encoding is over 65535
                // bytes. That is an IOException, so the whole list then comes back as null.
                os.writeUTF(bm.content.toString());
                os.writeBoolean(bm.mChapterName != null);
                if (bm.mChapterName != null) {
                    os.writeUTF(bm.mChapterName);
                }
            }
            os.flush();
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    /** Unpacks what write made; the entries read before any damage are kept. */
    public static ArrayList<BookmarkWithContent> read(byte[] data) {
        ArrayList<BookmarkWithContent> list = new ArrayList<BookmarkWithContent>();
        if (data == null) {
            return list;
        }
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A negative count runs no iterations and gives an empty list.
            int count = is.readInt();
            for (int i = 0; i < count; i++) {
                BookmarkWithContent bm = new BookmarkWithContent();
                bm.txtPos = is.readLong();
                bm.percent = is.readFloat();
                bm.mChapterIndex = is.readLong();
                bm.mTime = is.readLong();
                bm.urlId = is.readLong();
                bm.content.append(is.readUTF());
                if (is.readBoolean()) {
                    bm.mChapterName = is.readUTF();
                }
                // A mark is added only after all its fields are read, so one cut off by the end of
                // the data is dropped.
                list.add(bm);
            }
        } catch (IOException e) {
        }
        return list;
    }
}
