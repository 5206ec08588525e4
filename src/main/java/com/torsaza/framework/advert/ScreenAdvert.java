/*
 * Advert subclass whose only behaviour is the click, which goes through AdverInfoManager.openWAP.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * Full-screen advert on the bookshelf (type 1); a click opens its link or download.
 */
public class ScreenAdvert extends Advert {

    public ScreenAdvert(int advertType) {
        super(advertType);
    }

    /**
     * Only an AdvertInfo is opened; anything else, null included, does nothing.
     */
    @Override
    void doClick(Context ctx, View view, Object obj) {
        if (obj instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(ctx, (AdvertInfo) obj);
        }
    }
}
