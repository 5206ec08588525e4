package com.torsaza.framework.os.android.thirdpartyreader.util;

/** Answer of a third-party reading platform request, on the main thread. */
public interface IHttpCallback {

    /** The parsed answer (null when the platform answered nothing usable). */
    void onFinished(Object data);

    /** The request failed; reason describes why. */
    void onError(Object reason);
}
