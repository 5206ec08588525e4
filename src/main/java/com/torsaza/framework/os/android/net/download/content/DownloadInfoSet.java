/*
 * Is a list of download entries that also carries the version number of the package they were read
 * from.
 */
package com.torsaza.framework.os.android.net.download.content;

import java.util.ArrayList;

/**
 * A package of recommended downloads (software) as stored in the SOFTWARE table: its version and
 * the entries it lists.
 */
public class DownloadInfoSet extends ArrayList<DownloadInfoSet.DownloadInfo> {

    /**
     * Declared because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /** Version of the package the entries came from. */
    public int version;

    public DownloadInfoSet(int version) {
        this.version = version;
    }

    /** One download: what it is, where to get it and its icon. */
    public static class DownloadInfo {
        public String name;
        public String desc;
        public String url;
        public String packageName;
        public long size;
        /** Name of the icon's entry in the package. */
        public String iconName;
        /** Icon image bytes; null when not loaded. */
        public byte[] icon;
    }
}
