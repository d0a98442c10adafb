/*
 * Sends the system connectivity broadcast and checks that the app answers with its own
 * "network_status" broadcast and updates NiftyApplication's net flag, first with a network and
 * then without one.
 */
package com.mirovo.broadcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mirovo.application.NiftyApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
	/**
	 * Idles the main looper so the receiver runs, then returns the is_available extra of the last
	 * broadcast sent. It returns null when that last broadcast is not network_status, which makes
	 * the assertTrue and assertFalse calls fail.
	 */
	private Boolean networkStatusAfterAChange() {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		return last.getAction().equals("network_status") ? last.getBooleanExtra("is_available", false) : null;
	}

	@Test
	public void aConnectivityChangeIsPassedOnAsNetworkStatus() {
		// Robolectric's default active network makes the first change report available.
		assertTrue(networkStatusAfterAChange());
		assertTrue(NiftyApplication.getIsNetAvailable());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the next change report unavailable, both in the
		// broadcast and in the application flag.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(networkStatusAfterAChange());
		assertFalse(NiftyApplication.getIsNetAvailable());
	}
}
