package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.recharge.PayChannal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide state shared between screens: flags that tell a screen to reload, the host app's user
 * id, the network switches, the pay channels the app supports, the cloud shelf in memory and the
 * reader's paper mode.
 */
public final class AppManager {

    /** The one instance. */
    public static final AppManager instance = new AppManager();

    /** Mobile network codes of China Mobile. */
    private static final String[] YD_OPERATORS = {"46000", "46002", "46004", "46007", "46008"};

    /** Preferences and key of the day the cloud shelf was last synchronised. */
    private static final String PREF_FILE = "user_data";
    private static final String KEY_CLOUD_SYNC_DAY = "cloud_sync_day";

    public boolean isUserEdit;
    public boolean isNeedReloadUserInfo;
    public boolean isNeedReloadUserAcount;
    public boolean isFromSearchWapActivity;
    public boolean isUserInfoChange;
    /** True when the reader is to be closed on return (e.g. after leaving it for the store). */
    public boolean isNeedFinishBookView;
    /** Page shown on the home screen (0 the bookshelf). */
    public int currentPage;
    /** User id the host app registered with. */
    public String sdkUserId;
    /** HTTPDNS and HTTPS use of the book service requests. */
    public boolean isDnsAvailable;
    public boolean isHttpsAvailable;

    private final List<PayChannal> channels = new ArrayList<PayChannal>();
    private List<BookNetMark> cloudBookList;
    private boolean paperMode;
    private boolean chapterDlgShow;
    private boolean smsYd;

    private AppManager() {
    }

    public static AppManager getInstance() {
        return instance;
    }

    /** The profile of the signed-in user, or null when none is loaded. */
    public NBSUserInfo getUserInfo() {
        UserProfileManageService profile = UserProfileManageService.currentUserProfile();
        return profile == null ? null : profile.getCurrentProfile();
    }

    public String getSdkUserId() {
        return sdkUserId;
    }

    public void setSdkUserId(String sdkUserId) {
        this.sdkUserId = sdkUserId;
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    /** Adds a pay channel the app supports. */
    public void addChannel(PayChannal channel) {
        synchronized (channels) {
            channels.add(channel);
        }
    }

    public synchronized List<BookNetMark> getCloudBookList() {
        return cloudBookList;
    }

    public synchronized void setCloudBookList(List<BookNetMark> list) {
        this.cloudBookList = list;
    }

    /** True while the reader shows text in paper (drag) mode. */
    public boolean getPaperMode() {
        return paperMode;
    }

    public void setPaperMode(boolean paperMode) {
        this.paperMode = paperMode;
    }

    /** Marks whether the chapter purchase dialog is open. */
    public void setChapterDlgShow(boolean show) {
        this.chapterDlgShow = show;
    }

    /**
     * Whether the SIM belongs to China Mobile, whose SMS download applies; read from the SIM
     * operator and kept.
     */
    public boolean getSmsYd(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm == null ? null : tm.getSimOperator();
            smsYd = false;
            if (op != null) {
                for (String yd : YD_OPERATORS) {
                    if (yd.equals(op)) {
                        smsYd = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            smsYd = false;
        }
        return smsYd;
    }

    /**
     * True once a day: the first call of a day says the cloud shelf is to be synchronised, and
     * records the day.
     */
    public boolean checkNeedRefresh(Context ctx) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (today.equals(sp.getString(KEY_CLOUD_SYNC_DAY, null))) {
            return false;
        }
        sp.edit().putString(KEY_CLOUD_SYNC_DAY, today).commit();
        return true;
    }
}
