/*
 * Stand-in for the WeChat SDK, which no registry serves: a plain stand-in that lets the project's
 * code run. This file: creates the API handle. There is no WeChat app here, so the handle reports
 * it as not installed and opens nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/** Creates IWXAPI handles. */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = id != null;
                return registered;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always false here; the WeChat SDK reports whether the WeChat app is installed.
                return false;
            }

            @Override
            public boolean openWXApp() {
                return false;
            }
        };
    }
}
