/*
 * Stand-in for the WeChat SDK, which no registry serves: a plain stand-in that lets the project's
 * code run. This file: the API handle.
 */
package com.tencent.mm.sdk.openapi;

/** Handle on the WeChat app. */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean openWXApp();
}
