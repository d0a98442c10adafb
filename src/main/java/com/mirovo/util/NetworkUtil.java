/*
 * Checks the device's connectivity and stores the answer as the application-wide net flag.
 */
package com.mirovo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mirovo.application.NiftyApplication;

public class NetworkUtil {
	/**
	 * True when a network is connected; also refreshes NiftyApplication's net flag.
	 */
	public static Boolean getConnectivityStatusString(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network (null) counts as disconnected; the flag is set before returning, so a
		// false result also clears it.
		boolean status = activeNetwork != null && activeNetwork.isConnected();
		NiftyApplication.setIsNetAvailable(status);
		return status;
	}
}
