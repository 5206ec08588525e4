/*
 * Opens a web order page for a chapter. parseInputParam builds the page URL from the chapter
 * extras and the stored session values unless a URL was already given, setResult picks the result
 * from the flag, and finish records the return and sends the notice before the screen closes.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.torsaza.framework.os.android.net.util.WoReaderBorderCast;
import com.torsaza.framework.os.android.thirdpartyreader.util.HttpUtilsWoManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLEncoder;

/**
 * Web page of the Wo reading platform for a chapter it will not give yet: phone binding and
 * single-chapter purchase (extra flag 1) or the monthly subscription (flag 0). Leaving the page
 * marks the return from it, so the reader tries the chapter once more without opening the page
 * again, and tells the waiting purchase flow.
 */
public class WoWebWap extends WAPActivity {

    /**
     * order page of the Wo platform (moved onto the Wo setting, see HttpUtilsWoManger); the chapter
     * and the Wo session follow as parameters.
     */
    private static final String WO_ORDER_URL = "http://iread.wo.com.cn/wap/order/";

    private int flag;

    @Override
    protected void parseInputParam(Bundle bundle) {
        super.parseInputParam(bundle);
        if (bundle == null) {
            return;
        }
        flag = bundle.getInt("flag", 0);
        // A URL already set by the parent's parsing is kept; only without one is the order URL
        // built, with the chapter page for flag 1 and the monthly page otherwise.
        if (website == null) {
            website = HttpUtilsWoManger.rebase(WO_ORDER_URL + (flag == 1 ? "chapter" : "monthly")
                    + "?cntindex=" + encode(bundle.getString("cntindex"))
                    + "&chapterallindex=" + encode(bundle.getString("chapterallindex"))
                    + "&volumeallindex=" + encode(bundle.getString("volumeallindex"))
                    + "&chapterseno=" + encode(bundle.getString("chapterseno"))
                    + "&channelid=" + encode(ThridPartyStaticManger.getWoChild())
                    + "&access_token=" + encode(ThridPartyStaticManger.getWo_Token_Acess()));
        }
    }

    /**
     * Missing values become empty parameters; if encoding fails, the raw value is used.
     */
    private static String encode(String s) {
        if (StringUtil.isEmpty(s)) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * flag 1 answers 1 (the chapter page then goes on with the chapter); flag 0 answers cancelled.
     */
    @Override
    protected int setResult(Bundle backBundle) {
        return flag == 1 ? 1 : Activity.RESULT_CANCELED;
    }

    @Override
    public void finish() {
        // Done in finish, so every way out that calls finish marks the return and sends the notice
        // before the screen closes.
        ThridPartyStaticManger.set_WoWebWapBack(true);
        WoReaderBorderCast.completeNotify(this);
        super.finish();
    }
}
