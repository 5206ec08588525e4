/*
 * Loads remote images into ImageViews in the background through an xUtils BitmapUtils bound to one
 * context.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

/**
 * Loads images from addresses into views through the xUtils bitmap loader.
 */
public class xUtilsImageLoader {

    private final BitmapUtils bitmapUtils;

    public xUtilsImageLoader(Context context) {
        // Each loader instance creates its own BitmapUtils, so instances do not share settings.
        bitmapUtils = new BitmapUtils(context);
    }

    /** Shows the image at url in view, loading it in the background. */
    public void display(ImageView view, String url) {
        bitmapUtils.display(view, url);
    }
}
