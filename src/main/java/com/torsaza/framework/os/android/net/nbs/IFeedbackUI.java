/*
 * Is the UI side of a running request: shown after a delay, hidden on the reply, and polled for
 * cancellation.
 */
package com.torsaza.framework.os.android.net.nbs;

/**
 * Feedback shown while an NBS request runs (for example a wait dialog). NBSApiExecuter shows it
 * after getDelayTime milliseconds unless the reply came first, hides it when the reply arrives and
 * checks isCanceled while reading.
 */
public interface IFeedbackUI {

    void show();

    void hide();

    /** Milliseconds to wait before showing, so short requests do not flash the UI. */
    int getDelayTime();

    /** True once the user cancelled the request. */
    boolean isCanceled();
}
