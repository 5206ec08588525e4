/*
 * Fetches the bookshelf's cloud messages when a broadcast arrives or a caller asks, and keeps
 * those not seen before. checkCloudMsg asks the book service for the "cloudmsg" banner,
 * saveNewMsgs stores the unseen messages through StorageService in the service's own JSON form,
 * and when any are new the one static listener gets all stored messages and, if asked, a system
 * notification shows the newest. Nothing happens before ApplicationInfo.nbsApi is set, and storage
 * is skipped while StorageService has no instance. The listener is a single static slot, so only
 * the most recently set one is told.
 */
package com.torsaza.framework.os.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud messages (the bookshelf marquee lines): a broadcast to this receiver checks the book
 * service for new ones. New messages are stored in the CLOUNDMSG table and the one registered
 * listener gets all stored messages.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /** Told when new cloud messages have arrived; it gets all stored messages. */
    public interface ReceiveCloudMsgListener {
        void OnReceivedNewMsg(NBSAdInfoSet newCloudMsgInfo);
    }

    /**
     * Static so it outlives any one receiver instance; the platform creates a new receiver object
     * for each broadcast.
     */
    private static ReceiveCloudMsgListener receiveListener = null;

    /** Sets the single listener slot; a later call replaces the earlier listener. */
    public static void setReceiveListener(ReceiveCloudMsgListener listener) {
        receiveListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcast-triggered checks show a notification for new messages but no "nothing new"
        // toast.
        NotificationUtil.checkCloudMsg(context, true, false);
    }

    /** Fetching and keeping cloud messages. */
    public static class NotificationUtil {
        /** Banner id under which the book service keeps the cloud messages. */
        public static final String CLOUD_MSG_BANNER_ID = "cloudmsg";
        /** Messages are kept for every user alike (the callers read them with ""). */
        private static final String MSG_USER = "";
        private static final String CHANNEL_ID = "cloud_msg";
        /**
         * A fixed id, so a newer message's notification replaces the one already shown.
         */
        private static final int NOTIFY_ID = 0x434D;

        /**
         * Asks the book service for the cloud messages and stores the ones not seen before. When
         * some are new, the listener gets all stored messages and, with notify, the newest is
         * shown as a system notification; with showTip a toast says when nothing is new.
         */
        public static void checkCloudMsg(final Context ctx, final boolean notify, final boolean showTip) {
            if (ctx == null || ApplicationInfo.nbsApi == null) {
                return;
            }
            // The toast and notification run later in the callback, so they use the application
            // context when there is one instead of the caller's.
            final Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            ApplicationInfo.nbsApi.getAdBanner(ctx, CLOUD_MSG_BANNER_ID, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    super.onFinished(result);
                    // Any result other than an NBSAdInfoSet counts as no messages.
                    NBSAdInfo newest = saveNewMsgs(result instanceof NBSAdInfoSet ? (NBSAdInfoSet) result : null);
                    StorageService storage = StorageService.instance();
                    if (newest != null && storage != null) {
                        // Read once into a local so a listener swapped or cleared meanwhile is not
                        // called half-way.
                        ReceiveCloudMsgListener l = receiveListener;
                        if (l != null) {
                            l.OnReceivedNewMsg(storage.getAllCloudMsg(MSG_USER));
                        }
                        if (notify) {
                            showNotification(appCtx, newest);
                        }
                    } else if (showTip) {
                        // Reached when nothing new was stored, also when storage is unavailable.
                        Toast.makeText(appCtx, "暂无新消息", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /** Stores the messages not stored yet; returns the last new one, or null. */
        private static NBSAdInfo saveNewMsgs(NBSAdInfoSet msgs) {
            StorageService storage = StorageService.instance();
            if (msgs == null || storage == null) {
                return null;
            }
            NBSAdInfo newest = null;
            // Messages are taken in the set's order; "newest" is the last one saved, not the one
            // with the latest time.
            for (NBSAdInfo info : msgs) {
                if (info == null) {
                    continue;
                }
                String id = String.valueOf(info.id);
                // A message counts as new only if its id was not stored yet and the save
                // succeeded; a failed save leaves it to be tried again on the next check.
                if (!storage.existCloudMsg(id, MSG_USER) && storage.saveCloudMsg(id, toJson(info), 0, MSG_USER)) {
                    newest = info;
                }
            }
            return newest;
        }

        /** The message in the service's own form, as the stored DATA column is read back. */
        private static String toJson(NBSAdInfo info) {
            // Null fields are stored as "" so every stored record has all nine keys.
            JSONObject o = new JSONObject();
            try {
                o.put("ctx", nz(info.coverUrl));
                o.put("pt", nz(info.type));
                o.put("ccu", nz(info.goUrl));
                o.put("ce", nz(info.extra));
                o.put("cn", nz(info.categoryName));
                o.put("id", String.valueOf(info.id));
                o.put("sdtm", nz(info.startTime));
                o.put("edtm", nz(info.endTime));
                o.put("uptm", nz(info.updateTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o.toString();
        }

        private static String nz(String s) {
            return s == null ? "" : s;
        }

        /** Shows the message text as a notification that opens the app. */
        private static void showNotification(Context ctx, NBSAdInfo msg) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel whose id already exists does not add a second one; the
                // channel is named after the message's category, or the id when there is none.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, msg.categoryName == null ? CHANNEL_ID
                        : msg.categoryName, NotificationManager.IMPORTANCE_DEFAULT));
                b = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                b = new Notification.Builder(ctx);
            }
            b.setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
                    .setContentText(msg.extra)
                    .setAutoCancel(true);
            // Without a launch intent the notification still shows but opens nothing when tapped.
            Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (open != null) {
                // Android 12 and later require a PendingIntent to state its mutability.
                b.setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE));
            }
            // The text is the message's extra field; auto-cancel removes it once tapped.
            nm.notify(NOTIFY_ID, b.build());
        }
    }
}
