/*
 * Single-method listener whose implementations react without receiving any details of the
 * recharge.
 */
package com.torsaza.framework.os.android.net.charge;

/** Told when a recharge (or member purchase) went through. */
public interface OnRechargeListener {

    void onRechargeComplete();
}
