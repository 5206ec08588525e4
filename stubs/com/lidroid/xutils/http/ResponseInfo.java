/*
 * Stand-in for the xUtils library (com.lidroid.xutils), which no registry serves: a small working
 * replacement written from this project's calls. This file: the answer handed to onSuccess.
 */
package com.lidroid.xutils.http;

/** A finished request: the result (body text or downloaded file) and the HTTP status. */
public class ResponseInfo<T> {

    public final T result;
    public final int statusCode;
    public final long contentLength;

    public ResponseInfo(T result, int statusCode, long contentLength) {
        this.result = result;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
    }
}
