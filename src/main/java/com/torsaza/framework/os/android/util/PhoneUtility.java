/*
 * Static helpers that read telephony and device identifiers, the locale, build and display details
 * and the SMS settings from SendSMSData, and that shorten or check phone numbers. Identifier
 * getters turn blank results into null, except getPhoneNumber, which falls back to the SIM serial.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.torsaza.framework.os.android.model.data.SendSMSData;
import com.torsaza.framework.os.android.model.domain.SendSMS;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtility {
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		// When the line number is blank the SIM serial is returned instead, and that may itself be
		// null.
		if (tel == null || tel.trim().equals("")) {
			tel = tm.getSimSerialNumber();
		}
		return tel;
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null || imei.trim().equals("")) {
			imei = null;
		}
		return imei;
	}

	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		if (imsi == null || imsi.trim().equals("")) {
			imsi = null;
		}
		return imsi;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getSMSC(Context context) {
		String[] projection = new String[] { "_id", "address", "person", "body", "service_center" };// SMS息所有Column
		String smsc = "";
		try {
			Cursor myCursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"), projection, null,
					null, "date desc");
			// Sorted by date descending, so the service center comes from the newest inbox
			// message; the result is "" when there are no messages or the query fails.
			if (myCursor.moveToFirst()) {
				smsc = myCursor.getString(myCursor.getColumnIndex("service_center"));
			}
			myCursor.close();
		} catch (Exception e) {
		}
		return smsc;
	}

	public static String getPlatform() {
		// Model, SDK string and release, joined by commas.
		return Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
	}

	public static String getDisplayRes(Context ctx) {
		// Height comes first, then width, e.g. "1920x1080" on a portrait screen.
		return ctx.getResources().getDisplayMetrics().heightPixels + "x"
				+ ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static String getMacAddress(Context ctx) {
		String macAddress = null;
		try {
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			macAddress = info.getMacAddress();
			if (macAddress == null || macAddress.trim().equals("")) {
				macAddress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			macAddress = null;
		}
		return macAddress;
	}

	/**
	 * 获取是否要短信通过接口下载
	 * 
	 * @return
	 */
	public static String getSendSmsPhone() {
		SendSMS smsData = SendSMSData.getSendSms();
		// Both SMS getters return "" when no SendSMS data is stored.
		if (ValueUtil.isEmpty(smsData)) {
			return "";
		}
		return smsData.getSpcode();
	}

	/**
	 * 接口下载完毕后是否需要接收短信
	 */
	public static String needDeleteSms() {
		SendSMS smsData = SendSMSData.getSendSms();
		if (ValueUtil.isEmpty(smsData)) {
			return "";
		}
		return smsData.getVcDownCode();
	}

	/**
	 * 获取后11位手机号
	 */
	public static String getPhoneNum(String phone) {
		String sim = "";
		if (!ValueUtil.isStrEmpty(phone)) {
			int length = phone.length();
			// Keeps the last 11 characters, so a 14-character number with a 3-character prefix
			// loses the prefix; 10 characters or fewer are returned unchanged, and null or empty
			// input gives "".
			if (length > 10) {
				sim = phone.substring(length - 11, length);
			} else {
				sim = phone;
			}
		}
		return sim;
	}

	/**
	 * 验证手机号
	 * 
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		// Matches exactly 11 digits: a leading 13, 15 (but not 154) or 18 (180 or 185 to 189),
		// then eight more digits.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}
