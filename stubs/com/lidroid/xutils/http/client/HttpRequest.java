/*
 * Stand-in for the xUtils library (com.lidroid.xutils), which no registry serves: a small working
 * replacement written from this project's calls. This file: the request methods.
 */
package com.lidroid.xutils.http.client;

/** Holder of the HTTP method names used with HttpUtils.send. */
public class HttpRequest {

    /** HTTP request methods. */
    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD;
    }

    private HttpRequest() {
    }
}
