package com.torsaza.framework.os.android.ui.main.config;

import static android.telephony.TelephonyManager.*;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Static helpers for display, brightness, screen timeout, network and package checks; the Method
 * fields cache reflective lookups across calls.
 */
public class AndroidHardware {
    private static Method  getLayerType;
    
    private static Method  setLayerType;
    
    /**
     * Indicates that the view does not have a layer.
     * 
     * @see #LAYER_TYPE_SOFTWARE
     * @see #LAYER_TYPE_HARDWARE
     */
    @SuppressLint("NewApi")
    public static final int LAYER_TYPE_NONE     = 0;
    
    /**
     * <p>
     * Indicates that the view has a software layer. A software layer is backed by a bitmap and causes the view to be
     * rendered using Android's software rendering pipeline, even if hardware acceleration is enabled.
     * </p>
     * <p>
     * Warning: Views with software layers must have a size equal or lesser than the GPU's maximum texture size.
     * </p>
     * 
     * @see #LAYER_TYPE_NONE
     * @see #LAYER_TYPE_HARDWARE
     */
    @SuppressLint("NewApi")
    public static final int LAYER_TYPE_SOFTWARE = 1;
    
    /**
     * <p>
     * Indicates that the view has a hardware layer. A hardware layer is backed by a hardware specific texture (
     * generally FBO for OpenGL hardware) and causes the view to be rendered using Android's hardware rendering
     * pipeline, but only if hardware acceleration is turned on for the view hierarchy. When hardware acceleration is
     * turned off, hardware layers behave exactly as {@link #LAYER_TYPE_SOFTWARE software layers}.
     * </p>
     * <p>
     * A hardware layer is useful to apply a specific color filter and/or blending mode and/or translucency to a view
     * and all its children.
     * </p>
     * <p>
     * Warning: This flag is not always supported by hardware accelerated rendering engines. When a view is attached to
     * a window, a hardware layer is created only if the hardware rendering engine advertises support for hardware
     * layers. When a view is detached from a window, the hardware layers advertised by the previous rendering engine
     * are automatically destroyed. If a hardware rendering engine is used but the hardware layer creation failed, the
     * view will automatically fall back to software rendering. A typical case where the hardware layer creation might
     * fail is when an OpenGL shader is compiled at runtime and contains too many instructions.
     * </p>
     * <p>
     * Warning: Views with hardware layers must have a size equal or lesser than the GPU's maximum texture size.
     * </p>
     * 
     * @see #LAYER_TYPE_NONE
     * @see #LAYER_TYPE_SOFTWARE
     */
    @SuppressLint("NewApi")
    public static final int                                    LAYER_TYPE_HARDWARE             = 2;
    
    /** 系统原有的屏幕超时时间 */
    public static int                                SystemScreenSupent              = -1;                                              //-1 表示未获取到系统设置
    
    /**
     * The PERM_ byte arrays are decoded once at class load and turned into permission names by
     * check.
     */
    public final static byte[]                       PERM_INTERNET                   = Base64
                                                                                             .decode("YW5kcm9pZC5wZXJtaXNzaW9uLklOVEVSTkVU");
    
    private static Method 									   isLayoutSizeAtLeast; 
    
    public static final byte[]                       PERM_READ_PHONE                 = Base64
                                                                                             .decode("YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=");
    
    private static Method  isHardwareAccelerated;
    
    private static Method  canvasIsHardwareAccelerated;
    
    @SuppressLint("NewApi")
    public static final byte[]                       PERM_WRITE_SETTING              = Base64
                                                                                             .decode("YW5kcm9pZC5wZXJtaXNzaW9uLldSSVRFX1NFVFRJTkdT");
    /**
     * 获取显示设备的密度，平板设备上为 density 的两倍
     * 
     * @param activity
     * @return
     */
    public static float getDensity(Activity activity) {
        final float density = (getDisplayMetrics(activity)).density;
        float adjust = 1;
        // On tablets the reported density is doubled, so sizes scaled by it come out twice as
        // large on those devices.
        if (isTabletDevice(activity)) {
            adjust = 2;
        }
        return density * adjust;
    }
    
