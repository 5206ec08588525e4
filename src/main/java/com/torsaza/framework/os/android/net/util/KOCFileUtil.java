/*
 * Finds and reads the cached chapters of an online book without going online. Every check first
 * tries the whole-book KOC file, reading its header through KOCResourceSerializer, and then the
 * single-chapter file for index + 1. Failed reads and missing files always end as null or false,
 * never as an exception, so callers can treat "not cached" and "unreadable" the same way.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Paths and reads of the offline chapter cache of an online book. Chapters live either in the
 * whole-book KOC file (StorageService.getFullChapterKocFilePath, written by ChapterDownloadUtil,
 * its header lists the cached 0-based indexes) or in single-chapter KOC files
 * "&lt;book&gt;/&lt;book&gt;_&lt;n&gt;.koc" where n is the 1-based chapter number
 * (ThridPartyStaticManger.firstItemSave), whose header names the book id and the chapter index.
 */
public final class KOCFileUtil {

    private KOCFileUtil() {
    }

    /** Temp file that ChapterDownloadUtil writes chapters to before the KOC file is rebuilt. */
    public static String getKocTempPath(Context ctx, String userName, String bookName) {
        // The parent folders are created here so that a writer can open the temp file straight
        // away.
        String path = StorageService.getFullChapterKocFilePath(userName, bookName) + ".tmp";
        File dir = new File(path).getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /** The whole-book KOC file of the book. */
    public static String getSingleKocPath(Context ctx, String userName, String bookName) {
        return StorageService.getFullChapterKocFilePath(userName, bookName);
    }

    /** The folder holding the book's single-chapter KOC files. */
    public static String getBookPath(Context ctx, String userName, String bookName) {
        // The result of getOnlineCacheDir is not used; only its side effects matter, and it is
        // called before the single-chapter folder is resolved, as in the other single-chapter
        // lookups below.
        StorageService.getOnlineCacheDir();
        return StorageService.getOnlineSingleChapterCacheDir(ctx, userName, bookName);
    }

    /** Header of the whole-book KOC file, or null when there is none or it is unreadable. */
    public static KOCHeader readKocHeader(String userName, String bookName, String bookId) {
        File file = new File(StorageService.getFullChapterKocFilePath(userName, bookName));
        // A missing path or a directory gives null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            KOCHeader header = new KOCResourceSerializer().readHead(is);
            // A header is rejected only when both ids are present and differ; if either id is
            // null, the header is accepted.
            if (header != null && bookId != null && header.bid != null && !bookId.equals(header.bid)) {
                return null;
            }
            return header;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs whether the read succeeded, threw or returned early, so the stream is never
            // left open.
            close(is);
        }
    }

    /** Whether the single-chapter file of 1-based chapter number n exists and is not empty. */
    public static boolean isSingleKocExist(Context ctx, String userName, String bookName, int n) {
        StorageService.getOnlineCacheDir();
        File file = new File(StorageService.getSingleChapterKocFilePath(userName, bookName, n));
        // A zero-length file counts as absent.
        return file.isFile() && file.length() > 0;
    }

    /** Whether 0-based chapter index is in the whole-book KOC file. */
    public static boolean canOfflineReadInWholeKOC(Context ctx, String userName, String bookName, String bookId,
            int index) {
        KOCHeader header = readKocHeader(userName, bookName, bookId);
        return header != null && header.isRange(bookId, index);
    }

    /** Whether 0-based chapter index can be read without the network (whole-book or single file). */
    public static boolean canOfflineRead(Context ctx, String userName, String bookName, String bookId, int index) {
        // Index 4, for example, is looked up in the whole-book header first and then in the single
        // file "<book>_5.koc".
        return canOfflineReadInWholeKOC(ctx, userName, bookName, bookId, index)
                || isSingleKocExist(ctx, userName, bookName, index + 1);
    }

    /**
     * True when the current chapter curOid is cached but the one the reader turns to (oid) is not,
     * i.e. the reader is at the edge of the offline part.
     */
    public static boolean isLastOfflineRead(Context ctx, String userName, String bookName, String bookId, int curOid,
            int oid) {
        // For example, with chapter 9 cached and chapter 10 not, curOid 9 and oid 10 give true,
        // while 8 and 9 give false.
        return canOfflineRead(ctx, userName, bookName, bookId, curOid)
                && !canOfflineRead(ctx, userName, bookName, bookId, oid);
    }

    /**
     * Reads chapter index from the whole-book KOC file, else from its single-chapter file; null
     * when it is in neither.
     */
    public static OnlineResourceItem readChapter(Context ctx, String userName, String bookName, String bookId,
            int index) {
        // The whole-book file is tried first, so its copy wins when both files hold the chapter.
        OnlineResourceItem item = readItem(new File(StorageService.getFullChapterKocFilePath(userName, bookName)),
                bookId, index);
        if (item == null) {
            StorageService.getOnlineCacheDir();
            File single = new File(StorageService.getSingleChapterKocFilePath(userName, bookName, index + 1));
            item = readItem(single, bookId, index);
        }
        return item;
    }

    /**
     * Offline state of chapter index for the reader's bottom bar: returns whether it is in the
     * whole-book KOC file; args[0] receives the number of chapters that file holds and args[1]
     * how many chapters directly after index it holds (0 means the next one is not cached).
     */
    public static boolean offlineChapterPos(Context ctx, String userName, String bookName, String bookId, int index,
            int[] args) {
        KOCHeader header = readKocHeader(userName, bookName, bookId);
        // The array is reset before any return, so a caller that gets false always sees zeros.
        if (args != null && args.length >= 2) {
            args[0] = 0;
            args[1] = 0;
        }
        if (header == null || !header.isRange(bookId, index)) {
            return false;
        }
        if (args != null && args.length >= 2) {
            // A header without a chapter list counts as holding none.
            args[0] = header.chapters == null ? 0 : header.chapters.length;
            int next = index + 1;
            // If the header holds indexes 3 to 7 and index is 4, next goes up to 8, and args[1] =
            // 8 - 4 - 1 = 3.
            while (header.isRange(bookId, next)) {
                next++;
            }
            args[1] = next - index - 1;
        }
        return true;
    }

    private static OnlineResourceItem readItem(File file, String bookId, int index) {
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            // An IOException gives null here, which lets readChapter go on to the single-chapter
            // file.
            return new KOCResourceSerializer().readResourceItem(is, bookId, index);
        } catch (IOException e) {
            return null;
        } finally {
            close(is);
        }
    }

    private static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
