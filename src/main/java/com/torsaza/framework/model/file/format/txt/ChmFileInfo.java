/*
 * Opens a CHM archive through Tika's ChmExtractor and exposes its pages as inner files of a
 * composite book. openImpl indexes the file entries, then runs readSystem, buildTopics and
 * buildInnerFiles in that order. The charset and contents-file name from #SYSTEM feed the sitemap
 * decoding, and the topic tree decides the page order. Page opens, link resolution and the default
 * page all look up the entries map; closeImpl empties it and drops the extractor, so reads after
 * close yield null.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;

import org.apache.tika.parser.microsoft.chm.ChmExtractor;
import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;
import org.chm.ChmTopicsTree;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CHM book. The container is decoded by Apache Tika's CHM extractor; this class reads the
 * #SYSTEM file (default page, contents file, language), builds the topic tree from the .hhc
 * sitemap, and lists the pages: those of the contents first, in their order, then the others by
 * name. Inner paths are entry names without the leading '/' ("html/ch1.htm").
 */
public class ChmFileInfo extends CompositeFileInfo {
    /**
     * Captures a param name and its value, which may be double-quoted, single-quoted or bare;
     * group 2 keeps any quotes, which topicOf strips.
     */
    private static final Pattern PARAM = Pattern.compile(
            "<param\\s+name\\s*=\\s*[\"']?([^\"'>\\s]+)[\"']?\\s+value\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only ul, object and param tags matter to the sitemap walk; group 1 is "/" for a closing tag.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(ul|object|param)\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    private ChmExtractor extractor;
    /**
     * Keyed by normalizePath of each entry name and kept in the archive's listing order, which
     * buildTopics relies on when it falls back to the first .hhc entry.
     */
    private final Map<String, DirectoryListingEntry> entries = new LinkedHashMap<String, DirectoryListingEntry>();
    /**
     * Decodes page text and #SYSTEM strings; reset to the default ANSI charset on each open and
     * replaced only by a supported charset from the language record.
     */
    private String charsetName;
    private String defaultTopic;
    private String contentsFile;
    private ChmTopicsTree topics;

    @Override
    protected boolean openImpl(String filePath) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filePath));
            extractor = new ChmExtractor(is);
        } catch (Exception | LinkageError | OutOfMemoryError e) {
            // Also reached for LinkageError and OutOfMemoryError, so a missing library class or an
            // oversized file makes open return false instead of crashing.
            extractor = null;
            return false;
        } finally {
            // Closed in every case; later reads go through the extractor only.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        for (DirectoryListingEntry e : extractor.getChmDirList().getDirectoryListingEntryList()) {
            String name = e.getName();
            // Keeps file entries only: the name must start with '/', hold more than the slash and
            // not end in '/', which drops folders and the bare "/".
            if (name != null && name.startsWith("/") && name.length() > 1 && !name.endsWith("/")) {
                entries.put(normalizePath(name), e);
            }
        }
        // Set before readSystem because cString decodes with it.
        charsetName = TextEncoding.DefaultAnsiCharsetName;
        readSystem();
        buildTopics();
        buildInnerFiles();
        // A book without any .htm, .html or .txt page counts as failed to open.
        return !innerFiles.isEmpty();
    }

    @Override
    protected void closeImpl() {
        extractor = null;
        entries.clear();
        defaultTopic = null;
        contentsFile = null;
        topics = null;
    }

    @Override
    protected Object createInnerFile(InnerFileInfo info) {
        return openPage(info.innerFilePath);
    }

    /** Opens a page of the book by inner path and makes it the current one; null when missing. */
    public Object openInnerFile(String innerFilePath) {
        // The "#anchor" is dropped before lookup, so "a.htm#s2" opens and selects a.htm.
        String path = FileInfo.getFilePathWithoutBookmark(innerFilePath);
        KJTextFileHtml page = openPage(path);
        if (page != null) {
            // The current index moves only when the page was read, so a missing page leaves the
            // selection unchanged.
            curOpenIndex = find(path);
        }
        return page;
    }

    private KJTextFileHtml openPage(String innerPath) {
        byte[] data = readEntry(innerPath);
        if (data == null) {
            return null;
        }
        // entryName gives the archive's own spelling of the name, or the given path when no entry
        // matches.
        String path = KJFileUrl.makePath(composeFilePath, entryName(innerPath));
        return new KJTextFileHtml(data, path, charsetName, null);
    }

    /** The page the book opens at: its default topic, else the first page of its contents. */
    public String getDefaultOpenFile() {
        // The default topic is used only when it names a real entry; otherwise the first inner
        // file is used, which is the first contents page whenever a topic tree exists.
        if (defaultTopic != null && innerFileIsExist(defaultTopic)) {
            return defaultTopic;
        }
        return innerFiles.isEmpty() ? null : innerFiles.get(0).innerFilePath;
    }

    public boolean innerFileIsExist(String innerFilePath) {
        return innerFilePath != null && entries.containsKey(normalizePath(innerFilePath));
    }

    /**
     * The inner path a link or page name stands for: "ms-its:x.chm::/a.htm" forms are cut to the
     * part after "::", a path from the book root is taken as it is, and any other is resolved
     * against the folder of the open page. The "#anchor" is kept.
     */
    public String getRealPath(String innerFilePath) {
        if (innerFilePath == null) {
            return null;
        }
        String p = innerFilePath.trim();
        // Example: "ms-its:book.chm::/html/a.htm#x" becomes "/html/a.htm#x".
        int sep = p.indexOf("::");
        if (sep >= 0) {
            p = p.substring(sep + 2);
        }
        if (p.startsWith("/")) {
            return resolvePath(null, p);
        }
        String anchorless = FileInfo.getFilePathWithoutBookmark(p);
        // A bare name that exists at the root wins only when resolving it against the current
        // page's folder finds nothing. With "b.htm" at the root and "html/a.htm" open, the result
        // is "b.htm" unless "html/b.htm" exists.
        if (anchorless.length() > 0 && innerFileIsExist(anchorless) && !innerFileIsExist(resolveAgainstCurrent(p))) {
            return resolvePath(null, p);
        }
        return resolveAgainstCurrent(p);
    }

    private String resolveAgainstCurrent(String p) {
        InnerFileInfo cur = getCurOpenInnerFile();
        return resolvePath(cur != null ? cur.innerFilePath : null, p);
    }

    public ChmTopicsTree getChmTopics() {
        return topics;
    }

    // ---- reading ----

    private String entryName(String innerPath) {
        DirectoryListingEntry e = entries.get(normalizePath(innerPath));
        // Directory names carry a leading '/', which is dropped to match the inner-path form.
        return e != null ? e.getName().substring(1) : innerPath;
    }

    private byte[] readEntry(String innerPath) {
        if (extractor == null || innerPath == null) {
            return null;
        }
        DirectoryListingEntry e = entries.get(normalizePath(innerPath));
        if (e == null) {
            return null;
        }
        try {
            String name = e.getName();
            if (name.startsWith("/#") || name.startsWith("/$")) {
                // Tika's extractor gives nothing for the book's system files (#SYSTEM ...); the
                // same bytes come out under the name without its leading '/'.
                e = new DirectoryListingEntry(name.length() - 1, name.substring(1), e.getEntryType(),
                        e.getOffset(), e.getLength());
            }
            return extractor.extractChmEntry(e);
        } catch (Exception | OutOfMemoryError ex) {
            // Any failure, including running out of memory on a huge entry, reads as a missing
            // entry.
            return null;
        }
    }

    /** Reads the #SYSTEM records: 0 contents file, 2 default topic, 4 language (charset). */
    private void readSystem() {
        byte[] sys = readEntry("#SYSTEM");
        if (sys == null || sys.length < 4) {
            return;
        }
        List<byte[]> strings = new ArrayList<byte[]>();
        // At most 64 records are kept, and any later ones are ignored.
        int[] codes = new int[64];
        int count = 0;
        // The first 4 bytes are skipped; each record after them is a 2-byte code, a 2-byte length
        // and that many bytes, all little-endian.
        int pos = 4;
        while (pos + 4 <= sys.length && count < codes.length) {
            // Example: the bytes 02 00 0A 00 give code 2 and length 10.
            int code = (sys[pos] & 0xFF) | ((sys[pos + 1] & 0xFF) << 8);
            int len = (sys[pos + 2] & 0xFF) | ((sys[pos + 3] & 0xFF) << 8);
            pos += 4;
            // A record whose length runs past the end stops the scan, and the records read so far
            // are kept.
            if (pos + len > sys.length) {
                break;
            }
            byte[] data = new byte[len];
            System.arraycopy(sys, pos, data, 0, len);
            pos += len;
            if (code == 4 && len >= 4) {
                int lcid = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                String cs = charsetOfLcid(lcid);
                if (cs != null && Charset.isSupported(cs)) {
                    charsetName = cs;
                }
            }
            codes[count++] = code;
            strings.add(data);
        }
        // Strings are decoded only after the scan, so the language record's charset applies even
        // to records that came before it.
        for (int i = 0; i < count; i++) {
            if (codes[i] == 0) {
                contentsFile = cString(strings.get(i));
            } else if (codes[i] == 2) {
                defaultTopic = cString(strings.get(i));
            }
        }
        if (defaultTopic != null) {
            // Resolved with no current page, the same way sitemap paths are, before
            // getDefaultOpenFile checks it.
            defaultTopic = resolvePath(null, defaultTopic);
        }
    }

    /**
     * Reads up to the first zero byte; an empty string gives null, so that record sets nothing.
     */
    private String cString(byte[] data) {
        int n = 0;
        while (n < data.length && data[n] != 0) {
            ++n;
        }
        if (n == 0) {
            return null;
        }
        return new String(data, 0, n, Charset.forName(charsetName));
    }

    private static String charsetOfLcid(int lcid) {
        // The low 10 bits pick the group. Within the 0x04 group, three full values give Big5 and
        // any other gives GBK (0x0804 gives GBK). An unlisted group gives null, which keeps the
        // default charset.
        switch (lcid & 0x3FF) {
            case 0x04: // Chinese
                return (lcid == 0x0404 || lcid == 0x0C04 || lcid == 0x1404) ? "Big5" : "GBK";
            case 0x11:
                return "Shift_JIS";
            case 0x12:
                return "EUC-KR";
            case 0x19: case 0x22: case 0x23: case 0x02:
                return "windows-1251";
            case 0x05: case 0x15: case 0x0E: case 0x1B: case 0x24: case 0x1A: case 0x18:
                return "windows-1250";
            case 0x08:
                return "windows-1253";
            case 0x1F:
                return "windows-1254";
            case 0x0D:
                return "windows-1255";
            case 0x01:
                return "windows-1256";
            case 0x1E:
                return "TIS-620";
            case 0x2A:
                return "windows-1258";
            case 0x09: case 0x07: case 0x0C: case 0x0A: case 0x10: case 0x13: case 0x16: case 0x1D:
            case 0x06: case 0x14: case 0x0B:
                return "windows-1252";
            default:
                return null;
        }
    }

    /** Builds the topic tree from the .hhc sitemap (nested UL lists of OBJECT/param entries). */
    private void buildTopics() {
        // The contents file named in #SYSTEM is preferred; if it is missing, the first key ending
        // in ".hhc" in listing order is used.
        String hhc = contentsFile;
        if (hhc == null || !innerFileIsExist(hhc)) {
            hhc = null;
            for (String key : entries.keySet()) {
                if (key.endsWith(".hhc")) {
                    hhc = key;
                    break;
                }
            }
        }
        byte[] data = hhc != null ? readEntry(hhc) : null;
        if (data == null) {
            return;
        }
        String html = decodeSitemap(data);
        ChmTopicsTree root = new ChmTopicsTree();
        // lastAtDepth.get(i) is the latest node at depth i, with the root at 0; an entry at depth
        // d becomes a child of lastAtDepth.get(d - 1).
        List<ChmTopicsTree> lastAtDepth = new ArrayList<ChmTopicsTree>();
        lastAtDepth.add(root);
        int depth = 0;
        Matcher m = TAG.matcher(html);
        int objectStart = -1;
        while (m.find()) {
            String name = m.group(2).toLowerCase(Locale.US);
            boolean closing = m.group(1).length() > 0;
            if (name.equals("ul")) {
                // Extra closing ul tags never push depth below 0.
                depth = closing ? Math.max(0, depth - 1) : depth + 1;
            } else if (name.equals("object")) {
                if (!closing) {
                    // The object body is taken by offsets between the tags; a closing tag with no
                    // opening one is ignored.
                    objectStart = m.end();
                } else if (objectStart >= 0) {
                    ChmTopicsTree node = topicOf(html.substring(objectStart, m.start()));
                    objectStart = -1;
                    if (node == null) {
                        // An object with neither a Name nor a Local param adds no node and leaves
                        // the stack unchanged.
                        continue;
                    }
                    // An entry outside every ul is treated as depth 1, a child of the root.
                    int d = Math.max(1, depth);
                    while (lastAtDepth.size() > d) {
                        lastAtDepth.remove(lastAtDepth.size() - 1);
                    }
                    // A jump such as depth 1 straight to 3 is filled by repeating the last node,
                    // so the entry hangs under the depth-1 node.
                    while (lastAtDepth.size() < d) {
                        lastAtDepth.add(lastAtDepth.get(lastAtDepth.size() - 1));
                    }
                    lastAtDepth.get(d - 1).add(node);
                    lastAtDepth.add(node);
                }
            }
        }
        // If the sitemap yields no entries, topics stays null and pages are listed by name alone.
        if (!root.children.isEmpty()) {
            topics = root;
        }
    }

    private String decodeSitemap(byte[] data) {
        // Only the first 1024 bytes are searched for a charset, read as ISO-8859-1 so that every
        // byte maps to one char.
        String head = new String(data, 0, Math.min(data.length, 1024), Charset.forName("ISO-8859-1"));
        Matcher cm = Pattern.compile("charset\\s*=\\s*([A-Za-z0-9_\\-]+)", Pattern.CASE_INSENSITIVE).matcher(head);
        String cs = charsetName;
        if (cm.find() && Charset.isSupported(cm.group(1))) {
            cs = cm.group(1);
        }
        return new String(data, Charset.forName(cs));
    }

    private ChmTopicsTree topicOf(String objectBody) {
        String title = null;
        String local = null;
        Matcher pm = PARAM.matcher(objectBody);
        while (pm.find()) {
            String key = pm.group(1).toLowerCase(Locale.US);
            String value = pm.group(2);
            // The quotes are stripped by dropping the first and last characters, so "\"a.htm\""
            // becomes "a.htm".
            if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
                value = value.substring(1, value.length() - 1);
            }
            value = value.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
            // Only the first Name and the first Local count.
            if (key.equals("name") && title == null) {
                title = value.trim();
            } else if (key.equals("local") && local == null) {
                local = value.trim();
            }
        }
        if (title == null && local == null) {
            return null;
        }
        if (local != null) {
            int sep = local.indexOf("::");
            local = resolvePath(null, sep >= 0 ? local.substring(sep + 2) : local);
        }
        // A topic without a Name is titled by its path; one without a Local still becomes a node
        // with a null path.
        return new ChmTopicsTree(title != null ? title : local, local);
    }

    /** Pages in contents order, then the remaining pages by name; chapters from the topic tree. */
    private void buildInnerFiles() {
        Set<String> added = new HashSet<String>();
        if (topics != null) {
            List<InnerFileInfo> toc = new ArrayList<InnerFileInfo>();
            // chapters gets one entry per topic, with tree depth as its level, while addTopics
            // also lists each distinct page in contents order.
            addTopics(topics, (short) 1, toc, added);
            chapters = toc;
        }
        List<String> rest = new ArrayList<String>();
        Map<String, String> names = new HashMap<String, String>();
        for (Map.Entry<String, DirectoryListingEntry> e : entries.entrySet()) {
            String key = e.getKey();
            // Pages already placed through the contents are skipped, so each page appears once.
            if (isPage(key) && !added.contains(key)) {
                rest.add(key);
                names.put(key, e.getValue().getName().substring(1));
            }
        }
        // The remaining pages follow the contents pages, sorted by key and titled by file name
        // without extension.
        Collections.sort(rest);
        for (String key : rest) {
            String path = names.get(key);
            innerFiles.add(new InnerFileInfo(baseName(path), path, (short) 1, true));
        }
    }

    private void addTopics(ChmTopicsTree node, short level, List<InnerFileInfo> toc, Set<String> added) {
        for (ChmTopicsTree t : node.children) {
            boolean leaf = t.children.isEmpty();
            // Every topic goes into the contents, even one whose path names no entry; only
            // existing, distinct pages are added to innerFiles.
            if (t.path != null) {
                toc.add(new InnerFileInfo(t.title, t.path, level, leaf));
                String key = normalizePath(t.path);
                // added.add is false for a page already listed, so a page linked from several
                // topics keeps only its first place.
                if (entries.containsKey(key) && isPage(key) && added.add(key)) {
                    innerFiles.add(new InnerFileInfo(t.title, entryName(t.path), (short) 1, true));
                }
            } else {
                toc.add(new InnerFileInfo(t.title, null, level, leaf));
            }
            if (!leaf) {
                addTopics(t, (short) (level + 1), toc, added);
            }
        }
    }

    private static boolean isPage(String key) {
        return key.endsWith(".htm") || key.endsWith(".html") || key.endsWith(".txt");
    }

    /**
     * Example: "html/ch1.htm" gives "ch1"; ".txt" keeps its whole name because the dot must lie
     * past index 0.
     */
    private static String baseName(String p) {
        String name = p.substring(p.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
