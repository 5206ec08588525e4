/*
 * Forwards every outcome to a wrapped callback and does nothing when that callback is null. It
 * does not override OnParse, so replies are parsed by NBSApiCallback's envelope handling and the
 * wrapped callback's OnParse is never called.
 */
package com.torsaza.framework.os.android.net.nbs;

import com.torsaza.framework.os.android.model.nbs.NBSError;

/**
 * Callback that parses the reply envelope itself (see NBSApiCallback) and forwards the results to
 * a wrapped callback, which may be null. NBSApi subclasses it anonymously to turn the "dt" array
 * into model objects before calling super.onFinished.
 */
public class NBSApiCallbackProxy extends NBSApiCallback<Object> {

    /**
     * May be null, and every method checks it before forwarding.
     */
    private final INBSApiCallback callback;

    public NBSApiCallbackProxy(INBSApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished(Object result) {
        // Subclasses that convert "dt" reach this through super.onFinished with their converted
        // result.
        if (callback != null) {
            callback.onFinished(result);
        }
    }

    @Override
    public void onFailed(NBSError err) {
        if (callback != null) {
            callback.onFailed(err);
        }
    }

    @Override
    public void onCancel(int code) {
        if (callback != null) {
            callback.onCancel(code);
        }
    }

    @Override
    public void onBinaryStream(Object result) {
        if (callback != null) {
            callback.onBinaryStream(result);
        }
    }
}
