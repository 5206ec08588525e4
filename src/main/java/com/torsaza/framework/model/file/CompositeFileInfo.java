/*
 * Base for books made of inner files. open calls the subclass's openImpl to fill innerFiles and
 * possibly chapters. openInnerFile turns an entry into a readable object through createInnerFile
 * and records it as current, and the prev and next getters step through innerFiles from that
 * index. close resets everything, and open always closes first, so an instance holds one container
 * at a time. The static helpers normalise and resolve inner paths, so links and lookups match
 * entries whatever their case, slashes, dot segments or escapes.
 */
package com.torsaza.framework.model.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A book that holds other files (CHM, EPUB, online KOT chapters): the list of inner files in
 * reading order, the table of contents, and which inner file is open. Subclasses read the
 * container (openImpl) and turn an inner file into something readable (createInnerFile).
 */
public abstract class CompositeFileInfo {
    /** The container file while open, else null. */
    public String composeFilePath;

    /**
     * Kept in reading order; its indices are the ones curOpenIndex and find use.
     */
    protected final List<InnerFileInfo> innerFiles = new ArrayList<InnerFileInfo>();
    protected List<InnerFileInfo> chapters;
    /**
     * -1 while no inner file is open.
     */
    protected int curOpenIndex = -1;

    /** Reads the container; fills innerFiles (and chapters when it has a table of contents). */
    protected abstract boolean openImpl(String filePath);

    /** Releases what openImpl holds. */
    protected abstract void closeImpl();

    /** The readable object (e.g. an IKJTextFile) for an inner file, null when it cannot be read. */
    protected abstract Object createInnerFile(InnerFileInfo info);

    public boolean open(String filePath) {
        // Closing first releases any previous container, even when the new path is rejected.
        close();
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        if (openImpl(filePath)) {
            composeFilePath = filePath;
            return true;
        }
        // After a failed openImpl, close drops whatever it had already added to innerFiles.
        close();
        return false;
    }

    public boolean isOpen() {
        return composeFilePath != null;
    }

    public void close() {
        closeImpl();
        composeFilePath = null;
        innerFiles.clear();
        chapters = null;
        curOpenIndex = -1;
    }

    /** Path of the open inner file ("container:inner"), the container when none is open. */
    public CharSequence getFullPath() {
        InnerFileInfo cur = getCurOpenInnerFile();
        if (composeFilePath == null || cur == null) {
            // Null when no container is open.
            return composeFilePath;
        }
        return KJFileUrl.makePath(composeFilePath, cur.innerFilePath);
    }

    public List<InnerFileInfo> getInnerFiles() {
        return innerFiles;
    }

    /** Table of contents; the inner file list when the container has none. */
    public List<InnerFileInfo> getChapters() {
        return chapters != null ? chapters : (isOpen() ? getInnerFiles() : null);
    }

    public int getCurOpenIndex() {
        return curOpenIndex;
    }

    public InnerFileInfo getCurOpenInnerFile() {
        return getInnerFile(curOpenIndex);
    }

    public InnerFileInfo getPrevInnerFile() {
        return curOpenIndex > 0 ? getInnerFile(curOpenIndex - 1) : null;
    }

    public InnerFileInfo getNextInnerFile() {
        // At the last index, the bounds check in getInnerFile yields null.
        return curOpenIndex >= 0 ? getInnerFile(curOpenIndex + 1) : null;
    }

    protected InnerFileInfo getInnerFile(int index) {
        List<InnerFileInfo> files = getInnerFiles();
        return files != null && index >= 0 && index < files.size() ? files.get(index) : null;
    }

    /** Index of an inner file by path (case, leading '/', "./" and an "#anchor" do not matter). */
    public int find(String innerFilePath) {
        if (innerFilePath == null) {
            return -1;
        }
        // Both sides are normalised: "./Text/Ch1.htm#a" and "text/ch1.htm" both become
        // "text/ch1.htm". With duplicates, the first matching entry wins.
        String key = normalizePath(innerFilePath);
        List<InnerFileInfo> files = getInnerFiles();
        for (int i = 0; files != null && i < files.size(); i++) {
            InnerFileInfo f = files.get(i);
            if (f != null && f.innerFilePath != null && normalizePath(f.innerFilePath).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the inner file at index and makes it the current one; null when it cannot be read. */
    public Object openInnerFile(int index) {
        InnerFileInfo info = getInnerFile(index);
        if (info == null) {
            return null;
        }
        Object f = createInnerFile(info);
        // A failed open leaves the previous current file in place.
        if (f != null) {
            curOpenIndex = index;
        }
        return f;
    }

    /**
     * Canonical form of an inner path for comparing: anchor dropped, "%xx" decoded, '\\' turned
     * into '/', "." and ".." resolved, no leading '/', lower case.
     */
    protected static String normalizePath(String path) {
        String p = FileInfo.getFilePathWithoutBookmark(path);
        p = decodePercent(p).replace('\\', '/');
        return canonical(p).toLowerCase(Locale.US);
    }

    /** Decodes "%xx" escapes as UTF-8; the text is kept when it holds none or a broken one. */
    protected static String decodePercent(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        try {
            // "+" is escaped first, so URLDecoder keeps it as a plus instead of turning it into a
            // space; a bad escape such as "%zz" throws, and the input is returned unchanged.
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Resolves a link found in the inner file base against that file's folder ("a/b.htm" +
     * "../c.htm#x" gives "c.htm#x"); a link starting with '/' is taken from the container root.
     */
    protected static String resolvePath(String base, String link) {
        if (link == null) {
            return null;
        }
        String anchor = "";
        int hash = link.indexOf('#');
        String target = link;
        if (hash >= 0) {
            anchor = link.substring(hash);
            target = link.substring(0, hash);
        }
        // A link that is only an anchor points into base itself: base "text/ch1.htm" with "#note3"
        // gives "text/ch1.htm#note3".
        if (target.length() == 0) {
            target = base != null ? FileInfo.getFilePathWithoutBookmark(base) : "";
        } else if (!target.startsWith("/") && base != null) {
            int slash = base.lastIndexOf('/');
            // A base with no '/' lies in the container root, so the link stays as written.
            if (slash >= 0) {
                target = base.substring(0, slash + 1) + target;
            }
        }
        target = decodePercent(target).replace('\\', '/');
        // Only the path part is canonicalised; the anchor is appended unchanged, and unlike
        // normalizePath the case is kept.
        return canonical(target) + anchor;
    }

    /** Resolves "." and ".." segments and drops empty ones and the leading '/'. */
    private static String canonical(String path) {
        String[] parts = path.split("/");
        List<String> out = new ArrayList<String>();
        for (String s : parts) {
            if (s.length() == 0 || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                // ".." above the root is dropped, so "/a/./b/../../../c" becomes "c".
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
                continue;
            }
            out.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : out) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
