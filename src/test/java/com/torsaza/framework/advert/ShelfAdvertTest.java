package com.torsaza.framework.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own ads: the shelf's recommendation strip shows the ad the book service sends. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAdvertTest {

    @Test
    public void shelfStripShowsTheServersAd() {
        AppTestSupport.install();
        Activity home = AppTestSupport.launch().get();
        AppTestSupport.settle(3000);
        View slot = home.findViewById(R.id.guide_layout);
        // the strip opens with the ad's title (vcThrTitle) over the slot
        TextView strip = home.findViewById(R.id.commend_title_txt);
        assertTrue(strip.isShown() && slot.isShown());
        assertEquals("前三章免费", strip.getText().toString());
        // the shelf ad of stubs/stubserver/data/config.json: image static/ad.png?w=120 (120x40), name shelf_1001
        assertEquals("shelf_1001", ((TextView) slot.findViewById(R.id.commend_book_title_txt)).getText().toString());
        Drawable d = ((ImageView) slot.findViewById(R.id.img)).getDrawable();
        assertTrue(d instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) d).getBitmap();
        assertEquals(120, bmp.getWidth());
        assertEquals(40, bmp.getHeight());
    }
}
