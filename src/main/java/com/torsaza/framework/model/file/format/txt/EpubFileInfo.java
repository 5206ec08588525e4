/*
 * Opening a book first maps every file entry of the zip, then reads the package file that
 * container.xml names, or the first ".opf" entry. readPackage fills innerFiles from the spine and
 * chapters from the NCX or navigation document, and sets title, author and cover along the way.
 * When that gives no pages, every HTML-like entry becomes a page, in name order. createInnerFile
 * later reads page bytes from the same open zip and wraps them as text or HTML pages. Those pages
 * resolve links back through find, so zip and entryNames must stay filled from openImpl until
 * closeImpl.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An EPUB book read with java.util.zip and the platform XML parser: META-INF/container.xml names
 * the package (OPF) file, whose spine gives the inner files in reading order and whose NCX (EPUB
 * 2) or navigation document (EPUB 3) gives the table of contents; the metadata give title, author
 * and cover. Inner paths are paths inside the zip ("OEBPS/ch1.html"). Pages open as text for the
 * text view of the book, whose book path is the file path with "2" added (KJTextFileEpub).
 */
public class EpubFileInfo extends CompositeFileInfo {
    public String title;
    public String author;

    private ZipFile zip;
    /**
     * Key is normalizePath of each file entry, value is its real zip name; readEntry and
     * entryIsExist both look up through this map, so directory entries are never found.
     */
    private final Map<String, String> entryNames = new HashMap<String, String>();
    /**
     * Set only by readPackage, where a manifest "cover-image" item beats the EPUB 2 cover meta,
     * which beats any image whose path contains "cover".
     */
    private String coverPath;

