package com.torsaza.framework.os.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * WiFi transfer, opened from the shelf's "more" menu (import books, WiFi) and used from a plain
 * HTTP client on 127.0.0.1 as a browser uses its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * Set by openWifi; stays null when a test never reaches the WiFi screen, and closeWifi checks
     * for that.
     */
    private ActivityController<? extends Activity> wifi;

    @After
    public void closeWifi() {
        if (wifi != null) {
            // Runs the rest of the lifecycle in order, so no test leaves a resumed WiFi screen
            // behind for the next one.
            wifi.pause().stop().destroy();
        }
    }

    @Test
    public void aBookUploadedFromTheBrowserReachesTheFolderAndTheShelfAndDeletingItTakesItOff() throws Exception {
        AppTestSupport.install();
        Activity home = AppTestSupport.launch().get();
        // The shelf gets 500 ms to settle so its more button and popup are ready before openWifi
        // clicks them.
        AppTestSupport.settle(500);
        String base = openWifi(home);

        // The root page must answer 200 and carry the screen's title text; the body is the assert
        // message, so a failure prints the page.
        String[] page = request("GET", base + "/", null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1], page[1].contains("WiFi传书"));

        File dir = new File(Environment.getExternalStorageDirectory(), "wifi books");
        dir.mkdirs();
        String folder = base + dir.getPath().replace(" ", "%20");
        String text = "第一章 无线\r\n书从电脑传到手机。\r\n--\r\n";
        String b = "----boundary42";
        // Hand-built multipart body: one part named file with filename wifi-book.txt, then the
        // closing boundary with a trailing --. The CRLF before the closing boundary belongs to the
        // delimiter, so the stored file must equal text exactly, including its own trailing CRLF.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"wifi-book.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--" + b + "--\r\n";
        String[] up = request("POST", folder + "/", "multipart/form-data; boundary=" + b, body);
        assertEquals("200", up[0]);
        File book = new File(dir, "wifi-book.txt");
        assertEquals(text, new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));

        // The shelf picks up the new file during the settle; shows only counts visible views.
        AppTestSupport.settle(1000);
        assertTrue(shows(home.getWindow().getDecorView(), "wifi-book"));

        // A POST to the folder with a query string and an empty body answers a listing in which
        // each entry has a name attribute.
        String[] xml = request("POST", folder + "?0.123456789", "text/plain", "");
        assertTrue(xml[1], xml[1].contains("name=\"wifi-book.txt\""));

        // renaming the folder takes the shelf's book along: a tap opens it in its new place
        File moved = new File(dir.getParentFile(), "wifi shelf");
        // Posted to the parent folder: act=3 carries the old and new folder names, each
        // base64-encoded and URL-encoded; the assertions that follow expect wifi books to become
        // wifi shelf.
        request("POST", base + dir.getParent() + "/", "application/x-www-form-urlencoded",
                "act=3&filename=" + base64("wifi books") + "&temprenamedata=" + base64("wifi shelf"));
        book = new File(moved, "wifi-book.txt");
        assertTrue(book.exists());
        AppTestSupport.settle(1000);
        // Tapping the shelf row starts a viewer whose ACTION_VIEW extra must be the book's new
        // path, which shows that the shelf entry followed the rename.
        AppTestSupport.click(findContaining(home.getWindow().getDecorView(), "wifi-book"));
        AppTestSupport.settle(300);
        assertEquals("file://" + book.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra(Intent.ACTION_VIEW));

        // Later requests must use the renamed folder's path.
        folder = base + moved.getPath().replace(" ", "%20");
        // act=1 with the file's base64 name and an empty temprenamedata is expected to remove both
        // the file and its shelf row.
        request("POST", folder + "/", "application/x-www-form-urlencoded", "act=1&filename=" + base64("wifi-book.txt") + "&temprenamedata=");
        assertFalse(book.exists());
        AppTestSupport.settle(1000);
        assertFalse(shows(home.getWindow().getDecorView(), "wifi-book"));
    }

    @Test
    public void aMissingFileAnswersNotFound() throws Exception {
        AppTestSupport.install();
        Activity home = AppTestSupport.launch().get();
        AppTestSupport.settle(500);
        String base = openWifi(home);
        // A file never written under external storage answers 404; request reads the error stream
        // for it, so no exception escapes.
        String[] r = request("GET", base + Environment.getExternalStorageDirectory().getPath() + "/none.txt", null, null);
        assertEquals("404", r[0]);
    }

    /** Shelf: "more", "import books", then "WiFi"; returns the address the screen shows. */
    private String openWifi(Activity home) {
        home.findViewById(R.id.ibtn_more).performClick();
        // The more button opens a popup window, and its content view is searched by text prefix
        // for the import entry.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(menu, "导入图书").performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // The import choice is a dialog holding a list; the item at position 1 is clicked with its
        // child view and id 1.
        ListView list = (ListView) findList(choice.getWindow().getDecorView());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Robolectric records the started intent instead of running it, so the test builds
        // WifiActivity from that same intent and brings it to resumed with setup.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WifiActivity.class.getName(), next.getComponent().getClassName());
        wifi = Robolectric.buildActivity(WifiActivity.class, next).setup();
        TextView address = (TextView) find(wifi.get().getWindow().getDecorView(), "http://");
        String a = address.getText().toString();
        return "http://127.0.0.1" + a.substring(a.lastIndexOf(':'));
    }

    /**
     * Encodes a name for the form fields: UTF-8 bytes to base64, then URL-encoding, so +, / and =
     * survive the form body. wifi books is 10 bytes, so its base64 ends in == and is sent as
     * %3D%3D.
     */
    private static String base64(String name) throws IOException {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(name.getBytes("utf-8")), "utf-8");
    }

    /**
     * Returns {status code as text, body as UTF-8}. A non-null body is sent with the given
     * Content-Type; with a null body no content is sent and the type is unused.
     */
    private static String[] request(String method, String url, String type, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A 10 s read timeout stops a server that never answers from hanging the test.
        c.setReadTimeout(10000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // Codes of 400 and above are read from the error stream because getInputStream throws for
        // them; getErrorStream may be null, which leaves the body empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        return new String[] {Integer.toString(code), bytes.toString("utf-8")};
    }

    /**
     * Depth-first search for the first TextView whose text starts with text; unlike
     * findContaining, it ignores visibility.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        return findContaining(v, text) != null;
    }

    /**
     * Depth-first search for a visible TextView containing text; a hidden ViewGroup is not
     * entered, so text inside hidden containers is not found.
     */
    private static View findContaining(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findContaining(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first ListView met in depth-first order, or null.
     */
    private static View findList(View v) {
        if (v instanceof ListView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findList(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
