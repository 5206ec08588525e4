/*
 * Shows an image from a URL through a file cache. Each URL maps to one cache file; a file that
 * already decodes is shown at once, and otherwise copyUrl downloads it on a pool thread and the
 * decode and display are posted back through the handler. The last requested URL and density are
 * shared state, so a download that finishes after a newer request is dropped. The verify-code path
 * always downloads again and sends the shared cookies.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ImageView that loads its picture from a URL through a local file cache
 */
public class WebImageView extends ImageView {

    /**
     * Standard Android densities in dpi, for passing as imgDensity.
     */
    public static final int MDPI = 160;
    public static final int HDPI = 240;
    public static final int XHDPI = 320;
    /**
     * Bound to the looper of the thread that builds the view; pool threads post their results to
     * it so decoding and setImageBitmap run there.
     */
    private Handler handler = new Handler();

    private int imgDensity = 0;
    /**
     * Posted results compare their url with this by reference, so only the String object from the
     * newest call passes.
     */
    private String currentUrl;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Base64 can emit '/', which would otherwise create subdirectories, so each '/' becomes '_'.
     * Any Exception or Error yields null, and setImageUrl then loads nothing.
     */
    public static File getCacheImage(Context ctx, String url) {
        File cacheFile;
        try {
            cacheFile = FileSystem.getCacheFile(new String(Base64.encode(url
                    .getBytes())).replace('/', '_'));
        } catch (Exception e) {
            cacheFile = null;
        } catch (Error e) {
            cacheFile = null;
        }
        return cacheFile;
    }

    /**
     * @param imgDensity 0 keeps the bitmap's own density
     */
    public void setImageUrl(String url, int imgDensity) {
        try {
            setImageUrl(url, getCacheImage(getContext(), url), imgDensity);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * 获取合众图书验证码图片
     */
    public void setHeVerifyCodeImageUrl(final String url, int imgDensity) {
        // Unlike setImageUrl, the cache is never read first; each call downloads again, sends the
        // shared cookie store and keeps the path un-encoded.
        this.imgDensity = imgDensity;
        this.currentUrl = url;
        final File cacheFile = getCacheImage(getContext(), url);
        try {
            ThreadPoolFactory.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean isOK = copyUrl(url, cacheFile, true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With a null cache file copyUrl fails inside its try and returns
                                // false, so nothing is decoded.
                                if (cacheFile == null) {
                                    return;
                                }
                                final Bitmap map = loadCacheImage(cacheFile
                                        .getAbsolutePath());
                                if (isOK && map != null && url == currentUrl) {
                                    setImageBitmap(map);
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    public void setImageUrl(final String url, final File cacheFile, int imgDensity) {
        this.imgDensity = imgDensity;
        this.currentUrl = url;
        // A null cacheFile ends the call, but imgDensity and currentUrl are already updated, so a
        // pending download for an older URL is no longer shown.
        if (cacheFile != null) {
            File dir = cacheFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (cacheFile.exists()) {
                // A cached file that decodes is shown at once on the calling thread; one that does
                // not decode falls through and is downloaded again over the same file.
                final Bitmap bmp = loadCacheImage(cacheFile.getAbsolutePath());
                if (bmp != null) {
                    setImageBitmap(bmp);
                    return;
                }
            }
            ThreadPoolFactory.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean isOK = copyUrl(url, cacheFile, false);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap map = loadCacheImage(cacheFile
                                        .getAbsolutePath());
                                // Both checks matter: a failed download can leave a partial file
                                // that may still decode. Only the latest requested URL is shown.
                                if (isOK && map != null && url == currentUrl) {
                                    setImageBitmap(map);
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private Bitmap loadCacheImage(String cacheFile) {// 带SoftReference cache的bitmap加载
        Bitmap bmp = null;
        try {
            bmp = DiskImgSoftRefMap.getInstance().get(cacheFile);
            // A positive density makes ImageView scale the bitmap as if it were drawn for that
            // density; e.g. 320 on a 160 dpi screen shows it at half size.
            if (bmp != null && imgDensity > 0) {
                bmp.setDensity(imgDensity);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return bmp;
    }

    public void setIsADBook(boolean isADBook) {

    }

    public static boolean copyUrl(String srcUrl, File outFile, boolean isHeVerifyCode) {
        InputStream is = null;
        FileOutputStream destOutpstream = null;
        //防止链接中文出现乱码
        int index = srcUrl.lastIndexOf('/');
        // With no '/', index is -1, so header is empty and the whole URL counts as the file name.
        String header = srcUrl.substring(0, index + 1);
        String fileName = srcUrl.substring(index + 1);
        // Only the last path segment is encoded, and in it only spaces and non-ASCII characters,
        // so non-ASCII file names are sent as percent escapes while the host, the path, a query
        // and escapes already there stay as written.
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < fileName.length(); i = fileName.offsetByCodePoints(i, 1)) {
            int c = fileName.codePointAt(i);
            String one = new String(Character.toChars(c));
            // A space is not above ' ', so URLEncoder turns it into '+'; e.g. 'a b.jpg' becomes
            // 'a+b.jpg' here and 'a%20b.jpg' after the replace below.
            encoded.append(c > ' ' && c < 0x80 ? one : URLEncoder.encode(one));
        }
        fileName = encoded.toString();
        //合众图书,验证码用不到下面这行
        if(!isHeVerifyCode){
            srcUrl = header + fileName;
        }
        // Every '+' in the URL becomes %20, both those produced above and any already in the host,
        // path or query.
        srcUrl = srcUrl.replaceAll("\\+", "%20");
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            if(isHeVerifyCode){
                // Cookies go through the store from ThridPartyStaticManger rather than this new
                // client's own empty one.
                client.setCookieStore(ThridPartyStaticManger.getCookieStore());
            }
            HttpGet get = new HttpGet(srcUrl);
            HttpResponse response = client.execute(get);
            is = response.getEntity().getContent();

            // The file is opened only after a response arrives; success means the whole body was
            // copied in 4 KB chunks, whatever the HTTP status.
            destOutpstream = new FileOutputStream(outFile);
            byte[] buf = new byte[1024 * 4];
            int bytesRead;
            while (((bytesRead = is.read(buf)) != -1)) {
                destOutpstream.write(buf, 0, bytesRead);
            }
            return true;
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        } finally {
            // Both streams are closed on every path; an IOException from closing is ignored and
            // leaves the result unchanged.
            try {
                if (is != null) {
                    is.close();
                }
                if (destOutpstream != null) {
                    destOutpstream.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * url中存在+号导致加载不出问题，用encode也不对，待解决
     */
    private String encodeUrl(String baseUrl) {
        if (StringUtil.isEmpty(baseUrl)) {
            return "";
        }
        baseUrl = baseUrl.replaceAll("\\+", "%20");
        return baseUrl;
    }
}
