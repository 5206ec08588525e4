package com.torsaza.framework.os.android.net.nbs;

import com.torsaza.framework.os.android.model.nbs.NBSError;

/**
 * Callback of an NBS request. NBSApiExecuter hands a JSON reply to OnParse, a binary reply to
 * onBinaryStream, a cancelled request to onCancel and an error to onFailed.
 */
public interface INBSApiCallback {

    /** Called with the parsed result of a request. */
    void onFinished(Object result);

    /** Called when the request or its reply failed. */
    void onFailed(NBSError err);

    /** Called when the user cancelled the request through its feedback UI. */
    void onCancel(int code);

    /** Called when the server answered with a binary stream instead of JSON. */
    void onBinaryStream(Object result);

    /** Called with the raw reply text, which the callback parses. */
    void OnParse(Object result);
}
