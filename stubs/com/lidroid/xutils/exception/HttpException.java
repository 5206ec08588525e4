/*
 * Stand-in for the xUtils library (com.lidroid.xutils), which no registry serves: a small working
 * replacement written from this project's calls. This file: the error of an HTTP call.
 */
package com.lidroid.xutils.exception;

/** Failure of a request; the exception code is the HTTP status, or 0 for an I/O error. */
public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(String message) {
        this(0, message, null);
    }

    public HttpException(int exceptionCode, String message) {
        this(exceptionCode, message, null);
    }

    public HttpException(int exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
