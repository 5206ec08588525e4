/*
 * Acts as the Android Application for the reader app and as a static hub of shared state and
 * helpers. onCreate registers payment channels in AppManager, creates the shared NBSApi, turns on
 * the crash handler only when the stored logConfig is not "0", and switches three NBSConstant URLs
 * to their HTTPS forms. The static fields (viewer setting, local and cloud read histories, current
 * document, app context, bookshelf page) are shared by every screen and replaced by the load, sync
 * and restore helpers. startService must run first, with an Activity, because it sets appContext,
 * scales display constants and starts the DRM, storage, download, profile and message services.
 * stopService clears appContext again, so helpers that use it only work between the two calls. The
 * remaining helpers open books by resolving names against the read histories, check login, show
 * network prompts and read stored chapter data through StorageService.
 */
package com.torsaza.framework.os.android.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.tool.ToolConstant;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.tool.DragHelperConstant;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.recharge.PayChannal;
import com.torsaza.framework.os.android.net.util.OpenFailedReason;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.service.MarqueeMsgService;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.UserGuideTipHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.DiskImgSoftRefMap;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.AssetFileDescriptorContext;
import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApplicationInfo extends Application {

    public static final String HTTP_UPDATWE_XML = "www.novelapp.example";
    public static final String HTTP_API2 = "api2.novelapp.example";
    private static final String HTTP_TAPI2 = "tapi2.novelapp.example";
    private static final String HTTP_CITY = "city.novelapp.example";
    public static final String HTTP_BOOK2 = "book2.novelapp.example";

    public static Object lock1 = new Object();
    public static Object lock2 = new Object();
    /**
     * Shared viewer settings: loadConfig fills this object, syncSetting replaces it with a
     * viewer's object, and saveSetting persists whichever object is current.
     */
    public static ViewerSetting setting = new ViewerSetting();
    public static boolean exitToDesktop = false;
    public static IDocument doc = null;
    public static UserGuideTipHelper tips = null;
    public static long exitTime = -1L;
    /**
     * Default only; startService overwrites it with the value from AndroidHardware.getVersion.
     */
    public static String version = "75400";
    public static String channelID = "";
    public static String versionName = "7.54";
    /**
     * openReader searches this history for files with the KOT extension and the local history for
     * all others; loadCloud fills it for one logon id.
     */
    public static ReadHistory cloudHistory;
    public static ReadHistory history;

    public final static boolean DEBUG_MODE = false;
    public static ChannelInfo channel;

    public static ListDataModel listModel = null;
    public static boolean tempOnlineState;// 临时保存是否为在线
    public static Handler mprogressHandler;

    public static Handler batchChapterHandler;

    /**
     * Assigned only by initHTTPDNSService; it stays null until that method runs.
     */
    public static HttpDnsService mHttpDnsService;
    /**
     * Holds the host read by the most recent detectIfProxyExist call, and may be null when no
     * proxy is configured.
     */
    public static String mProxyHost;

    // 书城是否正在加载
    public static boolean loadingBookstore = false;
    // 个人中心是否正在加载
    public static boolean loadingUserPage = false;

    /**
     * Only one progress handler is kept, so each call replaces the previous one.
     */
    public static void setHandler(Handler h) {
        mprogressHandler = h;

    }

    public static void setBatchHandler(Handler h) {
        batchChapterHandler = h;
    }

    public static int inReadBookId = -1;// 阅读中的书籍id
    public static long readBookId = -1;

    public static OpenFailedReason openFailedReason;
    public static NBSApi nbsApi;

    public static final String APP_ID ="YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * 用于标记书籍是否读到了末尾
     */
    public static boolean EndPageFlag = false;

    /**
     * Declared volatile, so a reference written on one thread is visible to reads on other
     * threads.
     */
    public static volatile Activity torsazaApp;//TorsaZaApp实例，主页

    /**
     * Set from the Activity's application context in startService and cleared in stopService.
     * setBrightness and getAppPackageName dereference it, so they need startService to have run
     * first.
     */
    public static Context appContext;

    public static AllBookShelfRefactor nbookShelfPage;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded by the code that initApp calls.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    private void initApp() {

        payChannelConfig();

        // The null check keeps an existing NBSApi; startService and isLogined use the same lazy
        // creation, so the object stays shared.
        if (nbsApi == null) {
            nbsApi = new NBSApi();
        }

        initLogConfig();

        setHttpsDNSConfiguration(getApplicationContext());

    }

    /**
     * DNS配置
     *
     * @param ctx
     */
    private static void setHttpsDNSConfiguration(Context ctx) {
        // HttpDNS is marked unavailable and initHTTPDNSService is not called here, so hosts
        // resolve through normal system DNS while the URLs switch to HTTPS.
        AppManager.getInstance().isDnsAvailable = false;

        setHttpVisitSwitch(ctx);

        return;

    }

    /**
     * 初始化HttpDns服务
     *
     * @param context
     */
    private static void initHTTPDNSService(final Context context) {

        mHttpDnsService = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");
        // 存在代理时降级为普通DNS解析
        DegradationFilter filter = new DegradationFilter() {
            @Override
            public boolean shouldDegradeHttpDNS(String hostName) {
                // The filter calls detectIfProxyExist on every lookup, so each check also
                // refreshes mProxyHost. A true result makes the service fall back for that host.
                return detectIfProxyExist(context);
            }
        };
        mHttpDnsService.setDegradationFilter(filter);

        // These literals repeat the values of HTTP_API2, HTTP_UPDATWE_XML and HTTP_TAPI2 rather
        // than referring to the constants, so changing a constant does not change this list.
        ArrayList<String> hostlist = new ArrayList<String>(Arrays.asList("api2.novelapp.example",
                "www.novelapp.example", "tapi2.novelapp.example"));

        mHttpDnsService.setPreResolveHosts(hostlist);//预解析域名

        mHttpDnsService.setExpiredIPEnabled(true);//开启允许使用过期的IP.
    }

    /**
     * 切换为HTTPS访问地址
     *
     * @param ctx
     */
    private static void setHttpVisitSwitch(Context ctx) {
        // Only these three NBSConstant URL fields are replaced; any other URL field keeps its
        // value.
        AppManager.getInstance().isHttpsAvailable = true;

        NBSConstant.URL_WEBSITE = NBSConstant.URL_WEBSITE_HTTPS;
        NBSConstant.URL_WEBSITE_V3 = NBSConstant.URL_WEBSITE_V3_HTTPS;
        NBSConstant.URL_BOOK_STORE = NBSConstant.URL_BOOK_STORE_HTTPS;

        return;

    }

    public static boolean detectIfProxyExist(Context ctx) {
        boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        String proxyHost = "";
        int proxyPort = -1;

        if (IS_ICS_OR_LATER) {
            proxyHost = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            portStr = (portStr == null ? "-1" : portStr);
            proxyPort = Integer.parseInt(portStr);
        } else {
            proxyHost = Proxy.getHost(ctx);
            proxyPort = Proxy.getPort(ctx);
        }

        mProxyHost = proxyHost;

        // Both a host and a port are required. A null host or a port of -1 means no proxy.
        return !(proxyHost == null || proxyPort == -1);
    }


    /**
     * 配置support的支付渠道
     */
    private void payChannelConfig() {
        // Adds eight PayChannal entries to the AppManager singleton in this order; the ids are
        // passed exactly as written.
        AppManager manager = AppManager.getInstance();
        manager.addChannel(new PayChannal(9));
        manager.addChannel(new PayChannal(10));
        manager.addChannel(new PayChannal(11));
        manager.addChannel(new PayChannal(15));
        manager.addChannel(new PayChannal(17));
        manager.addChannel(new PayChannal(16));
        manager.addChannel(new PayChannal(18));
        manager.addChannel(new PayChannal(19));
    }


    /**
     * 判断当前是否为主进程
     */
    private boolean shouldInit() {
        // Returns true only when a running process has both this pid and a name equal to the
        // package name. A secondary process such as "pkg:remote" has a different name, so it gives
        // false.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 设置亮度跟随系统
     */
    public static void setBrightness() {
        try {
            // Reads the system SCREEN_BRIGHTNESS setting and applies that value to every activity
            // on the ActivityStack. If the setting is missing, the SettingNotFoundException is
            // caught and the theme steps below are skipped.
            int mode = android.provider.Settings.System.getInt(appContext.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            for (Activity activity : ActivityStack.getInstance().mActivities) {
                AndroidHardware.setBrightness(activity, mode);
            }

            // The day theme takes the current theme's padding, and readingFontMode 0 selects day
            // mode (getDayOrNeightMode then returns false). applyTheme receives a clone rather
            // than the stored day-theme object.
            Theme txtTheme = setting.txtDayTimeTheme;
            txtTheme.padding = setting.txtTheme.padding;
            setting.globSetting.readingFontMode = 0;

            // 更新UI
            ThemePage.CUR_SEL_ID = txtTheme.id;

            if (txtTheme != null && setting != null) {
                // The global screenLight changes only when the theme has a positive value; 0 or
                // below keeps the current global brightness.
                if (txtTheme.screenLight > 0) {
                    setting.globSetting.screenLight = txtTheme.screenLight;
                }

                setting.applyTheme((Theme) txtTheme.clone(), false);
                StorageService.instance().saveSetting(setting);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 判断当前阅读样式 日间  0/夜间 1
     *
     * @return
     */
    public static boolean getDayOrNeightMode() {
        ViewerSetting setting = ApplicationInfo.setting;
        // Returns true only when readingFontMode is 1, which the doc comment calls night mode. The
        // value 0 that setBrightness writes gives false.
        boolean isDayOrNeight = setting.globSetting.readingFontMode == 1;
        return isDayOrNeight;
    }


    /**
     * 启动服务
     */
    @SuppressWarnings("deprecation")
    public static void startService(Context ctx) {
        // ctx must be an Activity, because getDensity, getDisplayMetrics and getScreenOffTimeOut
        // below cast it to one.
        version = AndroidHardware.getVersion(ctx);
        // The channel is set here; the update check needs it to fetch its description.
        if (channel == null) {
            channel = ChannelInfo.ofApp();
        }

        // 启动异常处理服务
        CrashHandler.startService(ctx);

        // 初始化网络接口
        if (nbsApi == null) {
            nbsApi = new NBSApi();
        }

        if (tips == null) {
            tips = new UserGuideTipHelper();
        }

        // 显示参数自适应
        if (setting != null) {
            // Each size adds 0.5 before the int cast, which rounds to the nearest pixel. For
            // density 1.5: MAX_FONT_SIZE is 60 (then capped at THE_MAX_FONT_SIZE), MIN_FONT_SIZE
            // is 15, TOUCH_SLOP is 24, MoveTolerance is 6, and the phone shadows are 4.5+0.5=5 and
            // 10.5+0.5=11.
            float density = AndroidHardware.getDensity((Activity) ctx);
            setting.initTxtTheme(density);
            ViewerSetting.Constant.MAX_FONT_SIZE = (int) (40.0F * density + 0.5F);
            ViewerSetting.Constant.MIN_FONT_SIZE = (int) (10.0F * density + 0.5F);
            if (ViewerSetting.Constant.MAX_FONT_SIZE > ViewerSetting.Constant.THE_MAX_FONT_SIZE) {
                ViewerSetting.Constant.MAX_FONT_SIZE = ViewerSetting.Constant.THE_MAX_FONT_SIZE;
            }

            ToolConstant.TOUCH_SLOP = (int) (16.0F * density + 0.5F);
            ToolConstant.DENSITY = AndroidHardware.getDisplayMetrics((Activity) ctx).density;
            DragHelperConstant.MoveTolerance = (int) (4.0F * density + 0.5F);

            if (AndroidHardware.isTabletDevice(ctx)) {
                // Tablets get fixed pixel shadow widths that do not scale with density.
                DragHelperConstant.ShadowWidthLight = 4;
                DragHelperConstant.ShadowWidthBold = 8;
            } else {
                DragHelperConstant.ShadowWidthLight = (int) (3.0F * density + 0.5F);
                DragHelperConstant.ShadowWidthBold = (int) (7.0F * density + 0.5F);
            }
        }

        // DRM, storage and download start before the profile and marquee services; the existing
        // note says the marquee service needs storage. stopService stops download, storage and DRM
        // in the reverse order.
        DRMService.startService(ctx);
        StorageService.startService(ctx);
        DownloadService.startService(ctx);
        UserProfileManageService.startService();
        // Starts the cloud message service (it needs storage and the book service client,
        // both started above).
        MarqueeMsgService.getInstance().startService(ctx);

        Locale locale = ctx.getResources().getConfiguration().locale;
        TextEncoding.init(locale);

        // The application context is stored rather than the Activity, so this static field does
        // not keep a screen alive.
        appContext = ctx.getApplicationContext();

        FileSystem.CACHE_PATH = StorageService.getCacheDir();
        // If the storage cache directory does not exist, an app-private directory named Cache is
        // used. A trailing slash is then appended in every case, so callers can add a file name
        // directly.
        if (!FileSystem.dirIsExist(FileSystem.CACHE_PATH)) {
            File dataDir = ctx.getDir("Cache", Context.MODE_WORLD_READABLE);
            FileSystem.CACHE_PATH = dataDir.getAbsolutePath();
        }
        FileSystem.CACHE_PATH += "/";

        //调用第三方启动检查
        ThridPartyStaticManger.getSmsFlag(ctx);
        //调用第三方配置检查
        ThridPartyStaticManger.getHeReaderConfigInfoByNet();
        AppManager.getInstance().getSmsYd(ctx);
        //获取屏幕超时时间
        AndroidHardware.getScreenOffTimeOut((Activity) ctx);


    }

    /**
     * 停止服务
     */
    public static void stopService() {
        // The memory-file cache is cleared first, then download, storage and DRM are stopped.
        // appContext is set to null, so getAppPackageName and setBrightness need startService
        // again before use.
        AssetFileDescriptorContext.MemoryFileLruCache.clearCache();

        DownloadService.stopService();
        StorageService.stopService();
        DRMService.stopService();



        DiskImgSoftRefMap.getInstance().free();
        CrashHandler.stopService();

        nbookShelfPage = null;
        appContext = null;
        UserProfileManageService.stopService();

    }

    /**
     * 初始化Activity运行环境，包括横竖屏，隐藏系统通知栏，动画效果设置
     *
     * @param act
     */
    public static void initActivityEnv(Activity act, int animation) {
        // 设置横竖屏
        if (setting != null) {
            // 判断是否是KingReaderApp 主页面
            if (act instanceof TorsaZaApp) {
                // Orientation is set only for the TorsaZaApp main screen. Other activities keep
                // their own orientation, and nothing here changes when setting is null.
                AndroidHardware.setActivityOrientation(act, setting.globSetting.screenMode);
            }
            // 是否显示系统通知栏
            if (setting.globSetting.showSysCaptionBar) {
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // 设置Activity动画效果
        if (animation != 0) {
            // 0 leaves the window's default animation unchanged.
            act.getWindow().setWindowAnimations(animation);
        }

    }

    /**
     * 加载配置信息
     */
    public static void loadConfig(Context ctx) {
        // StorageService.startService returns the storage instance used here. If it returns null,
        // setting keeps its current values.
        StorageService storageService = StorageService.startService(ctx);
        if (storageService != null) {
            storageService.loadSetting(setting);
        }
    }

    /**
     * 加载阅读历史
     */
    public static void loadHistory(Context ctx) {
        StorageService storageService = StorageService.startService(ctx);
        if (storageService != null) {
            history = storageService.loadReadHistory();
        }
    }

    /**
     * 加载云收藏(logonid希望携带进来)
     */
    public static void loadCloud(Context ctx, String logonId) {
        StorageService storageService = StorageService.startService(ctx);
        if (storageService != null) {
            // Each logon id has its own cloud history, so this call replaces cloudHistory with the
            // one for logonId.
            cloudHistory = storageService.loadCloudReadHistory(logonId);
        }
    }

    /**
     * 保存配置信息
     */
    public static void saveSetting() {
        // Does nothing when setting is null or storage is not running, for example after
        // stopService.
        if ((setting != null) && (StorageService.instance() != null)) {
            StorageService.instance().saveSetting(setting);
        }
    }

    /**
     * 同步配置信息
     */
    public static void syncSetting(KJViewer v) {
        if (v != null) {
            // Assigns the viewer's own objects, not copies, so later changes made through the
            // viewer are also seen through these statics.
            history = v.readHis;
            setting = v.setting;
        }
    }

    /**
     * 清空数据库
     */
    public static void clearDB() {
        StorageService storageService = StorageService.instance();
        if (storageService != null) {
            storageService.clearDB();

            // The history is reloaded after the clear, so the static field matches the emptied
            // database instead of the stale list.
            history = storageService.loadReadHistory();
        }
    }

    /**
     * 恢复配置信息
     */
    public static void restore(Context ctx) throws Exception {
        // 保存配置信息
        saveSetting();

        // Order: save the current setting, wait 2 s, restore, clear the cloud table, mark sync
        // ready, stop storage, wait 1 s, restart it, then reload the setting and history. The two
        // sleeps block the calling thread for at least three seconds, and an interrupt is thrown
        // to the caller.
        Thread.sleep(2 * 1000);

        StorageService.restore(ctx);
        StorageService.instance().clearCloudTable();
        SyncUtil.getInstance().setSyncReady();// 恢复后再次让云与本地同步

        StorageService.stopService();

        Thread.sleep(1 * 1000);

        StorageService.startService(ctx);

        StorageService storageService = StorageService.instance();
        if (storageService != null) {
            storageService.reloadSetting(setting);
            history = storageService.loadReadHistory();
        }
    }

    /**
     * 打开文件
     *
     * @param ctx      调用者
     * @param fileName 打开的文件名
     */
    public static boolean openReader(Activity ctx, String fileName) {
        boolean bRet = true;
        // Delegates with ischeckOnline set to false.
        openReader(ctx, fileName, false);

        return bRet;
    }

    /**
     * @param ctx
     * @param fileName
     * @param ischeckOnline
     * @return 文件名为空时返回false
     */
    public static boolean openReader(Activity ctx, String fileName, boolean ischeckOnline) {
        boolean bRet = true;
        if (StringUtil.isEmpty(fileName)) {
            bRet = false;
        } else {
            // When a history entry matches and the URL has no inner file path, the stored URL
            // replaces fileName. For example, "a.kot" found in cloudHistory launches the entry's
            // url with the entry's netBookId, while a missing entry falls back to a new BookUrl
            // built from fileName. The 102 is passed through as given.
            KJFileUrl kjurl = KJFileUrl.parse(fileName);
            String externName = FileInfo.getFileExeName(kjurl.filePath);
            BookUrl bookurl = null;
            if ("KOT".equalsIgnoreCase(externName)) {
                if (cloudHistory != null) {
                    bookurl = cloudHistory.find(new BookUrl(fileName));
                    if (bookurl != null) {
                        if (kjurl != null) {
                            if (StringUtil.isEmpty(kjurl.innerFilePath)) {
                                fileName = bookurl.url;
                            }
                        }
                    }
                }
            } else {
                if (history != null) {
                    bookurl = history.find(new BookUrl(fileName));
                    if (bookurl != null) {
                        if (kjurl != null) {
                            if (StringUtil.isEmpty(kjurl.innerFilePath)) {
                                fileName = bookurl.url;
                            }
                        }
                    }
                }
            }
            if (bookurl == null) {
                bookurl = new BookUrl(fileName);
            }
            TorsaZaLauncher.launch(ctx, fileName, bookurl.netBookId, 102);
        }
        return bRet;
    }







    /**
     * 获取指定网址的信息(下载得到软件升级信息)
     */

    private static byte[] downloadSofewareUpdateInfo(String updateAddr) {
        byte[] data = null;
        try {
            URL updateURL = new URL(updateAddr);
            InputStream is = updateURL.openStream();
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The stream is read in 1 KB chunks until read returns -1. For 2500 bytes that is
            // 1024, 1024, 452, then -1. Any Exception or Error leaves data null, so callers
            // receive null instead of a partial array.
            int count = is.read(buffer);
            while (count >= 0) {
                bytestream.write(buffer, 0, count);
                count = is.read(buffer);
            }
            data = bytestream.toByteArray();
            bytestream.close();
            is.close();
        } catch (Error e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    public static boolean logined(Context ctx) {
        // Same as isLogined with no registId.
        return isLogined(ctx, null);
    }

    public static boolean isLogined(Context ctx, String registId) {
        boolean bRet = false;
        // Returns false without network. When the user is not already logged in, it starts
        // auto-login only if no login call is running and still returns false at once, because the
        // result of the login is not awaited.
        if (AndroidHardware.networkIsAvailable(ctx)) { // 确认联网的
            if (nbsApi == null) {
                nbsApi = new NBSApi();
            }
            // 是否已经登录???
            if (nbsApi.isLogin()) {
                Log.e("login", "nbsApi.isLogin() return :" + nbsApi.isLogin());
                bRet = true;
            } else {
                if (!nbsApi.loginIsCalling()) {
                    Log.e("berlin", ctx.toString());
                    // 自动登录或弹登录框
                    UserLogingRegisterManager user = new UserLogingRegisterManager(ctx);
                    user.doAutoLogin(registId);
                }
                SharedPreferenceUtils.inputSP(ctx, "recommendBook", "bookIds", "1019149,1253527,1205257");
            }
        }
        return bRet;
    }

    /**
     * 提示开启流量
     */
    public static void youNeedToOpenApnSetting(final Context ctx) {
        // ctx must be an Activity because of the cast. Confirm opens the APN settings screen, and
        // cancel only closes the dialog.
        UIFactory.showConfirmDlg((Activity) ctx, 0, R.string.need_to_open_2g_net, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg0 != null) {
                    arg0.dismiss();
                }
                ctx.startActivity(IntentActionUtil.getApnSetting());
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg0 != null) {
                    arg0.dismiss();
                }

            }
        });
    }

    /**
     * 提示开启wifi或者流量
     */
    public static void youNeedToOpenNet(final Context ctx) {
        // Same as youNeedToOpenApnSetting, except that confirm opens the general network settings.
        UIFactory.showConfirmDlg((Activity) ctx, 0, R.string.need_to_open_net, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg0 != null) {
                    arg0.dismiss();
                }
                ctx.startActivity(IntentActionUtil.getNetSetting());
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg0 != null) {
                    arg0.dismiss();
                }

            }
        });
    }

    /**
     * 设置云书架引导提示的显示
     */
    public static void setFlash(boolean isOnlinebook, boolean flag, Context ctx) {
        //如果提示已经消失，也不必执行setCloudShelfVisible(false)
        if (!flag && tips == null) {
            return;
        }

        // The helper is created lazily, so a show request works even before the tips helper
        // exists.
        if (tips == null) {
            tips = new UserGuideTipHelper();
        }

        if (nbookShelfPage != null && flag) {
            // 在线书籍打开时隐藏云书架引导，本地书籍打开时显示
            boolean cloud = true;
            // With cloud fixed at true, this reduces to !isOnlinebook: an online book gives false
            // and hides the guide, and a local book gives true and shows it.
            flag = (isOnlinebook && !cloud) || (!isOnlinebook && cloud);
        }
        tips.setCloudShelfVisible(flag, ctx);
    }

    /**
     * 访问百度后打开UserOSActivity
     */
    public static void pngBaidu(final Context ctx) {
        // The timeout is 15000 ms. UserOSActivity opens on both failure and success, so the
        // request only delays the screen and never blocks it.
        HttpUtils http = new HttpUtils(15000);
        http.send(HttpRequest.HttpMethod.POST, "http://m.baidu.com", new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String msg) {
                UserOSActivity.open(ctx);
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                UserOSActivity.open(ctx);
            }
        });
    }

    /**
     * 加载书籍章节目录
     */
    public static NBSBookVolumeSet loadVolums(String bookId, String userId, int start, int limit) {
        NBSBookVolumeSet bvs = null;

        StorageService storageService = StorageService.instance();
        // Requires StorageService to be started; start and limit are passed straight through to
        // the paged query.
        bvs = storageService.findBookVolums(bookId, userId, start, limit);

        return bvs;
    }

    /**
     * 得到数据库的Vct
     */
    public static int getBookVct(long bookId) {
        int vct = -1;

        StorageService storageService = StorageService.instance();
        // Needs nbsApi to be set because the lookup is keyed by its user name. The result is -1
        // when there is no mark or vct is empty; for example, a vct of "12" returns 12.
        BookNetMark bookNetMark = storageService.getBookNetMark(nbsApi.getUserName(), bookId);
        if ((bookNetMark != null) && !StringUtil.isEmpty(bookNetMark.vct)) {
            vct = Integer.parseInt(bookNetMark.vct);
        }
        return vct;
    }


    /**
     * 读取logConfig配置
     */
    private void initLogConfig() {

        //如果logConfig配置为0，则直接return，此时log debug开关是关闭状态,反之打开

        String logConfig = SharedPreferenceUtils.getSP(this, "com.torsaza.framework", "logConfig", "0");
        // A missing key reads as "0", so the crash handler is off by default, and any other stored
        // value turns it on.
        if (TextUtils.equals("0", logConfig)) {
            return;
        }

        //crashHandler是一个单例
        CrashHandler crashHandler = CrashHandler.getInstance();

        //注册crashHandler
        crashHandler.init(this);
    }

    public static String getAppPackageName() {
        // Throws if called while appContext is null, that is, before startService or after
        // stopService.
        return appContext.getPackageName();
    }

}
