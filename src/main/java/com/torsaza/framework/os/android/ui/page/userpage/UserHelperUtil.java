/*
 * Each check shows a toast for the first rule broken, testing for empty before format, and returns
 * false; it returns true when the text passes. hidePhoneNumber only formats and shows nothing.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;

import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * Checks of what the user typed on the account screens (phone number, password, SMS code); each
 * check tells the user what is wrong.
 */
public class UserHelperUtil {

    /**
     * a password is 6 to 16 letters or digits.
     */
    public static boolean verifyPwd(Context ctx, String pwd) {
        if (pwd == null || pwd.length() == 0) {
            ToastHelper.show(ctx, "请输入密码");
            return false;
        }
        // A 5-letter password fails the length test, and a 10-character one containing a dash
        // fails the pattern.
        if (pwd.length() < 6 || pwd.length() > 16 || !pwd.matches("[0-9a-zA-Z]+")) {
            ToastHelper.show(ctx, "密码由6-16位数字或字母组成");
            return false;
        }
        return true;
    }

    /**
     * a phone number is 11 digits starting with 1.
     */
    public static boolean verifyPhone(Context ctx, String phone) {
        if (phone == null || phone.length() == 0) {
            ToastHelper.show(ctx, "请输入手机号码");
            return false;
        }
        // matches needs the whole string to fit, so spaces around the number make it fail.
        if (!phone.matches("1[0-9]{10}")) {
            ToastHelper.show(ctx, "请输入正确的手机号码");
            return false;
        }
        return true;
    }

    /**
     * an SMS code is 4 to 8 digits.
     */
    public static boolean verifySMS(Context ctx, String code) {
        if (code == null || code.length() == 0) {
            ToastHelper.show(ctx, "请输入验证码");
            return false;
        }
        if (!code.matches("[0-9]{4,8}")) {
            ToastHelper.show(ctx, "验证码不正确");
            return false;
        }
        return true;
    }

    /**
     * masks the middle four digits of a phone number, e.g. 138****5678.
     */
    public static String hidePhoneNumber(String phone) {
        // Null or anything shorter than 11 characters comes back unchanged. Longer text keeps
        // everything from index 7, so a 12-digit input shows its last five.
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
