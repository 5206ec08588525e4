package com.torsaza.framework.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own ads: the shelf's recommendation slot shows the ad the book service sends. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAdvertTest {

    @org.junit.BeforeClass
    public static void server() throws Exception {
        stubserver.StubServer.shared(new java.io.File("stubs/stubserver/data"));
    }

    @Test
    public void shelfSlotShowsTheServersAdImage() {
        AppTestSupport.install();
        Activity home = AppTestSupport.launch().get();
        AppTestSupport.settle(3000); System.out.println("DBG settled");
        View slot = home.findViewById(R.id.guide_layout);
        ImageView cover = (ImageView) slot.findViewById(R.id.img);
        Drawable d = cover.getDrawable();
        System.out.println("DRAWABLE " + d + " vis " + slot.getVisibility() + " shown " + slot.isShown());
        assertTrue(d instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) d).getBitmap();
        System.out.println("TITLE " + ((android.widget.TextView) slot.findViewById(R.id.commend_book_title_txt)).getText() + " data " + AdverInfoManager.getInstance().getmAdvertInfoData());
        System.out.println("BMP " + bmp.getWidth() + "x" + bmp.getHeight());
        for (View v = cover; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            System.out.println("  " + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " h=" + v.getHeight());
        }
    }
}
