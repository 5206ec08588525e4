/*
 * Thin wrappers that read and write single boolean, long and String values in a named private
 * SharedPreferences file, each call opening the file by fName. Writes use commit, so they block
 * the calling thread until stored, and every method does nothing or returns a fallback when the
 * context is null.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存设置信息
 */
public class SharedPreferenceUtils {

    /**
     * value is a Boolean object unboxed for putBoolean, so a null value throws
     * NullPointerException.
     */
    public static void inputSP(Context mContext, String fName, String Key, Boolean value) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(fName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Key, value);
            editor.commit();
        }
    }

    public static void inputSP(Context mContext, String fName, String Key, long value) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(fName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(Key, value);
            editor.commit();
        }
    }

    /**
     * The default is also unboxed, so a null Boolean default throws when the context is non-null.
     */
    public static boolean getSP(Context mContext, String fName, String keyName, Boolean value) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(fName, Context.MODE_PRIVATE);
            boolean SPvalue = sharedPreferences.getBoolean(keyName, value);
            return SPvalue;
        }
        return true;
    }

    /**
     * A null value leaves the key removed, since putString with null acts as a removal.
     */
    public static void inputSP(Context mContext, String fName, String Key, String value) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(fName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(Key);
            editor.putString(Key, value);
            editor.commit();
        }
    }

    /**
     * Returns null, not the given default, when mContext is null.
     */
    public static String getSP(Context mContext, String fName, String Key, String value) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(fName, Context.MODE_PRIVATE);
            String SPvalue = sharedPreferences.getString(Key, value);
            return SPvalue;
        }
        return null;
    }

    /**
     * With a null context the default is returned unchanged.
     */
    public static long getSP(Context mContext, String fName, String Key, long value) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(fName, Context.MODE_PRIVATE);
            long SPvalue = sharedPreferences.getLong(Key, value);
            return SPvalue;
        }
        return value;
    }

}
