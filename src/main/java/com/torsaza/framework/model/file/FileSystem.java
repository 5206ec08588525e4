/*
 * Static helpers for files, folders and the cache folder. They report failure as false or null
 * instead of throwing, except createTempFile, and most treat a null or empty path as failure.
 * createTempFile and clearAllTempFile pair through TEMP_PREFIX: every file directly in CACHE_PATH
 * that starts with it is removed, whoever made it. CACHE_PATH is a mutable static read on each
 * call, so changing it affects only later calls.
 */
package com.torsaza.framework.model.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file and folder operations of the reader, and its cache folder (CACHE_PATH, set at start
 * by ApplicationInfo, ends with '/'). Temporary files made by createTempFile live there and are
 * removed by clearAllTempFile.
 */
public final class FileSystem {
    /**
     * Read fresh by every cache method; the folder is created on demand by createTempFile and
     * getCacheFile.
     */
    public static String CACHE_PATH = "/sdcard/";

    /**
     * Also makes the prefix long enough for File.createTempFile, which needs at least three
     * characters.
     */
    private static final String TEMP_PREFIX = "~kjtmp_";

    private FileSystem() {
    }

    public static boolean fileIsExist(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    public static boolean dirIsExist(String path) {
        return path != null && path.length() > 0 && new File(path).isDirectory();
    }

    /** A missing folder or one without entries counts as empty. */
    public static boolean isEmptyDir(String path) {
        if (path == null) {
            return true;
        }
        // File.list() returns null for a regular file or an unreadable folder, so those count as
        // empty too.
        String[] names = new File(path).list();
        return names == null || names.length == 0;
    }

    /** Creates the folder and its missing parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes one file; a missing file counts as deleted. */
    public static boolean deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File f = new File(path);
        // On a folder, File.delete succeeds only when the folder is empty.
        return !f.exists() || f.delete();
    }

    /**
     * Empties a folder (with its sub-folders) except for the files whose name ends with keepExt,
     * e.g. clearing the online cache keeps the ".kot" book entries; true when all else is gone.
     */
    public static boolean deleteFile(File dir, String keepExt) {
        if (dir == null || !dir.exists()) {
            // A missing folder counts as done (true); a null one counts as failure.
            return dir != null;
        }
        if (dir.isFile()) {
            // The kept-extension test ignores case: "Book.KOT" is kept for keepExt ".kot".
            return (keepExt != null && dir.getName().toLowerCase().endsWith(keepExt.toLowerCase())) || dir.delete();
        }
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // ok stays false once any entry could not be removed; kept files count as success.
                ok &= deleteFile(child, keepExt);
                if (child.isDirectory()) {
                    String[] left = child.list();
                    // Sub-folders that ended up empty are removed; one holding a kept file stays,
                    // and dir itself is never deleted.
                    if (left != null && left.length == 0) {
                        child.delete();
                    }
                }
            }
        }
        return ok;
    }

    /** Deletes a folder with everything in it. */
    public static boolean deleteDir(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        return deleteAllFile(new File(path));
    }

    /** Deletes a file, or a folder with all its content; true when nothing is left. */
    public static boolean deleteAllFile(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Child results are not checked; if any child stays, the final delete of the
                    // folder fails, and that result is returned.
                    deleteAllFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean renameFile(String oldPath, String newPath) {
        if (oldPath == null || newPath == null) {
            return false;
        }
        File src = new File(oldPath);
        File dst = new File(newPath);
        // An existing target is never overwritten.
        if (!src.exists() || dst.exists()) {
            return false;
        }
        return src.renameTo(dst);
    }

    /** Copies a file; with append the bytes go after the target's current content. */
    public static boolean copyFile(String srcPath, String dstPath, boolean append) {
        if (!fileIsExist(srcPath) || dstPath == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(srcPath);
            // This overload closes the stream it opened in its finally block; the stream overload
            // never closes its input.
            return copyFile(in, dstPath, append);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Writes a stream into a file (the stream stays open); parent folders are created. */
    public static boolean copyFile(InputStream in, String dstPath, boolean append) {
        if (in == null || dstPath == null) {
            return false;
        }
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // The mkdirs result is not checked; if the folder is still missing, opening the output
            // throws and false is returned.
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            // Without append, an existing file is truncated.
            os = new FileOutputStream(dst, append);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** A new empty temporary file in the cache folder. */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        File dir = new File(CACHE_PATH);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // File.createTempFile adds a unique part to the name, so calls never collide; a null
        // suffix gives ".tmp".
        return File.createTempFile(TEMP_PREFIX + (prefix == null ? "" : prefix), suffix, dir);
    }

    /** Removes the temporary files made by createTempFile. */
    public static void clearAllTempFile() {
        File[] files = new File(CACHE_PATH).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only files directly in the cache folder are checked, not those in sub-folders.
                if (f.isFile() && f.getName().startsWith(TEMP_PREFIX)) {
                    f.delete();
                }
            }
        }
    }

    /** The file of the given name in the cache folder (it may not exist yet). */
    public static File getCacheFile(String name) {
        File dir = new File(CACHE_PATH);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // Only the folder is created; the file itself is not.
        return new File(dir, name);
    }

    /** Book name of a file path: the file name without its extension. */
    public static String getBooknameFromPath(String path) {
        String name = FileInfo.getFileName(path);
        if (name == null) {
            return null;
        }
        int pos = name.lastIndexOf('.');
        // pos > 0 keeps a name that starts with a dot whole: ".cfg" stays ".cfg", and "a.b.txt"
        // gives "a.b".
        return pos > 0 ? name.substring(0, pos) : name;
    }
}
