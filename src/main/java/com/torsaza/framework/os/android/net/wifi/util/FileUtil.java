/*
 * Carries out the file work of the WiFi transfer page: saving a multipart upload to disk, listing
 * a folder as maps of name, path, type, size and time, reading, recursively deleting, creating
 * folders and renaming. Each file that is added or removed, including the files moved by a rename,
 * is reported to the one FileListener with ACTION_ADD or ACTION_DELETE, so callers that keep a
 * shelf in step set the listener before the first change. Folders themselves are never reported,
 * only the files in them. The listener is called on the thread that made the change.
 */
package com.torsaza.framework.os.android.net.wifi.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * File work of the WiFi transfer page (Transceiver): saves uploads, lists, reads, deletes, creates
 * and renames files and folders, and tells the listener about files added (0) or removed (1) so the
 * bookshelf can follow.
 */
public class FileUtil {

    /** Action of OnFileChanged: a file was added. */
    public static final int ACTION_ADD = 0;
    /** Action of OnFileChanged: a file was removed. */
    public static final int ACTION_DELETE = 1;

    /** Told about each file added or removed. */
    public interface FileListener {
        void OnFileChanged(String dir, int action);
    }

    /**
     * Null means changes are not reported at all.
     */
    private FileListener listener;

    public void setFileListener(FileListener listener) {
        this.listener = listener;
    }

