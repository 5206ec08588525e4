/*
 * Stand-in for the xUtils library (com.lidroid.xutils), which no registry serves: a small working
 * replacement written from this project's calls. This file: a cookie store kept in
 * SharedPreferences.
 */
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CookieStore whose cookies survive the process: each cookie is written as a JSON record to the
 * SharedPreferences file "CookiePrefsFile", keyed by name, domain and path.
 */
public class PreferencesCookieStore implements CookieStore {

    private static final String PREFS = "CookiePrefsFile";

    private final SharedPreferences prefs;
    private final Map<String, BasicClientCookie> cookies = new LinkedHashMap<String, BasicClientCookie>();

    public PreferencesCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Each stored record in this stub is a JSON object. The xUtils store instead writes
            // hex-encoded serialized cookies, plus a separate list of cookie names. Here, any
            // record that is not such JSON makes decode return null, and the record is skipped.
            BasicClientCookie c = decode(String.valueOf(e.getValue()));
            if (c != null) {
                cookies.put(e.getKey(), c);
            }
        }
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        String key = cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
        if (cookie.isExpired(new Date())) {
            cookies.remove(key);
            prefs.edit().remove(key).apply();
            return;
        }
        BasicClientCookie c = new BasicClientCookie(cookie.getName(), cookie.getValue());
        c.setDomain(cookie.getDomain());
        c.setPath(cookie.getPath());
        c.setExpiryDate(cookie.getExpiryDate());
        c.setSecure(cookie.isSecure());
        c.setVersion(cookie.getVersion());
        cookies.put(key, c);
        prefs.edit().putString(key, encode(c)).apply();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new ArrayList<String>(cookies.keySet())) {
            if (cookies.get(key).isExpired(date)) {
                cookies.remove(key);
                editor.remove(key);
                removed = true;
            }
        }
        editor.apply();
        return removed;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        prefs.edit().clear().apply();
    }

    private static String encode(BasicClientCookie c) {
        try {
            JSONObject o = new JSONObject();
            o.put("name", c.getName());
            o.put("value", c.getValue());
            o.put("domain", c.getDomain());
            o.put("path", c.getPath());
            o.put("secure", c.isSecure());
            o.put("version", c.getVersion());
            if (c.getExpiryDate() != null) {
                o.put("expiry", c.getExpiryDate().getTime());
            }
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static BasicClientCookie decode(String s) {
        try {
            JSONObject o = new JSONObject(s);
            BasicClientCookie c = new BasicClientCookie(o.getString("name"), o.optString("value", ""));
            c.setDomain(o.optString("domain", null));
            c.setPath(o.optString("path", null));
            c.setSecure(o.optBoolean("secure"));
            c.setVersion(o.optInt("version"));
            if (o.has("expiry")) {
                c.setExpiryDate(new Date(o.getLong("expiry")));
            }
            return c;
        } catch (Exception e) {
            return null;
        }
    }
}
