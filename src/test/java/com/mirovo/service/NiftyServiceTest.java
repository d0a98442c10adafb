/*
 * Tests the XMPP service's connection life cycle with the stored login. The cases are a TLS login
 * and the network-status broadcast and settings summary it drives, and a failed authentication
 * that a second start replaces with a new connection. Presence that follows an activity's resume
 * and pause is checked from a second account's roster. Every test starts the service through
 * TestApp and stops it in tearDown.
 */
package com.mirovo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.BaseActivity;
import com.mirovo.application.NiftyApplication;
import com.mirovo.util.Constants;

import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NiftyServiceTest {
	@After
	public void tearDown() {
		TestApp.stopService();
	}

	@Test
	public void connectsOverTlsLogsInAndBroadcastsTheStatus() throws Exception {
		String user = TestApp.signIn("Asha");
		NiftyService service = TestApp.startService();

		assertTrue(service.getConnection().isSecureConnection());
		assertTrue(service.getConnection().isAuthenticated());
		// getUser returns the full JID with a resource; only the bare part before the slash is
		// compared.
		assertEquals(user + NiftyApplication.getHost(), service.getConnection().getUser().split("/")[0]);
		assertTrue(NiftyApplication.getsharedpreferences().getBoolean(Constants.NETWORK_STATUS, false));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Keeps the most recent matching broadcast, which reflects the current connection state.
		Intent last = null;
		for (Intent intent : sent)
			if (intent.getAction().equals(Constants.NETWORK_STATUS + "_connection"))
				last = intent;
		assertTrue(last.getBooleanExtra("status", false));

		PreferenceActivity settings = Robolectric.setupActivity(com.mirovo.ui.settings.class);
		assertEquals("Connected", settings.findPreference("network_status").getSummary());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sec").putExtra("ID", 0)); // the daily alarm
		ShadowLooper.idleMainLooper();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertFalse(intent.getAction().equals("chat")); // it names no message: no chat changed
		// Destroying the service must close its connection.
		service.onDestroy();
		assertFalse(service.getConnection().isConnected());
	}

	@Test
	public void aWrongPasswordStaysUnauthenticated() throws Exception {
		String user = TestApp.newAccount("Ravi");
		// A login row with a wrong password, so the connection opens but authentication fails.
		NiftyApplication.getDatabaseAdapter().insertLogin(user, "wrong", null, null, null, null, 1);
		NiftyService service = TestApp.startService();

		AbstractXMPPConnection first = service.getConnection();
		assertTrue(first.isConnected());
		assertFalse(first.isAuthenticated());

		service.onStartCommand(null, 0, 2); // started again: a new connection replaces the first
		// Polls the static field until it holds a different, connected object.
		TestApp.waitFor(() -> NiftyService.connection != first && NiftyService.connection.isConnected());
		assertFalse(first.isConnected());
	}

	@Test
	public void resumeAndPauseSendOnlineAndAwayPresence() throws Exception {
		String user = TestApp.signIn("Meera");
		String friend = TestApp.newAccount("Kiran");
		XMPPTCPConnection other = TestServers.login(friend, TestApp.PASSWORD);
		try {
			TestApp.startService();
			final Roster roster = Roster.getInstanceFor(other);
			// Kiran subscribes to Meera, so Kiran's roster receives Meera's presence changes.
			roster.createEntry(user + "@localhost", "Meera", null);
			final String jid = user + "@localhost";

			// Resuming BaseActivity must send available presence, and pausing it, away.
			ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
			TestApp.waitFor(() -> roster.getPresence(jid).isAvailable()
					&& roster.getPresence(jid).getMode() == Presence.Mode.available);
			screen.pause();
			TestApp.waitFor(() -> roster.getPresence(jid).getMode() == Presence.Mode.away);
		} finally {
			other.disconnect();
		}
	}
}
