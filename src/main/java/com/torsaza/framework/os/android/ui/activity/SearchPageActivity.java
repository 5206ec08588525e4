/*
 * Supplies the store's search url as the default page of a StoreWapActivity; with no nbsApi it
 * returns null and no page loads.
 */
package com.torsaza.framework.os.android.ui.activity;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * Book search of the store, opened from the shelf's search button: the store's search page, whose
 * results open in the store activity.
 */
public class SearchPageActivity extends StoreWapActivity {

    @Override
    protected String defaultUrl() {
        return ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getSearchUrl(this) : null;
    }
}
