/*
 * Splits a reply text into success or failure. The "rs" code decides which: 1 is success, and any
 * other value builds an NBSError, from the reply's message when there is one. "dt" is always
 * turned into a JSONArray before onFinished, and a binary reply goes to onFinished unchanged.
 * showErr turns an NBSError into a short toast on the main thread.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.nbs.NBSError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base callback of NBS requests. OnParse reads the service's reply envelope
 * {"rs":1,"dt":[...]} and hands the "dt" array to onFinished; any other "rs" is the error code
 * (-1 is an invalid token) and goes to onFailed with the optional message "ms". A reply that is
 * not such an envelope fails with error code 0. Subclasses override the handlers they need; T
 * only documents the result type a caller expects.
 */
public class NBSApiCallback<T> implements INBSApiCallback {

    @Override
    public void onFinished(Object result) {
    }

    @Override
    public void onFailed(NBSError err) {
    }

    @Override
    public void onCancel(int code) {
    }

    @Override
    public void onBinaryStream(Object result) {
        // A binary result skips envelope parsing and goes to onFinished as it is.
        onFinished(result);
    }

    @Override
    public void OnParse(Object result) {
        JSONArray dt;
        try {
            // A result that is not a String, or text that is not JSON, ends in the catch block as
            // error code 0.
            JSONObject json = new JSONObject((String) result);
            // A missing or non-number "rs" throws, and also fails with code 0.
            int rs = json.getInt("rs");
            if (rs != 1) {
                String msg = json.optString("ms", null);
                // Example: {"rs":-1} with no "ms" gives NBSError.fromErrCode(-1); with "ms":"x" it
                // gives new NBSError(-1, "x").
                onFailed(msg != null && msg.length() > 0 ? new NBSError(rs, msg) : NBSError.fromErrCode(rs));
                return;
            }
            Object data = json.opt("dt");
            // A single object becomes a one-element array; a missing "dt" or any other type gives
            // an empty array, so onFinished never gets null here.
            if (data instanceof JSONArray) {
                dt = (JSONArray) data;
            } else {
                dt = new JSONArray();
                if (data instanceof JSONObject) {
                    dt.put(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailed(NBSError.fromErrCode(0));
            return;
        }
        // Called outside the try, so an exception thrown by onFinished is not reported as a parse
        // failure.
        onFinished(dt);
    }

    /**
     * Shows the error's message as a toast (a generic message when it has none); safe to call
     * from any thread.
     */
    public static void showErr(final Context ctx, final NBSError err) {
        if (ctx == null || err == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String msg = err.errMsg;
                if (msg == null || msg.length() == 0) {
                    // An empty message is treated like a missing one.
                    msg = ctx.getString(R.string.js_all_error);
                }
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // The toast is built on the main thread: directly when already there, otherwise by
        // posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
