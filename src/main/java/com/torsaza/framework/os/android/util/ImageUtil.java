/*
 * Decodes bitmaps within memory limits and uploads a bitmap as a multipart JPEG. File decoding
 * reads only the image bounds first, picks a power-of-two sample size from them, then decodes for
 * real. uploadImage compresses and posts on a worker thread through postImage. It then always
 * reports back through a Handler on the main looper, so callback methods run on the UI thread.
 * Both a thrown exception and a non-2xx status reach the callback as the same -103 failure.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers: decoding resources and files at a size that fits, and uploading an image to
 * the book service.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /** Decodes a drawable resource in RGB_565, which halves the memory of opaque covers. */
    public static Bitmap readBitMap(Resources res, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 has no alpha channel, so transparent areas of the resource are not kept.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(res, resId, opt);
    }

    /** Decodes an image file scaled down to fit the screen. */
    public static Bitmap decodeNormalBitmapFromFile(Context ctx, String path) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Uses the full screen size in pixels as the target, so the result is at least
        // screen-sized when the source is large enough.
        return decodeBitmapFromFile(path, dm.widthPixels, dm.heightPixels);
    }

    /**
     * Decodes an image file at the largest power-of-two reduction that still covers reqWidth by
     * reqHeight; null when the file is no image.
     */
    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode fills only outWidth and outHeight and allocates
        // no pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int sample = 1;
        // A zero or negative target keeps sample 1, decoding at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles while the next halving still covers both sides: a 4000x3000 image for
            // 1000x700 goes 1 to 2 to 4 (1000x750), and stops there because 4000/8 is below 1000.
            while (opt.outWidth / (sample * 2) >= reqWidth && opt.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        opt.inJustDecodeBounds = false;
        // The flag must be cleared again, or the second decode would also return no bitmap.
        opt.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opt);
    }

    /**
     * Uploads the bitmap as a JPEG file (multipart form field "file") to url in the background.
     * The service's reply goes to callback.OnParse on the main thread, a failed request to
     * onFailed with code -103.
     */
    public static void uploadImage(Context ctx, final Bitmap bitmap, final String url,
            final NBSApiCallback callback) {
        // Built on the calling thread but bound to the main looper, so results reach the main
        // thread whichever thread called uploadImage.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("upload-image") {
            @Override
            public void run() {
                String reply = null;
                try {
                    // Any exception from compression or the connection is caught here and leaves
                    // reply null.
                    reply = postImage(bitmap, url);
                } catch (Exception e) {
                    MLog.e("ImageUtil", "upload failed: " + e);
                }
                // A final copy is needed so the anonymous Runnable can capture the reply.
                final String result = reply;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback the upload still happens and the reply is discarded.
                        if (callback == null) {
                            return;
                        }
                        // Null stands for both an exception and a non-2xx status.
                        if (result == null) {
                            callback.onFailed(new NBSError(-103, "图片上传失败"));
                        } else {
                            callback.OnParse(result);
                        }
                    }
                });
            }
        }.start();
    }

    private static String postImage(Bitmap bitmap, String url) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The whole JPEG at quality 85 is built in memory before the connection opens.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // The millisecond time makes the boundary vary from call to call, lowering the chance that
        // it occurs inside the JPEG bytes.
        String boundary = "----torsaza" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Body layout: opening boundary, part headers, a blank line, the JPEG bytes, then the
            // closing boundary ending in "--". writeBytes keeps only the low byte of each char, so
            // these header texts must stay ASCII.
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n");
            out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
            jpeg.writeTo(out);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.flush();
            out.close();
            // Waits for the server's reply; the read timeout here is 30 s, twice the connect
            // timeout.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Disconnects on every path; exceptions still propagate to run(), which logs them.
            conn.disconnect();
        }
    }
}
