/*
 * Keeps one pending web-page recharge in process-wide fields, guarded by the class lock. set
 * stores the callback and the order together, the getters read them later, and reset empties both.
 * A second set before reset overwrites the first pair.
 */
package com.torsaza.framework.os.android.net.recharge;

import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

/**
 * Holds the callback and order of a recharge that continues on a web pay page, until the page
 * reports back through the store bridge (fastPayNotify).
 */
public final class CallBackWapJSCatch {

    private static INBSApiCallback callBack;
    private static PayInfo payInfo;

    private CallBackWapJSCatch() {
    }

    public static synchronized void set(INBSApiCallback cb, PayInfo info) {
        callBack = cb;
        payInfo = info;
    }

    public static synchronized INBSApiCallback getCallBack() {
        return callBack;
    }

    public static synchronized PayInfo getPayInfo() {
        return payInfo;
    }

    public static synchronized void reset() {
        callBack = null;
        payInfo = null;
    }
}
