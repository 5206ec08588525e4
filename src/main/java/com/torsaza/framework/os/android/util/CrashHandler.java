/*
 * Records crash and network-error entries as JSON, appends them to a log file on external storage
 * with a marker after each one, and later reads them back as one upload payload. One shared
 * instance becomes the process-wide default uncaught-exception handler when startService finds a
 * log config other than "0" and no stored context. On an uncaught exception it records the error
 * through dealWithExceptionNew, then passes it on to the handler it replaced. stopService puts
 * that handler back and clears the context so that startService can install again. String2JsonNew
 * reads the file through readFile, splits it on the marker and wraps the entries with a machine id
 * from getMachineId.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.service.LogUploadService;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UncaughtException捕获，在程序挂掉的时候组装设备信息和错误信息 此类采用单例模式
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * errorType codes returned by getErrorType; the value 0, used when op is empty, has no
     * constant of its own.
     */
    private static final int ERROR_TYPE_LOGSERVICE_TORSAZA = 1;
    private static final int ERROR_TYPE_LOGSERVICE_CHAPTERLIST = 2;
    private static final int ERROR_TYPE_LOGSERVICE_CHAPTER_CONTENT = 3;
    public static final String LOG_NULL = "0";                         //无日志可读取
    public static final String LOG_CRASH = "1";                        //读取崩溃日志上报移动大数据
    public static final String LOG_NET = "2";                          //读取网络错误日志上报移动
    public static final String LOG_CRASH_AND_NET = "3";                //网络错误日志与崩溃日志都存在（崩溃日志放在网络日志的前面）
    /**
     * The TYPE_* strings are the nettypes values that end up in the Errorreason text of an entry;
     * uncaughtException always passes TYPE_CRASH.
     */
    public static final String TYPE_CRASH = "crash";                   //操作导致的异常
    public static final String TYPE_NO_NOT_ERROR = "nonet";            //用户手动禁网或无网络链接状态下
    public static final String TYPE_NET_CODE_ERROR = "codeerror";      //网络请求完成，返回码错误情况
    public static final String TYPE_NET_ERROR = "neterror";            //网络请求完成，但由于网络断开或链接不上服务器导致的错误
    public static final String TYPE_NET_EXCEPTION = "exception";       //网络请求过程中发生数据转换错误
    public static final String TYPE_ERROR_REPONSE = "reponseerror";	   // 服务器错误响应，出错提醒，code不为0
    public static final String TYPE_NET_TIMEOUT = "timeout";			  //  超时
    public static final String TYPE_CANCLE_REQUEST_ERROR = "requestcancel"; //请求的channel被关闭了，撤销请求
    public static final String TYPE_NET_RESULT_NULL = "result_null";   //请求结果为null
    public static final String TYPE_UNKNOWN_ERROR = "unknownerror";        //请求的结果信息
    public static final String LOG_FILE = "log.txt";
    /**
     * Evaluated once, when the class loads; the trailing slash lets LOG_PATH + LOG_FILE form the
     * full file path.
     */
    public static final String LOG_PATH = Environment.getExternalStorageDirectory()
            .getPath() + "/KReader/log/";//写入的SD卡的文件路径

    /**
     * The handler that was the default before init ran; uncaughtException forwards to it and
     * stopService restores it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler INSTANCE = new CrashHandler();

    /**
     * Also acts as the installed flag: startService installs only while this is null, and
     * stopService sets it back to null.
     */
    private Context mContext;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the current default before replacing it, so the earlier handler is kept for
     * forwarding.
     */
    public void init(Context ctx) {
        mContext = ctx;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Installs the handler for the app (the reader's AndroidExceptionHandler service), once, and
     * only when the log configuration asks for it, as ApplicationInfo.initLogConfig does; then
     * uploads the log that is waiting, if any.
     */
    public static void startService(Context ctx) {
        // A missing logConfig value reads as the default "0", so by default nothing is installed;
        // the null check stops a second install while one is active.
        if (INSTANCE.mContext == null && !TextUtils.equals("0",
                SharedPreferenceUtils.getSP(ctx, "com.torsaza.framework", "logConfig", "0"))) {
            INSTANCE.init(ctx);
        }
        // The log an earlier run wrote goes to the log service, which deletes it once received.
        if (new File(LOG_PATH + LOG_FILE).exists()) {
            LogUploadService.getInstance().startUploadLog(ctx.getApplicationContext());
            LogUploadService.getInstance().upLoadLogNew();
        }
    }

    /** Puts back the handler that startService replaced. */
    public static void stopService() {
        // Restores only while this instance is still the default, so a handler set later by other
        // code is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == INSTANCE) {
            Thread.setDefaultUncaughtExceptionHandler(INSTANCE.mDefaultHandler);
        }
        INSTANCE.mContext = null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // An empty url leaves bookId, partId and chapterIndex blank and gives errorType 0;
        // ex.toString() gives the exception class name plus its message.
        dealWithExceptionNew(mContext, "", ex.toString(), TYPE_CRASH);
        // 交给系统默认处理器处理
        if (mDefaultHandler != null) {
            // Forwarding lets the earlier handler, usually the platform's, finish handling the
            // thread's death.
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 组装设备异常信息
     *
     * @param url       设备出错时的url地址
     * @param ex        设备异常：message
     * @param nettypes  异常类型
     */
    public static void dealWithExceptionNew(Context ctx, String url, String ex, String nettypes) {
        // The outer catch keeps any failure while gathering device data, for example from a null
        // ctx, from escaping this method or the crash handler.
        try {
            // An empty message records nothing.
            if (StringUtil.isEmpty(ex)) return;
            final String RAMAvailSize = RamUtil.getAvailMemory(ctx);
            JSONObject jobj = new JSONObject();
            String bookId = "";
            String partId = "";
            String oid = "";
            String op = "";
            try {
                // Values come from the url's query parameters; for a missing key get returns null,
                // and Android's JSONObject.put with a null value leaves that key out.
                if (!StringUtil.isEmpty(url)) {
                    Map<String, String> maps = AndroidUtil.getUrlParams(url);
                    if (maps != null) {
                        bookId = maps.get("bid");
                        partId = maps.get("vid");
                        oid = maps.get("oid");
                        op = maps.get("op");
                    }
                }
                jobj.put("RAMAvailSize", RAMAvailSize);
                // The parts are joined with no separator, e.g. ex "java.lang.NullPointerException"
                // and nettypes "crash" give "errorMsg
                // :java.lang.NullPointerExceptionnet-errorType:crash".
                jobj.put("Errorreason", "errorMsg :" + ex + "net-errorType:" + nettypes);
                jobj.put("systemVersion", android.os.Build.VERSION.RELEASE);//系统版本
                jobj.put("time", StringUtil.getCurrentTime());
                jobj.put("appVersion", AndroidUtil.getVersionName(ctx));
                jobj.put("userID", ApplicationInfo.nbsApi.getUserName());//用户名
                jobj.put("phoneModel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                jobj.put("netEnvironment", AndroidHardware.networkType(ctx));
                jobj.put("bookId", bookId);
                jobj.put("partId", partId);
                jobj.put("pageId", "");
                jobj.put("chapterIndex", oid);//章节索引
                jobj.put("url", url);
                jobj.put("resolution", PhoneUtility.getDisplayRes(ctx));//屏幕分辨率
                // For example, op "downloadbook" gives 3 and op "getbookvolumelist" gives 2.
                jobj.put("errorType", getErrorType(op));//错误类型：0：op为空，1:非请求章节目录的错误或未知错，2：请求章节目录时出现的错误，3：请求章节内容时出现的错误
                // The entry is written to log.txt, which the upload reads.
                writeLog2SD(jobj.toString(), LOG_PATH, LOG_FILE);
                JSONObject params = new JSONObject();
                int system_id = 1;//1:阅读器
                int project_id= 2;
                params.put("system", system_id + "");
                params.put("project", project_id+"");
                params.put("machineid", getMachineId(ctx));
                params.put("data", jobj.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据op(请求类型)配置错误类型
     *
     * @param op
     * @return 0：op为空，1:非请求章节目录的错误或未知错，2：请求章节目录时出现的错误，3：请求章节内容时出现的错误
     */
    private static int getErrorType(String op) {
        // Matching ignores case, so "GetBookVolumeList" also gives 2; any other non-empty op gives
        // 1.
        int type;
        if (StringUtil.isEmpty(op)) {
            type = 0;
        } else {
            if (op.equalsIgnoreCase("getbookvolumelist")) {//目录加载错误
                type = ERROR_TYPE_LOGSERVICE_CHAPTERLIST;
            } else if (op.equalsIgnoreCase("downloadcacheCdn")
                    || op.equalsIgnoreCase("downloadcprsVolume")
                    || op.equalsIgnoreCase("downloadbook")) {
                type = ERROR_TYPE_LOGSERVICE_CHAPTER_CONTENT;
            } else {
                type = ERROR_TYPE_LOGSERVICE_TORSAZA;
            }
        }
        return type;
    }

    //由mac地址和imei生成机器标识
    public static String getMachineId(Context mContext) {
        // Returns null only when both the MAC address and the IMEI are empty; otherwise both are
        // tagged with the SDK user id and hashed together.
        String macAdd = PhoneUtility.getMacAddress(mContext);
        String imei = PhoneUtility.getIMEI(mContext);
        String machineId = null;
        if (!StringUtil.isEmpty(macAdd) || !StringUtil.isEmpty(imei)) {
            // When only one value is present, the other still goes into the hash as whatever
            // string concatenation turns it into, and the user-id suffix makes the id differ
            // between users.
            macAdd = macAdd + "_" + AppManager.getInstance().getSdkUserId();
            imei = imei + "_" + AppManager.getInstance().getSdkUserId();
            machineId = MD5Utils.getMD5((macAdd + imei).getBytes());
        }
        return machineId;
    }

    /**
     * 从文件路径读取日志
     *
     * @param ctx
     * @return system + project + machineid + data 组成的json
     */
    public static String String2JsonNew(Context ctx) {
        // The result stays null when the file is missing or empty, or when building the JSON
        // fails.
        String ret = null;
        String log = CrashHandler.readFile(LOG_PATH + LOG_FILE);
        if (StringUtil.isEmpty(log)) {
            ret = null;
        } else {
            // writeLog2SD puts the marker after every entry, and split drops trailing empty
            // strings, so "a<marker>b<marker>" gives ["a","b"].
            String[] logs = log.split("torsaza_split");
            // A file that holds only the marker splits into an empty array, so this check is what
            // skips it.
            if (logs != null && logs.length > 0) {
                JSONObject logJson = new JSONObject();
                try {
                    // Uses the same system "1" and project "2" values as dealWithExceptionNew.
                    logJson.put("system", "1");
                    logJson.put("project", "2");
                    logJson.put("machineid", CrashHandler.getMachineId(ctx));
                    JSONArray logdataArr = new JSONArray();
                    for (int i = 0; i < logs.length; i++) {
                        logdataArr.put(logs[i]);
                    }
                    // data holds the array as a string, not as a nested array, so each entry's
                    // JSON text appears escaped inside it.
                    logJson.put("data", logdataArr.toString());
                    ret = logJson.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                } catch (Error e) {
                }
            }
        }
        return ret;
    }

    /**
     * 将异常写到SD卡中
     *
     * @param builder 日志内容
     * @param path    日志存放的目录地址
     * @param fileName 日志存放的文件名
     */
    public static void writeLog2SD(String builder, String path, String fileName) {
        // Appends the text followed by the marker that String2JsonNew splits on; empty text writes
        // nothing.
        if (StringUtil.isEmpty(builder)) {
            return;
        }
        // When external storage is not mounted, the entry is dropped without any error.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                // The result of mkdirs is not checked; a directory that could not be made shows up
                // as an exception from the open below, which is caught.
                dir.mkdirs();
            }
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter buffWrite = null;
            FileOutputStream fos = null;
            try {
                // Append mode lets entries from several errors pile up until the file is deleted.
                fos = new FileOutputStream(path + fileName, true);
                outputStreamWriter = new OutputStreamWriter(fos);
                buffWrite = new BufferedWriter(outputStreamWriter);
                buffWrite.write(builder + "torsaza_split");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The BufferedWriter is closed first because closing it flushes the buffered
                    // text to the file.
                    if (buffWrite != null) {
                        buffWrite.close();
                    }
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取日志文件日志
     * @param fileName 文件名，含全路径
     * @return 文件内容，文件不存在或读取失败时为null
     */
    public static String readFile(String fileName) {
        FileInputStream input = null;
        ByteArrayOutputStream output = null;
        String bookInstallInfo_str = null;

        // Returns null when the name is empty or the file does not exist.
        if (StringUtil.isEmpty(fileName)) return bookInstallInfo_str;
        File file = new File(fileName);
        if (!file.exists()) {
            return bookInstallInfo_str;
        }

        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            input = new FileInputStream(file);
            output = new ByteArrayOutputStream();

            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            byte[] data = output.toByteArray();
            // Decodes with the platform default charset, which is UTF-8 on Android and matches the
            // default-charset writer in writeLog2SD; the whole file is held in memory.
            bookInstallInfo_str = new String(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            } catch (Error e) {
            }

        }
        return bookInstallInfo_str;
    }
}
