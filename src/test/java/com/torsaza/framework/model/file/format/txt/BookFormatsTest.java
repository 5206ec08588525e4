/*
 * Builds book files of several formats byte by byte in memory, writes them into the directory
 * where AppTestSupport puts books, and opens each one through a Reader as a user would. Each test
 * then checks what the page shows: its text, a refusal toast, or drawn pixels. The UMD and KEB
 * writer uses one layout for both formats, which differ only in section ids and extra bytes. The
 * CHM writer lays out a header, a one-chunk directory and uncompressed file data. Small
 * little-endian helpers at the end serve both writers, and every test leaves all readers
 * afterwards so the next one starts with no open book.
 */
package com.torsaza.framework.model.file.format.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.os.android.ui.main.Reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Books of each text format opened in the reader as the shelf opens them, on a zh-CN device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class BookFormatsTest {
    /**
     * Runs after every test, so the readers are closed even when an assertion failed.
     */
    @After
    public void leaveReaders() {
        Reader.leaveAll();
    }

    @Test
    public void utf8TextAndUmdBooksShowTheirPages() throws IOException {
        Reader r = Reader.start();
        String text = "第一段，UTF-8 的书。\n第二段。\n";
        // The page text is passed as the assertion message, so a failure shows what the reader
        // displayed.
        assertTrue(r.open(AppTestSupport.writeBook("utf8.txt", text, "UTF-8").getPath()).page(),
                r.page().startsWith("第一段，UTF-8的书。\n第二段。"));
        // Back leaves the first book before the same reader opens the UMD one.
        r.key(KeyEvent.KEYCODE_BACK);

        StringBuilder sb = new StringBuilder();
        // Forty paragraphs, each ended by the paragraph separator U+2029, which the expected page
        // text shows as a line break.
        for (int i = 1; i <= 40; i++) {
            sb.append("UMD第").append(i).append("段。\u2029");
        }
        // An empty extra-bytes array makes this a plain UMD book; the KEB test passes sixteen
        // bytes instead.
        r.open(write("book.umd", umd(UMD_IDS, new byte[0], "书名", sb.toString())).getPath());
        assertTrue(r.page(), r.page().startsWith("UMD第1段。\nUMD第2段。"));
        // Volume down turns one page; the next page starting at paragraph 14 means the turn moved
        // past paragraphs 1 to 13.
        assertTrue(r.page(), r.key(KeyEvent.KEYCODE_VOLUME_DOWN).page().startsWith("UMD第14段。\nUMD第15段。"));
    }

    @Test
    public void chmOpensItsFirstPageInTheBooksLanguage() throws IOException {
        Charset big5 = Charset.forName("Big5");
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The #SYSTEM file points at the contents file and the first topic, and carries 0x0404 as
        // the book's LCID, the language setting the assertion below relies on.
        files.put("/#SYSTEM", system("toc.hhc", "html/one.htm", 0x0404));
        // Two entries in the table of contents; the test checks only that the first one is the
        // page that opens.
        files.put("/toc.hhc", ("<ul><li><object type=\"text/sitemap\"><param name=\"Name\" value=\"One\">"
                + "<param name=\"Local\" value=\"html/one.htm\"></object>"
                + "<li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Two\">"
                + "<param name=\"Local\" value=\"html/two.htm\"></object></ul>").getBytes(big5));
        files.put("/html/one.htm", "<html><body><p>繁體中文的第一頁。</p></body></html>".getBytes(big5));
        files.put("/html/two.htm", "<html><body><p>第二頁。</p></body></html>".getBytes(big5));
        Reader r = Reader.start().open(write("book.chm", chm(files)).getPath());
        // the pages are read in the book's language (Big5), not the device's default (GBK)
        assertTrue(r.page(), r.page().startsWith("繁體中文的第一頁。"));
    }

    @Test
    public void kebBookIsRefusedByTheDrmCheck() throws IOException {
        // Same layout as a UMD book, but with the KEB section ids and sixteen extra bytes after
        // the book type.
        Reader r = Reader.start().open(write("book.keb", umd(KEB_IDS, new byte[16], "书名", "正文。\u2029")).getPath());
        // The refusal leaves the page empty and is reported by the toast checked next.
        assertEquals("", r.page());
        assertEquals("打开文件超时,请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Native graphics mode is needed so that Bitmap, Canvas and PNG encoding produce real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureBookFillsThePageWithThePicture() throws IOException {
        Bitmap pic = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.RED);
        // Rows 160 to 320 turn blue, so the picture is red on top and blue below.
        new Canvas(pic).drawRect(0, 160, 240, 320, paint(Color.BLUE));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        Reader r = Reader.start().open(write("picture.png", png.toByteArray()).getPath());

        View page = r.app.getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        // The screen is sampled at a third and at two thirds of its height, points that fall in
        // the picture's red and blue halves when it fills the page.
        assertEquals(Color.RED, shown.getPixel(page.getWidth() / 2, page.getHeight() / 3));
        assertEquals(Color.BLUE, shown.getPixel(page.getWidth() / 2, page.getHeight() * 2 / 3));
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    private static File write(String name, byte[] data) throws IOException {
        // writeBook is called only to learn the books directory; it leaves a file named x there,
        // and the data goes beside it under the given name.
        File f = new File(AppTestSupport.writeBook("x", "", "UTF-8").getParentFile(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        return f;
    }

    // ---- UMD and KEB: sections '#', id, flag, length, data; extra data blocks '$', check, length ----

    /** Section ids of book type, title, text length, chapter offsets, chapter titles, block index, end. */
    private static final int[] UMD_IDS = {0x01, 0x02, 0x0B, 0x83, 0x84, 0x81, 0x0C};
    /**
     * Same roles, in the same order, as UMD_IDS, each with a high byte of 1, which section writes
     * as the second id byte.
     */
    private static final int[] KEB_IDS = {0x101, 0x102, 0x111, 0x183, 0x184, 0x181, 0x112};

    /**
     * Writes the magic number and then the sections in the order of ids. A flagged section is
     * followed by a block, and the section's four data bytes hold that block's check: chapter
     * offsets in block 1 (one chapter at offset 0), the title in block 2, the compressed text in
     * block 3, and the block index in block 4, which lists block 3.
     */
    private static byte[] umd(int[] ids, byte[] drm, String title, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int32(o, 0xDE9A9B89);
        // The book type's data comes first, then the extra bytes: none for UMD, sixteen for KEB.
        section(o, ids[0], 0, new byte[] {1, 0x34, 0x12}, drm);
        section(o, ids[1], 0, title.getBytes(StandardCharsets.UTF_16LE));
        byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
        // The text length is the UTF-16LE byte count before compression, two bytes per character
        // for this text.
        section(o, ids[2], 0, le(body.length));
        byte[] t = title.getBytes(StandardCharsets.UTF_16LE);
        section(o, ids[3], 1, le(1));
        block(o, 1, le(0));
        section(o, ids[4], 1, le(2));
        // A chapter title is a one-byte length followed by the title in UTF-16LE.
        block(o, 2, new byte[] {(byte) t.length}, t);
        Deflater d = new Deflater();
        d.setInput(body);
        d.finish();
        // The buffer is 64 bytes longer than the input so that one deflate call can return the
        // whole compressed text; copyOf cuts it to the count deflate returns.
        byte[] z = new byte[body.length + 64];
        block(o, 3, java.util.Arrays.copyOf(z, d.deflate(z)));
        section(o, ids[5], 1, le(4));
        block(o, 4, le(3));
        // The end section's value is the finished file size: the bytes written so far plus this
        // section's 5-byte header and 4-byte value.
        section(o, ids[6], 1, le(o.size() + 9));
        return o.toByteArray();
    }

    /**
     * A section is '#', the id's low then high byte, a flag, and a length that counts these 5
     * header bytes plus all data; the length is written as one byte, so only its low eight bits
     * are kept.
     */
    private static void section(ByteArrayOutputStream o, int id, int flag, byte[]... data) {
        int len = 5;
        for (byte[] b : data) {
            len += b.length;
        }
        o.write('#');
        o.write(id);
        o.write(id >> 8);
        o.write(flag);
        o.write(len);
        for (byte[] b : data) {
            o.write(b, 0, b.length);
        }
    }

    /**
     * A block is '$', a four-byte check and a four-byte length that counts the 9 header bytes plus
     * the data, for example 13 for a four-byte chapter offset.
     */
    private static void block(ByteArrayOutputStream o, int check, byte[]... data) {
        int len = 9;
        for (byte[] b : data) {
            len += b.length;
        }
        o.write('$');
        int32(o, check);
        int32(o, len);
        for (byte[] b : data) {
            o.write(b, 0, b.length);
        }
    }

    // ---- CHM: ITSF header, ITSP directory with one PMGL chunk, files stored in section 0 ----

    /** The #SYSTEM file: version, then records (code, length, data): 0 contents, 2 default topic, 4 LCID. */
    private static byte[] system(String contents, String topic, int lcid) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int32(o, 3);
        // Names are ASCII with a terminating NUL, which the record length includes.
        record(o, 0, (contents + "\0").getBytes(StandardCharsets.US_ASCII));
        record(o, 2, (topic + "\0").getBytes(StandardCharsets.US_ASCII));
        // The LCID record is 28 bytes, with the LCID in its first four and zeros after.
        byte[] lang = new byte[28];
        System.arraycopy(le(lcid), 0, lang, 0, 4);
        record(o, 4, lang);
        return o.toByteArray();
    }

    /**
     * The record header is the code and then the data length, each two bytes little-endian; code 4
     * with 28 bytes gives 04 00 1C 00.
     */
    private static void record(ByteArrayOutputStream o, int code, byte[] data) {
        o.write(code);
        o.write(code >> 8);
        o.write(data.length);
        o.write(data.length >> 8);
        o.write(data, 0, data.length);
    }

    /**
     * Lays the files out as the ITSF header, a header section, the ITSP directory with its single
     * PMGL chunk, and then all file data back to back in section 0, in map order.
     */
    private static byte[] chm(Map<String, byte[]> files) {
        // The LZX section's control data and reset table, which the extractor reads even when
        // every file is stored uncompressed; its content stream is empty.
        ByteArrayOutputStream control = new ByteArrayOutputStream();
        for (int v : new int[] {6, 0x43585A4C, 2, 2, 2, 1, 0}) {
            int32(control, v);
        }
        ByteArrayOutputStream reset = new ByteArrayOutputStream();
        for (int v : new int[] {2, 1, 8, 0x28, 0, 0, 0, 0, 0x8000, 0, 0, 0}) {
            int32(reset, v);
        }
        // The copy keeps the caller's order and appends the three LZX entries after the book's
        // files.
        Map<String, byte[]> all = new LinkedHashMap<>(files);
        all.put("::DataSpace/Storage/MSCompressed/ControlData", control.toByteArray());
        all.put("::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/"
                + "InstanceData/ResetTable", reset.toByteArray());
        all.put("::DataSpace/Storage/MSCompressed/Content", new byte[0]);

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Each directory entry is the name length, the name, section 0, the offset into content
        // and the length, all as encints; the file's bytes go into content at that same offset.
        for (Map.Entry<String, byte[]> e : all.entrySet()) {
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
            encint(entries, name.length);
            entries.write(name, 0, name.length);
            encint(entries, 0);
            encint(entries, content.size());
            encint(entries, e.getValue().length);
            content.write(e.getValue(), 0, e.getValue().length);
        }
        // One 0x1000-byte chunk holds every entry, so the entries must fit in 0x1000 - 22 bytes,
        // or the padding array below gets a negative size and throws.
        int chunk = 0x1000;
        // The ITSF header written below is 0x60 bytes and the header section after it 0x18, so the
        // directory starts at 0x78.
        int dirOffset = 0x60 + 0x18;
        // The directory is the 0x54-byte ITSP header plus the chunk, 0x1054 bytes, so the content
        // starts at 0x78 + 0x1054 = 0x10CC.
        int dirLen = 0x54 + chunk;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int32(o, 0x46535449); // ITSF
        for (int v : new int[] {3, 0x60, 1, 0, 0x0404}) {
            int32(o, v);
        }
        o.write(new byte[32], 0, 32);
        // Two offset and length pairs, the header section at 0x60 for 0x18 bytes and then the
        // directory, followed by the content's start offset.
        for (long v : new long[] {0x60, 0x18, dirOffset, dirLen, dirOffset + dirLen}) {
            int64(o, v);
        }
        int32(o, 0x1FE);
        int32(o, 0);
        // The total file size: the end of the directory plus the content.
        int64(o, dirOffset + dirLen + content.size());
        int64(o, 0);
        int32(o, 0x50535449); // ITSP
        for (int v : new int[] {1, 0x54, 10, chunk, 2, 1, -1, 0, 0, -1, 1, 0x0404}) {
            int32(o, v);
        }
        o.write(new byte[16], 0, 16);
        for (int v : new int[] {0x54, -1, -1, -1}) {
            int32(o, v);
        }
        int32(o, 0x4C474D50); // PMGL
        // The chunk's free-space field: the chunk less its 20-byte header and the entries.
        int32(o, chunk - 20 - entries.size());
        for (int v : new int[] {0, -1, -1}) {
            int32(o, v);
        }
        o.write(entries.toByteArray(), 0, entries.size());
        // Padding so the chunk ends with a two-byte entry count and comes to exactly chunk bytes:
        // 20 + entries + padding + 2.
        o.write(new byte[chunk - 22 - entries.size()], 0, chunk - 22 - entries.size());
        o.write(all.size());
        o.write(all.size() >> 8);
        o.write(content.toByteArray(), 0, content.size());
        return o.toByteArray();
    }

    /**
     * Writes v in 7-bit groups, most significant first, setting the high bit on all but the last
     * group and skipping leading zero groups. For 300 the shift stops at 7, giving 0x82 then 0x2C;
     * for 0 it writes the single byte 0.
     */
    private static void encint(ByteArrayOutputStream o, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            o.write(0x80 | ((v >>> shift) & 0x7F));
        }
        o.write(v & 0x7F);
    }

    /**
     * The four bytes of v, least significant first; 0x1054 gives 54 10 00 00.
     */
    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(le(v), 0, 4);
    }

    /**
     * The low 32 bits go first, then the high 32, so the whole value stays little-endian.
     */
    private static void int64(ByteArrayOutputStream o, long v) {
        int32(o, (int) v);
        int32(o, (int) (v >> 32));
    }
}
