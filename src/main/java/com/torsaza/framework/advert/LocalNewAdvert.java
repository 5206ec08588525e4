/*
 * Advert subclass that only overrides the click, handing an AdvertInfo to
 * AdverInfoManager.openWAP.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * First-row advert of the bookshelf grid (type 4, new style); a click opens its link or download.
 */
public class LocalNewAdvert extends Advert {

    public LocalNewAdvert(int advertType) {
        super(advertType);
    }

    /**
     * Any other object, null included, is ignored without error.
     */
    @Override
    void doClick(Context ctx, View view, Object obj) {
        if (obj instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(ctx, (AdvertInfo) obj);
        }
    }
}
