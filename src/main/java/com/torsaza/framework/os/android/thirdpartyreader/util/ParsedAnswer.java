/*
 * Adapts the library's string callback to IHttpCallback. Subclasses supply parse, and each answer
 * ends in at most one of onFinished or onError.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * Answer of a third-party platform request: the body, as parse reads it, goes to the caller's
 * callback; a failed request or a body parse cannot read goes to its onError.
 */
abstract class ParsedAnswer extends RequestCallBack<String> {

    private final IHttpCallback callback;

    ParsedAnswer(IHttpCallback callback) {
        this.callback = callback;
    }

    /** The model the answer's body stands for. */
    abstract Object parse(String body);

    @Override
    public void onSuccess(ResponseInfo<String> info) {
        Object result;
        // Exceptions from parse are caught here, so a bad body becomes onError with the exception
        // message (which may be null) instead of escaping the library callback.
        try {
            result = parse(info.result);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e.getMessage());
            }
            // Returning here keeps onFinished from also firing after onError.
            return;
        }
        if (callback != null) {
            callback.onFinished(result);
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        // A null callback drops the answer silently, both here and in onSuccess.
        if (callback != null) {
            callback.onError(msg);
        }
    }
}
