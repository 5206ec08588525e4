/*
 * NBSApiCallback subclass that only keeps the Context it was made with, for use by subclasses in
 * their handlers.
 */
package com.torsaza.framework.os.android.net.recharge.api;

import android.content.Context;

import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/** Callback of a direct pay call (SystemPay): "200" for a payment that went through. */
public class PayApiCallBack extends NBSApiCallback<Object> {

    protected final Context mContext;

    public PayApiCallBack(Context context) {
        this.mContext = context;
    }
}
