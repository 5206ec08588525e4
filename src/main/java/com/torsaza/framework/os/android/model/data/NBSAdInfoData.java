/*
 * Keeps one process-wide list in a static field. Setting it is synchronized on the class, and
 * setting null clears it.
 */
package com.torsaza.framework.os.android.model.data;

import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;

/**
 * The cloud messages the marquee currently shows; null when it shows none.
 */
public final class NBSAdInfoData {

    private static NBSAdInfoSet adInfoList;

    private NBSAdInfoData() {
    }

    public static synchronized void setAdInfoList(NBSAdInfoSet list) {
        adInfoList = list;
    }
}