    /**
     * 判断当前设备是否为平板电脑
     * @return
     */
    public static boolean isTabletDevice(Context context) {
        // Below API 11 the method always returns false.
        if (android.os.Build.VERSION.SDK_INT >= 11) { // honeycomb
            Configuration conf = context.getResources().getConfiguration();
                try 
                { 
                    // The reflective lookup is cached in a static field; the lookup is repeated
                    // only while it is still null.
                    if (isLayoutSizeAtLeast == null)
                        isLayoutSizeAtLeast = conf.getClass().getMethod("isLayoutSizeAtLeast", int.class); 
                    // Any exception or Error from reflection is printed and treated as not a
                    // tablet.
                    Boolean r = (Boolean) isLayoutSizeAtLeast.invoke(conf, Configuration.SCREENLAYOUT_SIZE_XLARGE); 
                    return r; 
                }  
                catch (Exception x)
                { 
                    x.printStackTrace(); 
                }catch(Error e){
                    e.printStackTrace();
                }
        }
        return false;
    }
    
    
    /**
     * 获取版本号
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        // Constant version code; context is ignored.
        return 75400;
    }

    /**
     * 获取版本名称
     * @param context
     * @return
     */
    public static String getVersion(Context context) {
        return ApplicationInfo.versionName;
    }

