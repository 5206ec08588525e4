/*
 * Carries an error code and a user message for book service requests. fromErrCode maps the known
 * codes to fixed texts, and the resource constructor looks its message up through the app context.
 */
package com.torsaza.framework.os.android.model.nbs;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * An error of a book service (NBS) request: the code (the reply's "rs" or one of the client codes
 * below) and a message for the user.
 * <ul>
 * <li>-1 invalid token, 0 reply not understood,</li>
 * <li>-100 no network, -103 request or reply failed, -104 empty or bad reply, -105 no reply,
 * -106 timeout.</li>
 * </ul>
 */
public class NBSError {

    public int errCode;
    public String errMsg;

    public NBSError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /** The message is the string resource resId (empty before the app context is known). */
    public NBSError(int errCode, int resId) {
        // appContext is checked because a null context cannot look the text up; the message is
        // then empty.
        this(errCode, ApplicationInfo.appContext != null
                ? ApplicationInfo.appContext.getString(resId) : "");
    }

    /** An error with the standard message of its code. */
    public static NBSError fromErrCode(int errCode) {
        String msg;
        switch (errCode) {
            case -1:
                msg = "登录已失效，请重新登录";
                break;
            case 0:
                msg = "数据解析错误";
                break;
            case -100:
                // Only the no-network case takes its text from resources, so it is the only one
                // that can come out empty.
                return new NBSError(errCode, R.string.error_100);
            case -103:
                msg = "请求错误";
                break;
            case -104:
                msg = "接口返回数据为空";
                break;
            case -105:
                msg = "服务器无响应";
                break;
            case -106:
                msg = "请求超时";
                break;
            default:
                // Unknown codes, such as a reply's own rs value, keep the code in the text; for
                // example, -7 gives a message ending in "(-7)".
                msg = "请求失败(" + errCode + ")";
                break;
        }
        return new NBSError(errCode, msg);
    }

    @Override
    public String toString() {
        return "NBSError(" + errCode + ", " + errMsg + ")";
    }
}
