/*
 * Bookshelf slot for the ad network type: a click goes to AdverInfoManager.openWAP, and doExpose
 * logs the first exposure of each advert.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.util.MLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Bookshelf advert of the ad network slot (type 5). No ad network SDK is bundled, so the slot
 * only shows what the book service sends for it: a click opens that advert and an exposure is
 * reported once per shown advert.
 */
public class GdtAdvert extends Advert {
    /**
     * Adverts already reported by this instance; the set only grows, so each advert is logged at
     * most once per instance.
     */
    private final Set<AdvertInfo> exposed = new HashSet<AdvertInfo>();

    public GdtAdvert(int advertType) {
        super(advertType);
    }

    @Override
    void doClick(Context ctx, View view, Object obj) {
        if (obj instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(ctx, (AdvertInfo) obj);
        }
    }

    /** Reports that the advert became visible in the view; repeated calls for one advert count once. */
    public void doExpose(Context ctx, View view, AdvertInfo info) {
        // Set.add returns false for an advert already present, which skips the log; a null advert
        // or view reports nothing.
        if (info != null && view != null && exposed.add(info)) {
            MLog.d("Advert", "exposed: " + info.getVcFstTitle());
        }
    }
}