    /**
     * 将窗口设置为全屏或取消全屏
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @param fullScreen
     *            指定是否需要全屏，若要全屏，则该参数为 true ，否则为 false
     */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * 判断 Activity 窗口是否为横屏
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @return 若该窗口为横屏，则返回 true ，否则返回 false
     */
    public static boolean activityIsLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    /**
     * 获取 Activity 窗口屏幕方向
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @return 横屏返回 3，竖屏返回 2，其他情况返回 1
     */
    public static int getActivityOrientation(Activity activity) {
        int rotation = 0;
        // Maps requested orientation to the 3/2/1 codes that setActivityOrientation accepts back.
        switch (activity.getRequestedOrientation()) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            rotation = 3;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            rotation = 2;
            break;
        default:
            rotation = 1;
            break;
        }
        return rotation;
    }
    
    /**
     * 改变 Activity 窗口的屏幕方向
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @param newOrientation
     *            该窗口期望的屏幕方向
     */
    public static void setActivityOrientation(Activity activity, int newOrientation) {
        // Values other than 1, 2 and 3 leave the orientation unchanged.
        switch (newOrientation) {
        case 3:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case 2:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 1:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;
        }
    }
    
    /**
     * 获取 Activity 设置的亮度
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @return 若有效获取设定值，则返回亮度值，否则返回 -1
     */
    public static float getActivityBrightness(Activity activity) {
    	float f = -1;
    	try {
    	    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    	    // A window that never set its own brightness reports the platform's negative "no
    	    // override" value, which callers see the same as the failure value -1.
    	    f = lp.screenBrightness;
    	}
    	catch (Error | Exception e) {
    		f= -1;
    	}
        return f;
    }
    
    public static boolean isAutoBrightness(Activity aContext){
    	boolean automicBrightness = false;
    	try {
			// If the mode setting is missing, manual brightness is assumed.
			automicBrightness = Settings.System.getInt(aContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
    	return automicBrightness;
    }
    
    public static float getSystemBrightness(Activity activty) {
    	float f;
    	try {
    	    int systemBrightness = android.provider.Settings.System.getInt(
    	            activty.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    	    // System brightness 0–255 is scaled to 0–1: 128 gives about 0.502. Any failure returns
    	    // -1.
    	    f = systemBrightness * (1 / 255.0f);
    	}
    	catch (Error | Exception e) {
    		f= -1;
    	}
        return f;
    }
    
    /**
     * 设置 Activity 的屏幕亮度
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @param brightnessLevel
     *            设定的亮度 值，范围在0-100之间；若范围不在此范围，则认为跟随系统亮度
     */
    public static void setActivityBrightness(Activity activity, int brightnessLevel) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (brightnessLevel >= 0 && brightnessLevel <= 100) {
            // Level 0–100 maps to 0.0–1.0, e.g. 40 gives 0.4; anything outside falls back to
            // system brightness.
            lp.screenBrightness = brightnessLevel / 100.0f;
        }
        else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // 使用系统亮度
        }
        activity.getWindow().setAttributes(lp);
    }

	/**
	 * paramInt is on the 0–255 scale, unlike setActivityBrightness; in automatic mode the value is
	 * ignored and the window follows the system.
	 */
	public static void setBrightness(Activity activity, int paramInt) {

        if (!isAutoBrightness(activity)) {
            WindowManager.LayoutParams localLayoutParams2 = activity.getWindow().getAttributes();
            // 255 gives 1.0, 64 gives about 0.25; values outside 0–255 are not clamped.
            float f = (paramInt * (1 / 255.0F));
            localLayoutParams2.screenBrightness = f;
            activity.getWindow().setAttributes(localLayoutParams2);
        } else {
                setActivityBrightness(activity, -1);
        }
    }
    
    /**
     * 读取系统的屏幕超时时间，如果失败，则记为 -1
     * 
     * @param activity
     */
    public static void getScreenOffTimeOut(Activity activity) {
        // The result is stored in the static SystemScreenSupent rather than returned; -1 means the
        // setting could not be read.
        int SSupent = -1;
        try {
            SSupent = android.provider.Settings.System.getInt(activity.getContentResolver(),
                    android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (Settings.SettingNotFoundException localSettingNotFoundException) {
            SSupent = -1;
        }
        SystemScreenSupent = SSupent;
    }
    
    /**
     * 设置窗口是否保持屏幕常亮
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @param time
     *            > 0 时取消屏幕常亮，否则保持屏幕常亮
     */
    public static void setScreenOffTimeOut(Activity activity, int time) {
        // time only selects the keep-screen-on flag; its value is not applied as a timeout.
        if (time > 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    /**
     * 通用设置屏幕方式
     */
    public static void setScreenOffTimeOutNew(Activity activity, int type, int time) {
        try{
            // From Android M on, the call stops with a toast unless check reports the
            // PERM_WRITE_SETTING permission.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !check(activity, PERM_WRITE_SETTING)){
                ToastHelper.show(activity, "应用未被授予读取或写入系统设置权限");
                return;
            }
            // Types 0 and 1 change only this window's flag; types 2 and 3 both write the
            // system-wide timeout in milliseconds, and other values do nothing.
            switch (type) {
                case 0:
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 1:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 2:
                    android.provider.Settings.System.putInt(activity.getContentResolver(),
                            android.provider.Settings.System.SCREEN_OFF_TIMEOUT, time);
                    break;
                case 3:
                    android.provider.Settings.System.putInt(activity.getContentResolver(),
                            android.provider.Settings.System.SCREEN_OFF_TIMEOUT, time);
                    break;
            }
            
        }catch(Exception e){
            // Failures, including a rejected write to system settings, are printed and otherwise
            // ignored.
            e.printStackTrace();
        }
        
    }
    
    /**
     * 空实现
     * @param screenCanSuspend
     */
    public static void setSaveSysSeting(int screenCanSuspend){}
    
    
    
    /**
     * 获取当前窗口的宽度，单位为像素
     */
    public static int getScreenWidth(Activity activity) {
        // Uses the deprecated Display size, which may leave out system decorations.
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }
    
    /**
     * 获取当前窗口的高度，单位为像素
     */
    public static int getScreenHeight(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * 获取系统显示设备，即屏幕，的相关设置及信息
     * 
     * @param activity
     * @return 显示设备的相关设置及信息
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
    
    /**
     * Android 键盘的隐藏
     * 
     * @param activity
     *            要进行设置的窗口所在的 Activity
     * @param main
     *            获取键盘状态时需要使用的 View （通常为一控件）。
     */
    public static void hideSoftInputFromWindow(Activity activity, View main) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive only says the input method is in use, not that a keyboard is shown for main.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(main.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    
    /**
     * 判断wifi连接状态
     * 
     * @param context
     * @return
     */
    public static boolean networkIsWifi(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null active network, an unavailable one or any exception counts as not wifi.
            if (info != null) {
                if (info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 联网网络类型
     * 
     * @param context
     * @return 返回类型字符串（wifi,2g,3g,4g,unknown,other），无可用网络或异常时返回 null
     */
    public static String networkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Returns null for no network, for an unavailable one, and for types that are neither
            // wifi nor mobile.
            if (null != info && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                    return "wifi";
                else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                    // Mobile subtypes are grouped by generation; new subtypes fall into "other".
                    switch (info.getSubtype()) {  
                    case NETWORK_TYPE_1xRTT:  
                    case NETWORK_TYPE_CDMA:  
                    case NETWORK_TYPE_EDGE:  
                    case NETWORK_TYPE_GPRS:  
                        return "2g";
                    case NETWORK_TYPE_EVDO_0:  
                    case NETWORK_TYPE_EVDO_A:  
                    case NETWORK_TYPE_HSDPA:  
                    case NETWORK_TYPE_HSPA:  
                    case NETWORK_TYPE_HSUPA:  
                    case NETWORK_TYPE_IDEN:  
                    case NETWORK_TYPE_EVDO_B:  
                    case NETWORK_TYPE_EHRPD:  
                    case NETWORK_TYPE_HSPAP:  
                    case NETWORK_TYPE_UMTS:  
                    	return "3g";
                    case NETWORK_TYPE_LTE:  
                    	return "4g";
                    case NETWORK_TYPE_UNKNOWN: 
                    	return "unknown";
                    default:  
                    	return "other";
                    }
                }
            }
        } catch (Exception e) {
            // Errors are caught as well, so a missing constant on old platforms yields null rather
            // than a crash.
            return null;
        }catch (Error E) {
        	return null;
		}
        return null;
    }
    
    /**
     * 判断网络是否连接
     * 
     * @param context
     * @return
     */
    public static boolean networkIsAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();

            // 测试返回的info是否已经是null
            if (info != null) {
                // Connecting counts as available, so a request may still fail right after a true
                // result.
                return info.isConnectedOrConnecting();
            }
            else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 获取外部存储的根目录具体路径，<br>
     * 仅在外部SD卡存在且可写时才返回正确的结果
     * @return 对应的完整路径，若找不到，则返回 null
     */
    public static String getExternalStoragePath(){
        String state = Environment.getExternalStorageState();
        // Requires both a mounted state and a writable root; otherwise null is returned.
        if (Environment.MEDIA_MOUNTED.equals(state) 
        		&& Environment.getExternalStorageDirectory().canWrite()) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        // SDCard不存在或不能写入
        return null;
    }
    
    /**
     * 判断程序自身是否拥有相关权限
     * 
     * @param context
     * @return
     */
    @TargetApi(23)
    public static  boolean check(Context context, byte[] perm_b) {
        // The byte array is turned into a string with the platform default charset.
        String per = new String(perm_b);
        // Checks against this process's own pid and uid.
        boolean hasPer = (context.checkPermission(per, android.os.Process.myPid(), android.os.Process.myUid())) == PackageManager.PERMISSION_GRANTED;
        return hasPer;
    }
    
    /**
     * 在日志中输出虚拟机当前的空闲内存与总内存（单位 K）<br>
     */
    public static void dumpMemory(){
        long freeSize = Runtime.getRuntime().freeMemory() / 1024;
        long total = Runtime.getRuntime().totalMemory() / 1024;
        Log.e("Memeory Info", freeSize + "K/" + total + "K");
    }
    
    /**
     * 检测信号，总是返回 true
     */
    public static boolean checkSingnal(Activity activity){
        return true;
    }
    
    /**
     * 判断程序是否已经存在
     * @param mcontext
     *            上下文环境
     * @param pagekname
     *              程序的包名，该方法通过包名来判断是否存在
     * @return
     */
    public static boolean isAppExist(Context mcontext, String pagekname) {
        PackageManager manager = mcontext.getPackageManager();

        boolean isFind = false;

        // Lists every installed package and compares names ignoring case; package names are
        // case-sensitive on the platform.
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo pI = pkgList.get(i);
            if (pI.packageName.equalsIgnoreCase(pagekname)) {
                isFind = true;
                break;
            }
        }
        return isFind;
    }
    
    /**
     * 从asset获取指定路径的文件, 如果可以，则进行安装
     * @param mContext
     * @param assetPath
     */
    public static void installAssetsApk(Context mContext, String assetPath) {
        String path = retrieveApkFromAssets(mContext, assetPath);
        if (path != null)
            installApk(mContext, path);
    }
    
    private static void installApk(Context context, String path) {
        // The copied file is made world-readable so the package installer can open it through a
        // file URI.
        chmod("777", path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Plain file URIs to another app are rejected on newer platform versions with targetSdk 24
        // or higher.
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    public static void chmod(String permission, String path) {
        try {
            // The path is joined into one command string, so a path with spaces splits into
            // several arguments.
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static String retrieveApkFromAssets(Context context, String fileName) {
        InputStream stream;
        // Always the same file name, so each call overwrites the previous copy.
        String path = StorageService.getCacheDir() + "/temp_tuijian.apk";
        try {
            stream = context.getAssets().open(fileName);

            File file = new File(path);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
            while ((i = stream.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            // On any IO failure null is returned and installAssetsApk skips the install; streams
            // opened before the failure are left open.
            path = null;
        }
        return path;
    }

    /**
     * 打开指定 url 进行下载安装
     * @param context
     * @param Url
     */
    public static void istallUrlApk(Context context, String Url){
        Intent intent =new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The URL is handed to whatever app handles VIEW; if none does, startActivity throws.
        Uri content_url = Uri.parse(Url);  
        intent.setData(content_url);
        context.startActivity(intent);
    }


    /**
     * 兼容6.0判断权限方法
     *
     * @param permission
     * @param context
     * @return
     */
    public static boolean selfPermissionGranted(String permission, Context context) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            //判断版本
            int targetSdkVersion = info.applicationInfo.targetSdkVersion;
            // Below Android M the result stays true; a missing package or any exception also
            // leaves it true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Apps targeting below 23 get granted at install time, so the support checker is
                // used to see app-op revocations instead.
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    // targetSdkVersion >= 23, 使用原生 API 的权限判定
                    result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                } else {
                    // targetSdkVersion < 23, 使用 Support library 的权限判定
                    result = PermissionChecker.checkSelfPermission(context, permission)
                            == PermissionChecker.PERMISSION_GRANTED;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
