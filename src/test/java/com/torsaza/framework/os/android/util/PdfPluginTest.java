package com.torsaza.framework.os.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** PDF books are read by the PDF plugin app (PluginUtil), which the app offers when it is missing. */
@RunWith(RobolectricTestRunner.class)
public class PdfPluginTest {

    @Test
    public void aPdfIsHandedToThePluginAppWhenInstalledElseThePluginIsOffered() throws IOException {
        AppTestSupport.install();
        ActivityController<? extends Activity> home = AppTestSupport.launch();
        // Only a minimal PDF header and trailer, with no pages.
        File pdf = AppTestSupport.writeBook("manual.pdf", "%PDF-1.4\n%%EOF\n", "US-ASCII");

        // another app opens the PDF with this one: it joins the shelf and, with no plugin app,
        // the plugin is offered instead of the reader
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));
        AppTestSupport.settle(800);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The first ImageView in the dialog is the offer, identified by its notify_pdf drawable.
        ImageView plugin = find(offer.getWindow().getDecorView(), ImageView.class);
        assertEquals(R.drawable.notify_pdf, shadowOf(plugin.getDrawable()).getCreatedFromResId());
        // Nothing was started, so the reader did not open the PDF.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // taking the offer downloads the plugin app from the update host to the download folder
        plugin.performClick();
        File apk = new File(StorageService.getAppDownloadDir(), "KingComic.apk");
        // Polls up to 100 times, 100 ms each, for the downloaded file to appear.
        for (int i = 0; i < 100 && !apk.isFile(); i++) {
            AppTestSupport.settle(100);
        }
        assertArrayEquals(Files.readAllBytes(new File("stubs/stubserver/data/dl3/KingComic.apk").toPath()),
                Files.readAllBytes(apk.toPath()));

        // with the plugin app installed, the shelf's entry opens in it
        PackageInfo app = new PackageInfo();
        // Name and version equal the plugin's constants.
        app.packageName = PluginUtil.PLUGIN_NAME_PDF;
        app.versionCode = PluginUtil.PLUGIN_VER_PDF;
        shadowOf(home.get().getPackageManager()).installPackage(app);
        ListView shelf = home.get().findViewById(R.id.list_bookshelf);
        View row = shelf.getChildAt(0);
        // The shelf lists the PDF by its file name without the extension.
        assertEquals("manual", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        shelf.performItemClick(row, 0, shelf.getItemIdAtPosition(0));
        AppTestSupport.settle(500);
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(176, started.requestCode);
        assertEquals("krc://comic:2020/view?id=" + Uri.encode(pdf.getPath()), started.intent.getDataString());
        // and not in the reader as well
        assertEquals(started.intent, shadowOf(home.get()).getNextStartedActivity());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the class, or
     * null.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
