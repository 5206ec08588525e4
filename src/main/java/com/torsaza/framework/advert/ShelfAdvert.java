/*
 * Advert subclass that only overrides the click, sending the chosen entry to
 * AdverInfoManager.openWAP.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * Recommendation-list adverts of the bookshelf (type 7, asked for as types 11 to 13); a click opens the chosen advert.
 */
public class ShelfAdvert extends Advert {

    public ShelfAdvert(int advertType) {
        super(advertType);
    }

    /**
     * The chosen advert arrives as obj; anything that is not an AdvertInfo is ignored.
     */
    @Override
    void doClick(Context ctx, View view, Object obj) {
        if (obj instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(ctx, (AdvertInfo) obj);
        }
    }
}
