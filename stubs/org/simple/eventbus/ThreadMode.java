/*
 * Stand-in for the AndroidEventBus library (org.simple.eventbus), written from the app's calls:
 * the thread a subscriber method runs on.
 */
package org.simple.eventbus;

/**
 * Where a subscriber method is called: on the main thread, on the posting thread, or on a
 * background thread.
 */
public enum ThreadMode {
    MAIN,
    POST,
    ASYNC
}
