/*
 * Carries a "Wo pay finished" signal from completeNotify to the callback of the most recently
 * created instance, through a broadcast limited to this app's package. The receiver and the
 * context it was registered on are static, so creating an instance unregisters the previous one
 * and only the newest callback is ever called. Broadcasts must carry this process's random token,
 * so only completeNotify calls from the same process are acted on.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

import java.util.UUID;

/**
 * Tells the Wo reader flow that the user came back from the Wo pay page (WoWebWap), through an
 * in-package broadcast, the same way VerifySuccessBroadcast reports a He login: the newest
 * instance's callback gets onFinished(null).
 */
public class WoReaderBorderCast {

    private static final String COMPLETE_WO_PAY = "com.torsaza.complete.wopay";
    private static final String EXTRA_TOKEN = "wopay_token";
    /** Random per process; broadcasts without it are ignored. */
    private static final String TOKEN = UUID.randomUUID().toString();

    /**
     * Shared by all instances and guarded by the class lock; it stays registered on
     * receiverContext until a newer instance replaces it.
     */
    private static BroadcastReceiver receiver;
    private static Context receiverContext;

    private final INBSApiCallback paymentComplete;

    public WoReaderBorderCast(Context ctx, INBSApiCallback paymentComplete) {
        this.paymentComplete = paymentComplete;
        register(ctx);
    }

    private void register(Context ctx) {
        synchronized (WoReaderBorderCast.class) {
            // The previous receiver is unregistered on the context it was registered with; that
            // context may already be gone, so failures are ignored.
            if (receiver != null) {
                try {
                    receiverContext.unregisterReceiver(receiver);
                } catch (Exception e) {
                    // already gone with its context
                }
                receiver = null;
            }
            // The anonymous receiver captures this instance's callback, which is how the newest
            // instance's callback is reached.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only intents carrying this process's token count; a null callback simply
                    // ignores the signal.
                    if (intent == null || !TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {
                        return;
                    }
                    if (paymentComplete != null) {
                        paymentComplete.onFinished(null);
                    }
                }
            };
            receiverContext = ctx;
            IntentFilter filter = new IntentFilter(COMPLETE_WO_PAY);
            // From API 33 on, a receiver registered at run time must say whether other apps can
            // reach it; here it is not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(receiver, filter);
            }
        }
    }

    /** Sent by the Wo pay page when the user leaves it. */
    public static void completeNotify(Context ctx) {
        Intent intent = new Intent(COMPLETE_WO_PAY);
        // Limiting the broadcast to this package keeps it inside the app.
        intent.setPackage(ctx.getPackageName());
        // The token must match the receiver's check; both sides read the same static value, so
        // they have to run in the same process.
        intent.putExtra(EXTRA_TOKEN, TOKEN);
        ctx.sendBroadcast(intent);
    }
}
