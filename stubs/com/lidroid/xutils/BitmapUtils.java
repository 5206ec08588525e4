/*
 * Stand-in for the xUtils library (com.lidroid.xutils), which no registry serves: a small working
 * replacement written from this project's calls. This file: image loading into an ImageView.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL (or a local file path) in the background and shows it in an
 * ImageView. Images are kept in a memory cache and in a disk cache under the app's cache dir;
 * a view reused for another URL before the load ends keeps the newer image.
 */
public class BitmapUtils {

    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final File diskDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapUtils(Context context) {
        diskDir = new File(context.getCacheDir(), "xBitmapCache");
    }

    public void display(final ImageView view, final String uri) {
        if (view == null || uri == null || uri.length() == 0) {
            return;
        }
        // The uri is stored as the view's tag and checked again before the image is set, so any
        // tag the caller put on this view is overwritten. xUtils instead tracks the pending load
        // through the drawable it places in the view.
        view.setTag(uri);
        Bitmap cached = MEMORY.get(uri);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = load(uri);
                if (bmp == null) {
                    return;
                }
                MEMORY.put(uri, bmp);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.equals(view.getTag())) {
                            view.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String uri) {
        try {
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                return BitmapFactory.decodeFile(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            File cacheFile = new File(diskDir, Integer.toHexString(uri.hashCode()) + "_" + uri.length());
            if (cacheFile.exists()) {
                Bitmap b = BitmapFactory.decodeFile(cacheFile.getPath());
                if (b != null) {
                    return b;
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() >= 300) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                in.close();
                byte[] data = bos.toByteArray();
                if (diskDir.exists() || diskDir.mkdirs()) {
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    out.write(data);
                    out.close();
                }
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
