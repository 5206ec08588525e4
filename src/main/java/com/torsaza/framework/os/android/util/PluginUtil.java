/*
 * Checks whether helper apps are installed at a minimum version code, offers a download of a
 * missing one through a tappable image dialog, and opens supported files in the viewer app through
 * an ACTION_VIEW intent. startPlugin is the entry point: it parses the path, accepts only a PDF
 * extension, then calls installPdfPlugin. That call shows the download dialog and returns true
 * when the app is missing or too old. Only when it returns false is the view URI built and the
 * activity started for a result. Downloads are handed to the shared DownloadService queue.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

/**
 * 开卷阅读器之插件管理
 */
public class PluginUtil {

    /**
     * Return codes of startPlugin: 0 for an empty or non-PDF path or any exception, 1 when the
     * install dialog was shown instead, 2 when the viewer activity was started.
     */
    public static final int RESULT_NOT_SUPPORTED = 0; //不支持
    public static final int RESULT_NOT_INSTALL   = 1;//未安装
    public static final int RESULT_OK            = 2;//已安装


    public static final String PLUGIN_NAME_COMIC  = "com.torsaza.comic";//开卷PDF插件
    public static final String PLUGIN_NAME_MX     = "com.readermate";//第三方搜书引擎


    public static final String PLUGIN_NAME_ALIPAY = "com.alipay.android.app";//支付宝插件
    public static final String PLUGIN_NAME_TENPAY = "com.tenpay.android.service";//腾讯财付通插件

    public static final String PLUGIN_NAME_PDF = "com.torsaza.comic";//开卷PDF插件



    /**
     * Minimum version codes passed to AndroidUtil.softwareHasInstalled; the PDF check uses the
     * same package as the comic check but needs the higher PLUGIN_VER_PDF.
     */
    public static final int PLUGIN_VER_COMIC  = 1000;
    public static final int PLUGIN_VER_MX     = 5900;
    public static final int PLUGIN_VER_ALIPAY = 8;
    public static final int PLUGIN_VER_TENPAY = 9;
    public static final int PLUGIN_VER_PDF    = 1200;

