/*
 * Runs one GET on the shared thread pool and posts a success flag to the main thread, where order
 * turns it into a failure toast or a callback. The client uses the cookie store held by
 * ThridPartyStaticManger when there is one, so requests carry that session. Any exception,
 * including a bad address, counts as failure.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.uicontrols.ThreadPoolFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends one GET to the He reading platform with the platform's cookie store on a worker thread
 * and reports on the main thread whether it got an HTTP 2xx answer.
 */
final class HeRequest {

    interface Done {
        void onDone(boolean ok);
    }

    private HeRequest() {
    }

    static void get(final String url, final Done done) {
        // Created on the calling thread but bound to the main looper, so done always runs on the
        // main thread, whatever thread calls get.
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPoolFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    DefaultHttpClient client = new DefaultHttpClient();
                    // Without a stored cookie store, the request goes out with the client's own
                    // empty store.
                    if (ThridPartyStaticManger.getCookieStore() != null) {
                        client.setCookieStore(ThridPartyStaticManger.getCookieStore());
                    }
                    HttpResponse resp = client.execute(new HttpGet(url));
                    int code = resp.getStatusLine().getStatusCode();
                    if (resp.getEntity() != null) {
                        // The body is read to its end so the connection is released. Its contents
                        // are not used.
                        resp.getEntity().consumeContent();
                    }
                    // Only 2xx counts: 200 or 204 give true, while 404 or 500 give false.
                    ok = code >= 200 && code < 300;
                } catch (Exception e) {
                    // Network errors, bad addresses and runtime errors all end here as a plain
                    // failure, with no detail kept.
                    ok = false;
                }
                final boolean result = ok;
                // Posted to the main thread because the Toast and the callback in order must run
                // there.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        done.onDone(result);
                    }
                });
            }
        });
    }

    /**
     * Sends an order of the platform: a failure (or no address) is told to the user, a success to
     * callback (with null) so the caller fetches the chapter again.
     */
    static void order(final Context context, String url, final NBSApiCallback callback) {
        // An empty or null address fails at once on the calling thread, and no request is sent.
        if (url == null || url.length() == 0) {
            Toast.makeText(context, "订购失败", Toast.LENGTH_SHORT).show();
            return;
        }
        get(url, new Done() {
            @Override
            public void onDone(boolean ok) {
                if (!ok) {
                    Toast.makeText(context, "订购失败", Toast.LENGTH_SHORT).show();
                } else if (callback != null) {
                    // Null is the only value the callback receives from here; the response body is
                    // never forwarded.
                    callback.onFinished(null);
                }
            }
        });
    }
}