    /**
     * Saves an upload to path: reads the rest of the request body from input, at most
     * contentLength bytes, and writes the file part of it. The body ends with the multipart end
     * marker (CR LF "--" boundary "--" CR LF, about tailLength bytes), which is not written: the
     * file ends at the last CR LF "--" of the held-back end, or tailLength bytes before the end
     * when there is none.
     */
    public void saveData2File(String path, InputStream input, int tailLength, int contentLength) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // Missing parent folders are created; a failure here shows up as an exception when the
        // file is opened.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Held-back size: the end marker plus 64 spare bytes, so a marker a little longer than
        // tailLength is still in memory when the search below runs; with tailLength 46 the last
        // 110 bytes are held.
        int hold = Math.max(0, tailLength) + 64;
        // Negative lengths count as 0, which writes an empty file.
        long toRead = Math.max(0, contentLength);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            byte[] buf = new byte[16 * 1024];
            byte[] held = new byte[hold + buf.length];
            int heldLen = 0;
            long read = 0;
            // Reads stop at contentLength bytes or at end of stream, whichever comes first, so the
            // next request on the same stream is not consumed.
            while (read < toRead) {
                // Each read is capped by both the buffer size and the bytes still owed; the
                // difference fits an int because it is below buf.length.
                int len = input.read(buf, 0, (int) Math.min(buf.length, toRead - read));
                if (len == -1) {
                    break;
                }
                read += len;
                System.arraycopy(buf, 0, held, heldLen, len);
                heldLen += len;
                // Everything but the last hold bytes is safe to write. Example: tailLength 46,
                // hold 110, one 1000-byte read: 890 bytes are written and 110 are kept.
                if (heldLen > hold) {
                    int w = heldLen - hold;
                    out.write(held, 0, w);
                    // System.arraycopy copies overlapping ranges as if through a temporary copy,
                    // so this in-place shift is correct.
                    System.arraycopy(held, w, held, 0, hold);
                    heldLen = hold;
                }
            }
            // The marker is searched for only in the held tail, which must contain the whole end
            // marker.
            int end = lastMarker(held, heldLen);
            // Without a CR LF "--" the cut falls tailLength bytes before the end, and at 0 when
            // less than that was held.
            out.write(held, 0, end >= 0 ? end : Math.max(0, heldLen - tailLength));
        } finally {
            out.close();
        }
        // Reported only after the file is closed, so listeners see the complete file.
        changed(file.getPath(), ACTION_ADD);
    }

    /** Where the last CR LF "--" starts in the first len bytes of b, or -1. */
    private static int lastMarker(byte[] b, int len) {
        // Searched from the end so the final marker wins over any CR LF "--" that happens to be
        // inside the file data; fewer than 4 bytes gives -1.
        for (int i = len - 4; i >= 0; i--) {
            if (b[i] == '\r' && b[i + 1] == '\n' && b[i + 2] == '-' && b[i + 3] == '-') {
                return i;
            }
        }
        return -1;
    }

    /**
     * The entries of folder dir, folders first, each as name, path, type ("dir" or "file"), size
     * in bytes and time ("yyyy-MM-dd HH:mm"). An unreadable folder gives an empty list.
     */
    public ArrayList<HashMap<String, String>> readFile(String dir) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return list;
        }
        // Sorting happens before hidden entries are skipped; the order is folders first, then
        // names compared without regard to case.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Times are formatted in the device's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (File f : files) {
            // Hidden entries (names starting with a dot on Android) are left out of the listing.
            if (f.isHidden()) {
                continue;
            }
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("name", f.getName());
            m.put("path", f.getPath());
            m.put("type", f.isDirectory() ? "dir" : "file");
            // Folders always report size 0, not the size of their contents.
            m.put("size", Long.toString(f.isDirectory() ? 0 : f.length()));
            m.put("time", fmt.format(new Date(f.lastModified())));
            list.add(m);
        }
        return list;
    }

    /** The content of file path. */
    public InputStream readFileContent(String path) throws IOException {
        return new FileInputStream(path);
    }

    /** Deletes file or folder path with everything in it. */
    public boolean deleteFile(String path) {
        return delete(new File(path));
    }

    private boolean delete(File f) {
        // A path that is not there gives false and no report.
        if (!f.exists()) {
            return false;
        }
        // Children are deleted first, because File.delete removes only empty folders.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    // The children's results are ignored; if one remains, the folder's own delete
                    // fails and false is returned.
                    delete(c);
                }
            }
            return f.delete();
        }
        // Only files are reported, and only when actually deleted.
        boolean ok = f.delete();
        if (ok) {
            changed(f.getPath(), ACTION_DELETE);
        }
        return ok;
    }

    /** Creates folder path. */
    public void createFileRoom(String path) throws IOException {
        File dir = new File(path);
        // An existing folder is accepted; an existing file at path, or a failed mkdirs, throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
    }

    /** Renames from to to; the shelf hears of the old name going and the new one coming. */
    public boolean reNameFile(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        // Never overwrites: a missing source or an existing target gives false with no reports.
        if (!src.exists() || dst.exists()) {
            return false;
        }
        boolean isFile = src.isFile();
        ArrayList<String> inside = new ArrayList<String>();
        if (!isFile) {
            // The files inside a folder must be listed before the rename, because afterwards they
            // no longer exist under src.
            collectFiles(src, "", inside);
        }
        boolean ok = src.renameTo(dst);
        // A plain file produces one remove for the old path and one add for the new path.
        if (ok && isFile) {
            changed(src.getPath(), ACTION_DELETE);
            changed(dst.getPath(), ACTION_ADD);
        }
        if (ok) {
            // Example: renaming folder /a to /b that holds x/y.txt reports /a/x/y.txt removed and
            // /b/x/y.txt added; empty folders produce nothing.
            for (String rel : inside) {
                changed(new File(src, rel).getPath(), ACTION_DELETE);
                changed(new File(dst, rel).getPath(), ACTION_ADD);
            }
        }
        return ok;
    }

    /** Adds to out the paths, relative to dir, of all files under folder dir. */
    private static void collectFiles(File dir, String rel, ArrayList<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            // Paths are built relative to the renamed folder so they can be rebased on both the
            // old and the new name.
            String r = rel.length() == 0 ? c.getName() : rel + File.separator + c.getName();
            if (c.isDirectory()) {
                collectFiles(c, r, out);
            } else {
                out.add(r);
            }
        }
    }

    private void changed(String path, int action) {
        if (listener != null) {
            listener.OnFileChanged(path, action);
        }
    }
}