    @Override
    protected boolean openImpl(String filePath) {
        try {
            // On failure zip stays null, so readEntry returns null for every path.
            zip = new ZipFile(filePath);
        } catch (IOException e) {
            zip = null;
            return false;
        }
        java.util.Enumeration<? extends ZipEntry> en = zip.entries();
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            if (!e.isDirectory()) {
                // If two names give the same normalized key, the one enumerated later wins.
                entryNames.put(normalizePath(e.getName()), e.getName());
            }
        }
        try {
            // A missing or unparsable container.xml makes readEntry or parseXml return null,
            // leaving container null and opfPath to the fallback.
            Document container = parseXml(readEntry("META-INF/container.xml"));
            String opfPath = null;
            if (container != null) {
                // firstElement searches all descendants, so the first rootfile anywhere in the
                // document is used.
                Element rootFile = firstElement(container.getDocumentElement(), "rootfile");
                if (rootFile != null) {
                    // DOM getAttribute returns "" for an absent attribute, which the next check
                    // treats like null.
                    opfPath = rootFile.getAttribute("full-path");
                }
            }
            if (opfPath == null || opfPath.length() == 0) {
                // findEntryWithExt walks HashMap values, whose order is undefined, so with several
                // ".opf" entries the one chosen is arbitrary.
                opfPath = findEntryWithExt(".opf");
            }
            if (opfPath != null) {
                readPackage(opfPath);
            }
        } catch (Exception e) {
            // A failure part way through parsing drops any pages already added, so the name-order
            // fallback below builds the list from scratch.
            innerFiles.clear();
        }
        if (innerFiles.isEmpty()) {
            // No usable package file: the pages of the zip in name order.
            List<String> names = new ArrayList<String>(entryNames.values());
            java.util.Collections.sort(names);
            for (String n : names) {
                if (isHtml(n)) {
                    // Titles come from file names, e.g. "OEBPS/ch1.html" gives "ch1"; every page
                    // is level 1 and a leaf.
                    innerFiles.add(new InnerFileInfo(titleOf(n), n, (short) 1, true));
                }
            }
        }
        // Open fails when no page was found, even if the zip itself opened.
        return !innerFiles.isEmpty();
    }

    @Override
    protected void closeImpl() {
        if (zip != null) {
            try {
                // Errors on close are ignored; the fields below are reset either way so a later
                // open starts empty.
                zip.close();
            } catch (IOException e) {
            }
            zip = null;
        }
        entryNames.clear();
        coverPath = null;
        title = null;
        author = null;
    }

    @Override
    protected Object createInnerFile(InnerFileInfo info) {
        // Null when the page is not in the zip or cannot be read.
        byte[] data = readEntry(info.innerFilePath);
        if (data == null) {
            return null;
        }
        final String base = info.innerFilePath;
        // The text view's book path is the container path plus "2", e.g. "/books/a.epub" becomes
        // "/books/a.epub2"; when composeFilePath is null, linkPath returns null for every link.
        final String bookPath = composeFilePath != null ? composeFilePath + "2" : null;
        String path = KJFileUrl.makePath(bookPath, base);
        // Pages that isHtml rejects are read as plain text.
        if (!isHtml(base)) {
            return new KJTextFileTxt(data, path, "TXT");
        }
        // The resolver captures this page's path, so relative links are resolved against the page
        // they appear in.
        return new KJTextFileHtml(data, path, "UTF-8", new KJTextFileHtml.LinkResolver() {
            @Override
            public String getLinkPath(String url) {
                return linkPath(bookPath, base, url);
            }
        });
    }

    /** Book path of a link made in page base, null for web links and missing targets. */
    private String linkPath(String bookPath, String base, String url) {
        // Links containing "://" anywhere, and mail links, lead outside the book.
        if (url == null || bookPath == null || url.indexOf("://") >= 0 || url.startsWith("mailto:")) {
            return null;
        }
        String target = resolvePath(base, url);
        // The target counts only if it is one of the pages in innerFiles; the returned path uses
        // that page's stored innerFilePath.
        int index = find(target);
        if (index < 0) {
            return null;
        }
        return KJFileUrl.makePath(bookPath, innerFiles.get(index).innerFilePath);
    }

    /** Bytes of a file inside the book (path as in the zip, or relative spellings of it). */
    public byte[] readEntry(String innerPath) {
        // A null zip means the book is not open.
        if (zip == null || innerPath == null) {
            return null;
        }
        String name = entryNames.get(normalizePath(innerPath));
        if (name == null) {
            return null;
        }
        InputStream is = null;
        try {
            ZipEntry e = zip.getEntry(name);
            if (e == null) {
                return null;
            }
            is = zip.getInputStream(e);
            // The buffer is sized from the entry size when known; getSize gives -1 when unknown,
            // so 8192 is used.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(e.getSize() > 0 ? (int) e.getSize() : 8192);
            byte[] buf = new byte[8192];
            int n;
            // The loop stops when read returns 0 or -1.
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (IOException | OutOfMemoryError e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean entryIsExist(String innerPath) {
        // False for directories and unknown names, because only file entries are in the map.
        return innerPath != null && entryNames.containsKey(normalizePath(innerPath));
    }

    /** Path of the cover image inside the book, null when it has none. */
    public String getCoverPath() {
        return coverPath;
    }

    // ---- package parsing ----

    private void readPackage(String opfPath) {
        Document opf = parseXml(readEntry(opfPath));
        if (opf == null) {
            return;
        }
        Element root = opf.getDocumentElement();
        Element metadata = firstElement(root, "metadata");
        // Hrefs are stored already resolved against the OPF path, so they compare directly with
        // zip entry paths.
        Map<String, String[]> manifest = new HashMap<String, String[]>(); // id -> href, type, properties
        String coverId = null;
        if (metadata != null) {
            Element t = firstElement(metadata, "title");
            if (t != null) {
                // The first "title" element under metadata, matched by local name, so the prefixed
                // title element in metadata is found; the same holds for creator.
                title = t.getTextContent().trim();
            }
            Element c = firstElement(metadata, "creator");
            if (c != null) {
                author = c.getTextContent().trim();
            }
            // Only direct meta children are checked; if several are named "cover", the last one's
            // content is used.
            for (Element m : elements(metadata, "meta")) {
                if ("cover".equalsIgnoreCase(m.getAttribute("name"))) {
                    coverId = m.getAttribute("content");
                }
            }
        }
        Element man = firstElement(root, "manifest");
        String navPath = null;
        if (man != null) {
            for (Element item : elements(man, "item")) {
                String href = resolvePath(opfPath, item.getAttribute("href"));
                String type = item.getAttribute("media-type");
                String props = item.getAttribute("properties");
                manifest.put(item.getAttribute("id"), new String[]{href, type, props});
                // A substring test, so any property containing "nav" counts; the last such item
                // wins.
                if (props != null && props.contains("nav")) {
                    navPath = href;
                }
                if (props != null && props.contains("cover-image")) {
                    coverPath = href;
                }
            }
        }
        if (coverPath == null && coverId != null && manifest.get(coverId) != null) {
            coverPath = manifest.get(coverId)[0];
        }
        if (coverPath == null) {
            for (String[] v : manifest.values()) {
                // Last resort: the first image, in HashMap order, whose path contains "cover" in
                // any case.
                if (v[1] != null && v[1].startsWith("image/") && v[0].toLowerCase(Locale.US).contains("cover")) {
                    coverPath = v[0];
                    break;
                }
            }
        }
        Element spine = firstElement(root, "spine");
        String ncxPath = null;
        if (spine != null) {
            // The spine's toc attribute names the NCX item by id; when it is absent, the lookup
            // uses "" as the id.
            String[] toc = manifest.get(spine.getAttribute("toc"));
            if (toc != null) {
                ncxPath = toc[0];
            }
            // Spine order is reading order; items that are missing from the manifest or the zip
            // are skipped, and a repeated idref adds the page twice.
            for (Element ref : elements(spine, "itemref")) {
                String[] v = manifest.get(ref.getAttribute("idref"));
                if (v != null && entryIsExist(v[0])) {
                    innerFiles.add(new InnerFileInfo(titleOf(v[0]), v[0], (short) 1, true));
                }
            }
        }
        if (ncxPath == null) {
            for (String[] v : manifest.values()) {
                // Without a spine toc, any NCX item is used; the last one in HashMap order wins.
                if ("application/x-dtbncx+xml".equals(v[1])) {
                    ncxPath = v[0];
                }
            }
        }
        List<InnerFileInfo> toc = new ArrayList<InnerFileInfo>();
        if (ncxPath != null) {
            readNcx(ncxPath, toc);
        }
        // The EPUB 3 navigation document is read only when the NCX gave no entries.
        if (toc.isEmpty() && navPath != null) {
            readNav(navPath, toc);
        }
        if (!toc.isEmpty()) {
            chapters = toc;
            for (InnerFileInfo entry : toc) {
                int index = find(entry.innerFilePath);
                // A page keeps its file-name title until the first table entry pointing at it
                // replaces it, e.g. "ch1" becomes "Chapter 1"; later entries for the same page
                // leave it unchanged.
                if (index >= 0 && innerFiles.get(index).title.equals(titleOf(innerFiles.get(index).innerFilePath))) {
                    innerFiles.get(index).title = entry.title;
                }
            }
        }
    }

    private void readNcx(String ncxPath, List<InnerFileInfo> toc) {
        Document ncx = parseXml(readEntry(ncxPath));
        if (ncx == null) {
            return;
        }
        Element navMap = firstElement(ncx.getDocumentElement(), "navMap");
        if (navMap != null) {
            // Top-level points start at level 1; each nesting adds one.
            addNavPoints(ncxPath, navMap, (short) 1, toc);
        }
    }

    private void addNavPoints(String ncxPath, Element parent, short level, List<InnerFileInfo> toc) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct navPoint children are taken here; nested ones come from the recursive
            // call below.
            if (!(n instanceof Element) || !"navPoint".equals(localName(n))) {
                continue;
            }
            Element p = (Element) n;
            // firstElement searches all descendants, so a point without its own label or content
            // takes the first one of a nested point.
            Element label = firstElement(p, "text");
            Element content = firstElement(p, "content");
            String src = content != null ? resolvePath(ncxPath, content.getAttribute("src")) : null;
            boolean hasChildren = false;
            for (Node k = p.getFirstChild(); k != null; k = k.getNextSibling()) {
                if (k instanceof Element && "navPoint".equals(localName(k))) {
                    hasChildren = true;
                    break;
                }
            }
            String text = label != null ? label.getTextContent().trim() : "";
            if (src != null) {
                // A point without content adds no entry, but its children are still added one
                // level deeper; an entry is a leaf when it has no child points.
                toc.add(new InnerFileInfo(text, src, level, !hasChildren));
            }
            if (hasChildren) {
                addNavPoints(ncxPath, p, (short) (level + 1), toc);
            }
        }
    }

    private void readNav(String navPath, List<InnerFileInfo> toc) {
        Document nav = parseXml(readEntry(navPath));
        if (nav == null) {
            return;
        }
        // All nav elements anywhere in the page, in document order.
        for (Element e : elementsDeep(nav.getDocumentElement(), "nav")) {
            String type = e.getAttribute("epub:type");
            if (type == null || type.length() == 0) {
                // If the prefixed attribute name gives nothing, the type is looked up by its
                // namespace instead.
                type = e.getAttributeNS("http://www.idpf.org/2007/ops", "type");
            }
            // An untyped nav, or one whose type contains "toc", is read; the first one that yields
            // entries ends the search, so typed landmark or page-list navs are skipped.
            if (type == null || type.length() == 0 || type.contains("toc")) {
                Element ol = firstElement(e, "ol");
                if (ol != null) {
                    addNavList(navPath, ol, (short) 1, toc);
                }
                if (!toc.isEmpty()) {
                    return;
                }
            }
        }
    }

    private void addNavList(String navPath, Element ol, short level, List<InnerFileInfo> toc) {
        for (Node n = ol.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"li".equals(localName(n))) {
                continue;
            }
            Element li = (Element) n;
            Element a = null;
            Element sub = null;
            for (Node k = li.getFirstChild(); k != null; k = k.getNextSibling()) {
                if (k instanceof Element) {
                    String ln = localName(k);
                    // The first a or span is the label; a span has no href, so it adds no entry,
                    // though its nested list is still read.
                    if (a == null && ("a".equals(ln) || "span".equals(ln))) {
                        a = (Element) k;
                    } else if ("ol".equals(ln)) {
                        sub = (Element) k;
                    }
                }
            }
            if (a != null && a.hasAttribute("href")) {
                toc.add(new InnerFileInfo(a.getTextContent().trim(), resolvePath(navPath, a.getAttribute("href")),
                        level, sub == null));
            }
            if (sub != null) {
                addNavList(navPath, sub, (short) (level + 1), toc);
            }
        }
    }

    // ---- helpers ----

    private String findEntryWithExt(String ext) {
        // HashMap order, so with several matches the result is arbitrary.
        for (String n : entryNames.values()) {
            if (n.toLowerCase(Locale.US).endsWith(ext)) {
                return n;
            }
        }
        return null;
    }

    static boolean isHtml(String path) {
        String p = path.toLowerCase(Locale.US);
        // ".xml" entries count as pages too.
        return p.endsWith(".html") || p.endsWith(".htm") || p.endsWith(".xhtml") || p.endsWith(".xml");
    }

    private static String titleOf(String path) {
        String name = path;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names such as ".cover" whole; "ch1.html" gives "ch1".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static Document parseXml(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives nodes a local name, so prefixed and unprefixed tags match
            // alike.
            f.setNamespaceAware(true);
            f.setValidating(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            // External entities and DTDs resolve to empty input, so a declared DTD is never
            // fetched and parsing needs nothing outside the zip.
            b.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return b.parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Any parse error or configuration failure yields null, which callers treat as a
            // missing document.
            return null;
        }
    }

    static String localName(Node n) {
        String ln = n.getLocalName();
        if (ln == null) {
            // getLocalName is null for nodes made without namespace support; the prefix is
            // stripped instead, e.g. "dc:title" gives "title".
            ln = n.getNodeName();
            int colon = ln.indexOf(':');
            if (colon >= 0) {
                ln = ln.substring(colon + 1);
            }
        }
        return ln;
    }

    static Element firstElement(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        // The search covers every descendant in document order, not only direct children.
        List<Element> found = elementsDeep(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Direct children with the local name. */
    static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** All descendants with the local name, in document order. */
    static List<Element> elementsDeep(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        // The wildcard lists all descendant elements in document order; they are then filtered by
        // local name, ignoring any prefix.
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Node n = all.item(i);
            if (name.equals(localName(n))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
