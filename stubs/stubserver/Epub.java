/*
 * Part of the replacement for the app's book service, which can't be had: the whole-book files of
 * stubserver.StubServer, built as EPUB 2 books (container, OPF package, NCX table of contents, one
 * XHTML page a chapter) from the chapters of the data folder. The same book always gives the same
 * bytes, so an interrupted download can be compared with a whole one.
 */
package stubserver;

import stubserver.Library.Book;
import stubserver.Library.Chapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the EPUB file of a book. */
final class Epub {

    /** Entry time of every file, fixed so that the bytes do not change between builds. */
    private static final long TIME = 1704067200000L;

    private Epub() {
    }

    static byte[] of(Book b) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                // the mimetype comes first and uncompressed, as readers look for it at a fixed place
                byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
                ZipEntry m = new ZipEntry("mimetype");
                m.setMethod(ZipEntry.STORED);
                m.setSize(mime.length);
                CRC32 crc = new CRC32();
                crc.update(mime);
                m.setCrc(crc.getValue());
                m.setTime(TIME);
                zip.putNextEntry(m);
                zip.write(mime);
                zip.closeEntry();
                put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                        + "</rootfiles></container>");
                put(zip, "OEBPS/content.opf", opf(b));
                put(zip, "OEBPS/toc.ncx", ncx(b));
                for (Chapter c : b.chapters) {
                    put(zip, "OEBPS/" + page(c), xhtml(c));
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(TIME);
        zip.putNextEntry(e);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String page(Chapter c) {
        return "chapter" + c.order + ".xhtml";
    }

    private static String opf(Book b) {
        StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
        StringBuilder spine = new StringBuilder();
        for (Chapter c : b.chapters) {
            manifest.append("<item id=\"c").append(c.order).append("\" href=\"").append(page(c))
                    .append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(c.order).append("\"/>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title>" + WebPages.esc(b.name()) + "</dc:title>"
                + "<dc:creator>" + WebPages.esc(b.s("au")) + "</dc:creator>"
                + "<dc:language>zh</dc:language><dc:identifier id=\"bookid\">book-" + b.id + "</dc:identifier>"
                + "</metadata><manifest>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>";
    }

    private static String ncx(Book b) {
        StringBuilder nav = new StringBuilder();
        for (Chapter c : b.chapters) {
            nav.append("<navPoint id=\"n").append(c.order).append("\" playOrder=\"").append(c.order).append("\">")
                    .append("<navLabel><text>").append(WebPages.esc(c.name)).append("</text></navLabel>")
                    .append("<content src=\"").append(page(c)).append("\"/></navPoint>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                + "<head><meta name=\"dtb:uid\" content=\"book-" + b.id + "\"/></head>"
                + "<docTitle><text>" + WebPages.esc(b.name()) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>";
    }

    private static String xhtml(Chapter c) {
        StringBuilder body = new StringBuilder("<h1>").append(WebPages.esc(c.name)).append("</h1>");
        for (String line : c.text.split("\n")) {
            body.append("<p>").append(WebPages.esc(line)).append("</p>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + WebPages.esc(c.name)
                + "</title></head><body>" + body + "</body></html>";
    }
}
