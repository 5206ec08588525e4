/*
 * Keeps one shared map from a file path to a softly held decoded bitmap and the file's
 * modification time at decode, all access guarded by the instance lock. get checks the file on
 * every call. A vanished file drops its entry. A changed timestamp, a cleared reference or a
 * recycled bitmap forces a fresh decode. free empties the map at once.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of bitmaps decoded from image files, keyed by file path. Entries are held softly, so the
 * VM may drop them under memory pressure; a dropped or stale entry is decoded again.
 */
public class DiskImgSoftRefMap {

    /**
     * Created lazily by getInstance under the class lock, so every caller shares the same map.
     */
    private static DiskImgSoftRefMap instance;

    private final Map<String, Entry> map = new HashMap<String, Entry>();

    private static class Entry {
        final SoftReference<Bitmap> ref;
        /**
         * The file's lastModified value when the bitmap was decoded; get compares it with the
         * current value.
         */
        final long modified;

        Entry(Bitmap bmp, long modified) {
            this.ref = new SoftReference<Bitmap>(bmp);
            this.modified = modified;
        }
    }

    public static synchronized DiskImgSoftRefMap getInstance() {
        if (instance == null) {
            instance = new DiskImgSoftRefMap();
        }
        return instance;
    }

    /**
     * @return the bitmap of the file, or null when the file is missing or cannot be decoded
     */
    public synchronized Bitmap get(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            // A path that no longer names a file loses its entry, so a stale bitmap is never
            // returned.
            map.remove(path);
            return null;
        }
        long modified = file.lastModified();
        Entry e = map.get(path);
        if (e != null) {
            Bitmap bmp = e.ref.get();
            // A file rewritten since it was decoded (e.g. a fresh download) is decoded again.
            if (bmp != null && !bmp.isRecycled() && e.modified == modified) {
                return bmp;
            }
            map.remove(path);
        }
        // Only a successful decode is stored, so a file that fails to decode is tried again on
        // every call.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp != null) {
            map.put(path, new Entry(bmp, modified));
        }
        return bmp;
    }

    /** Forgets every cached bitmap. */
    public synchronized void free() {
        map.clear();
    }
}
