/*
 * Relays SMS verification completion inside the app. completeNotify sends a broadcast limited to
 * this package and carrying a random per-process token. The receiver ignores intents without that
 * token and otherwise calls the instance's callback. The receiver field is static, so constructing
 * a new instance unregisters the previous receiver. verifyStatus is a static flag the SMS flow
 * updates.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.UUID;

public class VerifySuccessBroadcast {
	private static final String COMPLETE_VERIFY = "com.torsaza.complete.verify";
	private static final String EXTRA_VERIFY_TOKEN = "verify_token";
	/**
	 * Generated once per process and compared in onReceive.
	 */
	private static final String VERIFY_TOKEN = UUID.randomUUID().toString();
	
	public static final int MESSAGE_VERIFY_SUCCESS = 100;
	public static final int MESSAGE_VERIFY_FAILED = 101;
	public static final int MESSAGE_IN_VERIFY = 102;
	protected static BroadcastReceiver receiver;
	public Context ctx;
	public NBSApiCallback verifyComplete;
	private static int verifyStatus;

	public VerifySuccessBroadcast(Context ctx, NBSApiCallback loginComplete) {
		this.ctx = ctx;
		this.verifyComplete = loginComplete;
		onRegister();
	}

	/**
	 * Unregisters the earlier receiver through this instance's ctx and ignores anything thrown,
	 * for example when that receiver was registered on a different context.
	 */
	protected final void onRegister() {
		if (receiver != null) {
			try {
				ctx.unregisterReceiver(receiver);
			} catch (Exception e) {
			} catch (Error e) {
			}
			receiver = null;
		}
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent == null || !VERIFY_TOKEN.equals(intent.getStringExtra(EXTRA_VERIFY_TOKEN))) {
					return;
				}
				// Calls whatever callback is current, which setNBSApiCallback may have replaced
				// after registration.
				verifyComplete.onFinished(null);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(COMPLETE_VERIFY);
		ctx.registerReceiver(receiver, filter);
	}

	public static final void completeNotify(Context ctx) {
		Intent intent = new Intent(COMPLETE_VERIFY);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra(EXTRA_VERIFY_TOKEN, VERIFY_TOKEN);
		ctx.sendBroadcast(intent);
	}
	
	public static void setVerifyStatus(int verifyFlag){
		verifyStatus = verifyFlag;
	}
	
	public static int getVerifyStatus() {
		return verifyStatus;
	}
	
	public void setNBSApiCallback(NBSApiCallback loginComplete){
		this.verifyComplete = loginComplete;
	}
}
