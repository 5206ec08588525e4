/*
 * Maps a format name to the kind of view that shows it, builds the text reader for text formats,
 * and steps through a folder to the book before or after the current one. All checks ignore case.
 * For text formats, the name lists in getDocumentType and createKJTextFile must agree.
 */
package com.torsaza.framework.model.file;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileChm;
import com.torsaza.framework.model.file.format.txt.KJTextFileEpub;
import com.torsaza.framework.model.file.format.txt.KJTextFileKeb;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.file.format.txt.KJTextFileTxt;
import com.torsaza.framework.model.file.format.txt.KJTextFileUmd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Which documents the reader opens, by file extension: 1 text (TXT, LOG, UMD, KEB, CHM, the text
 * view of an EPUB "EPUB2", online KOT), 2 HTML (HTM, HTML, XHTML, EPUB), 3 pictures (BMP, JPG,
 * JPEG, PNG, GIF, and DIR for a picture folder); 0 for anything else. Also makes the text file of
 * a format and finds the neighbouring books in a folder.
 */
public final class KJFileFactory {
    /**
     * These constants are private, so code outside this class sees only the numbers 0 to 3 that
     * getDocumentType returns.
     */
    private static final int DOC_TYPE_UNKNOWN = 0;
    private static final int DOC_TYPE_TEXT = 1;
    private static final int DOC_TYPE_HTML = 2;
    private static final int DOC_TYPE_PIC = 3;

    private KJFileFactory() {
    }

    public static int getDocumentType(String format) {
        if (format == null) {
            return DOC_TYPE_UNKNOWN;
        }
        // Upper-cased with Locale.US so the match does not depend on the device language; "txt",
        // "Txt" and "TXT" all give 1.
        String f = format.toUpperCase(Locale.US);
        if (f.equals("TXT") || f.equals("LOG") || f.equals("UMD") || f.equals("KEB") || f.equals("CHM")
                || f.equals("EPUB2") || f.equals("KOT")) {
            return DOC_TYPE_TEXT;
        }
        if (f.equals("HTM") || f.equals("HTML") || f.equals("XHTML") || f.equals("EPUB")) {
            return DOC_TYPE_HTML;
        }
        if (f.equals("BMP") || f.equals("JPG") || f.equals("JPEG") || f.equals("PNG") || f.equals("GIF")
                || f.equals("DIR")) {
            return DOC_TYPE_PIC;
        }
        return DOC_TYPE_UNKNOWN;
    }

    /** True for the extensions the reader can open. */
    public static boolean isKJFile(String format) {
        return getDocumentType(format) != DOC_TYPE_UNKNOWN;
    }

    /** A new, unopened text file for a text format, null for other formats. */
    public static IKJTextFile createKJTextFile(String format) {
        if (format == null) {
            return null;
        }
        String f = format.toUpperCase(Locale.US);
        // "EPUB" is not here because it is an HTML document; only the text view "EPUB2" gets a
        // text file.
        if (f.equals("TXT") || f.equals("LOG")) {
            return new KJTextFileTxt();
        } else if (f.equals("UMD")) {
            return new KJTextFileUmd();
        } else if (f.equals("KEB")) {
            return new KJTextFileKeb();
        } else if (f.equals("CHM")) {
            return new KJTextFileChm();
        } else if (f.equals("EPUB2")) {
            return new KJTextFileEpub();
        } else if (f.equals("KOT")) {
            return new KJTextFileKot();
        }
        return null;
    }

    /** The next book of the same document type in the folder of curFilePath (by name), or null. */
    public static String getNextFile(int docType, String curFilePath) {
        return getSiblingFile(docType, curFilePath, 1);
    }

    /** The previous book of the same document type in the folder of curFilePath (by name), or null. */
    public static String getPrevFile(int docType, String curFilePath) {
        return getSiblingFile(docType, curFilePath, -1);
    }

    /**
     * Lists the folder of the current file and keeps the regular files whose name type, as
     * FileInfo.getFileExeName gives it, matches docType. It sorts them ignoring case and moves
     * step places from the current name. For example, with a.txt, B.txt and c.txt and current
     * B.txt, step 1 gives c.txt and step -1 gives a.txt; from a.txt, step -1 gives null.
     */
    private static String getSiblingFile(int docType, String curFilePath, int step) {
        KJFileUrl url = KJFileUrl.parse(curFilePath);
        if (url == null || !url.isValid()) {
            return null;
        }
        // Only the container path counts; any inner part of the url is dropped, so a chapter url
        // steps to another book.
        File cur = new File(url.getRealFilePath());
        File dir = cur.getParentFile();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            if (f.isFile() && getDocumentType(FileInfo.getFileExeName(f.getName())) == docType) {
                names.add(f.getName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // Null when the current file is not among the kept names, for example when its own type
        // differs from docType.
        int index = names.indexOf(cur.getName());
        if (index < 0) {
            return null;
        }
        int next = index + step;
        if (next < 0 || next >= names.size()) {
            return null;
        }
        return new File(dir, names.get(next)).getAbsolutePath();
    }
}