    public static boolean pluginComicHasInstalled(Context ctx) {
        return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_COMIC, PLUGIN_VER_COMIC);
    }

    public static boolean pluginPdfHasInstalled(Context ctx) {
        return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_PDF, PLUGIN_VER_PDF);
    }

    public static boolean pluginMxHasInstalled(Context ctx) {
        return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_MX, PLUGIN_VER_MX);
    }

    public static boolean pluginVoiceHasInstalled(Context ctx) {
        return AndroidUtil.voiceRecognitionInstantlled(ctx);
    }

    public static boolean pluginAlipayHasInstalled(Context ctx) {
        return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_ALIPAY, PLUGIN_VER_ALIPAY);
    }

    public static boolean pluginTenpayHasInstalled(Context ctx) {
        return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_TENPAY, PLUGIN_VER_TENPAY);
    }

    /**
     * Returns true when the dialog was shown, meaning the package is absent or below
     * PLUGIN_VER_PDF, and false when it is usable now; the null URL makes installPlugin build one
     * from NBSConstant.URL_PLUGIN_DOWNLOAD plus the apk name.
     */
    public static boolean installPdfPlugin(Context ctx) {
        return PluginUtil.installPlugin(ctx, PLUGIN_NAME_COMIC, null, "KingComic.apk", "开卷PDF插件", R.drawable.notify_pdf, PLUGIN_VER_PDF);
    }

    public static boolean installMxPlugin(Context ctx) {
        return PluginUtil.installPlugin(ctx, PLUGIN_NAME_MX, null, "MX.apk", "第三方搜书引擎", R.drawable.notify_moxiang, PLUGIN_VER_MX);
    }

    /**
     * Casts ctx to Activity, so a non-Activity context throws ClassCastException.
     */
    public static boolean installVoicePlugin(Context ctx) {
        return AndroidUtil.voiceSearchWithInstall((Activity) ctx, 0, true);
    }

    /**
     * Returns false without showing anything when the package is installed at minVerCode or later;
     * otherwise shows a dialog holding only the image and returns true at once, before the user
     * acts, since the download starts only when the image is tapped.
     */
    private static boolean installPlugin(final Context ctx, String packageName, final String downloadUrl, final String apkName, final String apkDesc, final int resNofityImg, int minVerCode) {
        boolean showNotify = false;
        if (!AndroidUtil.softwareHasInstalled(ctx, packageName, minVerCode)) {
            // 没有安装指定专业搜索引擎，或者版本过低，提示安装先
            // 提示可下载
            final AlertDialog dlg = new AlertDialog(ctx);
            final ImageView view = new ImageView(ctx);
            view.setImageResource(resNofityImg);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network only a prompt is shown and the dialog stays open, so the
                    // user can tap again after connecting.
                    if (!AndroidHardware.networkIsAvailable(ctx)) {
                        ApplicationInfo.youNeedToOpenNet(ctx);
                    } else {
                        // Example: apkName "MX.apk" with a null downloadUrl saves to the download
                        // dir plus "/MX.apk" and fetches URL_PLUGIN_DOWNLOAD + "MX.apk".
                        String savePath = StorageService.getAppDownloadDir() + "/" + apkName;
                        String url = downloadUrl;
                        if (url == null) {
                            url = NBSConstant.URL_PLUGIN_DOWNLOAD + apkName;
                        }
                        DownloadTask task = new DownloadTask(url, savePath, apkDesc);
                        DownloadService downMgr = DownloadService.instance();
                        // scheduleTask runs only after a successful add; when addTask refuses the
                        // task a long toast is shown and nothing is scheduled.
                        if (downMgr.addTask(task)) {
                            downMgr.scheduleTask();
                            Toast.makeText(ctx, ctx.getString(R.string.plug_in_download), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ctx, ctx.getString(R.string.search_page_download_task_exist), Toast.LENGTH_LONG).show();
                        }

                        // Closed in both branches once a download was attempted.
                        dlg.cancel();
                    }
                }
            });
            // These settings make the dialog show just the image and let a tap outside dismiss it.
            dlg.setCustomBackground(null);
            dlg.setView(view);
            dlg.setCanceledOnTouchOutside(true);
            dlg.clearBlurBehind();
            dlg.show();
            showNotify = true;
        }

        return showNotify;
    }

    public static boolean installTenpayPlugin(Context ctx) {
        return false;
    }

    /**
     * Decides support only by the extension of the parsed file path, compared case-insensitively,
     * so "a.pdf" and "A.PDF" pass while an empty path or a name without extension gives false;
     * startPlugin repeats the same test.
     */
    public static boolean isSupported(String fullPath) {
        boolean supported = false;
        if (!StringUtil.isEmpty(fullPath)) {
            KJFileUrl fileUrl = KJFileUrl.parse(fullPath);
            String name = FileInfo.getFileExeName(fileUrl.filePath);
            if (!StringUtil.isEmpty(name)) {
                supported = name.equalsIgnoreCase("PDF");
            }
        }

        return supported;
    }

    public static int startPlugin(Activity act, String fullPath, int reqCode) {
        int result = RESULT_NOT_SUPPORTED;
        if (!StringUtil.isEmpty(fullPath)) {
            // Any Exception or Error from parsing or launching is printed and the result stays
            // RESULT_NOT_SUPPORTED.
            try {
                KJFileUrl fileUrl = KJFileUrl.parse(fullPath);
                String name = FileInfo.getFileExeName(fileUrl.filePath);
                if (!StringUtil.isEmpty(name) && name.equalsIgnoreCase("PDF")) {
                    // The viewer receives getRealFilePath, not the raw fullPath.
                    String filePath = fileUrl.getRealFilePath();

                    // installPdfPlugin doubles as the install check: true means the dialog was
                    // shown and nothing is launched.
                    if (installPdfPlugin(act)) {
                        result = RESULT_NOT_INSTALL;
                    } else {
                        PluginUtil.startPdfPlugin(act, filePath, reqCode);
                        result = RESULT_OK;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static void startPdfPlugin(Activity act, String filePath, int reqCode) {
        PluginUtil.startComicPlugin(act, "PDF", filePath, null, reqCode);
    }

    public static void startComicPlugin(Activity act, String formatName, String filePath, String innerPath, int reqCode) {
        // Only PDF, CBZ, CBR, ZIP, RAR and DIR, in any case, are launched; other formats return
        // silently.
        if (!formatName.equalsIgnoreCase("PDF") && !formatName.equalsIgnoreCase("CBZ")
                && !formatName.equalsIgnoreCase("CBR") && !formatName.equalsIgnoreCase("ZIP")
                && !formatName.equalsIgnoreCase("RAR")) {
            if (!formatName.equalsIgnoreCase("DIR")) {
                return;
            }
        }

        // Failures while starting the activity are swallowed, so the caller cannot tell whether
        // the viewer opened.
        try {
            Intent in = new Intent();
            in.setAction(Intent.ACTION_VIEW);
            in.addCategory(Intent.CATEGORY_DEFAULT);

            String url;
            // Example: filePath "/sd/a b.pdf" with no innerPath gives id=%2Fsd%2Fa%20b.pdf; a
            // non-empty innerPath adds an encoded &p= parameter.
            if (StringUtil.isEmpty(innerPath)) {
                url = "krc://comic:2020/view?id=" + Uri.encode(filePath);
            } else {
                url = "krc://comic:2020/view?id=" + Uri.encode(filePath) + "&p=" + Uri.encode(innerPath);
            }

            // For DIR the id is rebuilt from FileInfo.convertPath(filePath, innerPath) and no p
            // parameter is sent, replacing the URL built above.
            if (formatName.equalsIgnoreCase("DIR")) {
                url = "krc://comic:2020/view?id=" + Uri.encode(FileInfo.convertPath(filePath, innerPath));
            }

            Uri data = Uri.parse(url);
            in.setData(data);

            // The result returns to act's onActivityResult under reqCode.
            act.startActivityForResult(in, reqCode);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }
}
