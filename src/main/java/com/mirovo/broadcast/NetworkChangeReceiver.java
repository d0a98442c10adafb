/*
 * Turns each connectivity-change broadcast into an app-level "network_status" broadcast whose
 * boolean "is_available" extra holds the result of NetworkUtil.getConnectivityStatusString.
 */
package com.mirovo.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirovo.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Boolean status = NetworkUtil.getConnectivityStatusString(context);
		Intent in = new Intent("network_status");
		in.putExtra("is_available", status);
		context.sendBroadcast(in);

	}
}
