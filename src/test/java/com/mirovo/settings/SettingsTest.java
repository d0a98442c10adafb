/*
 * Drives the settings screens through their preference rows, dialogs and buttons, then checks the
 * effect outside each screen. Those effects are started activities, the posted notification, the
 * user's own vCard, the privacy list, a backup file and a deleted account. click, choose and type
 * act as a user would and idle the main looper so posted work runs before the assertions. Several
 * tests store a pin first; tests that need the server sign in and start the service through
 * TestApp.
 */
package com.mirovo.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.MainActivity;
import com.mirovo.ui.settings;
import com.mirovo.util.Constants;
import com.mirovo.util.encry_decry;

import java.io.File;
import java.util.Arrays;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void tearDown() {
		TestApp.stopService();
	}

	/** Clicks the preference's row in the screen's list, as a user does. */
	public static void click(PreferenceActivity screen, String key) {
		// Checks every adapter position and clicks each one holding this exact preference object;
		// a key that is missing or not listed clicks nothing.
		Preference preference = screen.findPreference(key);
		for (int i = 0; i < screen.getListView().getAdapter().getCount(); i++)
			if (screen.getListView().getAdapter().getItem(i) == preference)
				screen.getListView().performItemClick(null, i, 0);
		// Runs the work the click posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theHubFollowsTheConnectionAndOpensEachScreen() {
		// Only a pin is stored and no service runs, so the hub starts as Not Connected.
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1").commit();
		settings hub = Robolectric.setupActivity(settings.class);
		assertEquals("Not Connected", hub.findPreference("network_status").getSummary());
		// A NETWORK_STATUS_connection broadcast with status true is what turns the summary to
		// Connected.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Constants.NETWORK_STATUS + "_connection").putExtra("status", true));
		ShadowLooper.idleMainLooper();
		assertEquals("Connected", hub.findPreference("network_status").getSummary());

		// keys and screens are parallel arrays: the row keys[i] must start screens[i].
		String[] keys = { "chat", "contacts", "account", "notifications", "profile" };
		Class<?>[] screens = { Chat_Settings.class, contacts_setting.class, delete_account_settings.class,
				settings_notifications.class, profile.class };
		for (int i = 0; i < keys.length; i++) {
			click(hub, keys[i]);
			// getNextStartedActivity consumes the intent, so each iteration sees only the activity
			// its own click started.
			assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Opens the list preference's dialog and picks the entry at index. */
	public static void choose(PreferenceActivity screen, String key, int index) {
		// Opening the row first creates the dialog that getDialog returns.
		click(screen, key);
		((AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog()).getListView()
				.performItemClick(null, index, 0);
		ShadowLooper.idleMainLooper();
	}

	private static void type(PreferenceActivity screen, String key, String text) {
		click(screen, key);
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		// Replaces the dialog's text, then the positive button confirms it.
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void notificationSettingsChangeTheNotification() {
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1").commit();
		settings_notifications screen = Robolectric.setupActivity(settings_notifications.class);
		// Turns the conversation sound off, picks vibration length index 3, expected as the
		// pattern {2000, 2000}, and light color index 1, expected as red.
		click(screen, "conversation_sound");
		choose(screen, "notify_vibrate_length", 3);
		choose(screen, "notify_light_color", 1);

		// A stored contact and a message with key n1 give issueNotification something to look up.
		DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
		contactsGetSet contact = new contactsGetSet();
		contact.setJid("915@localhost");
		contact.setDisplay_name("Kiran");
		db.insertContacts(contact);
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid("915@localhost");
		m.setKey_from_me(1);
		m.setKey_id("n1");
		m.setStatus(1);
		m.setData("hello");
		m.setMedia_wa_type("0");
		db.setInsertMessages(m);
		Robolectric.buildService(NiftyService.class).create().get().issueNotification("915@localhost", "n1");

		// The notification is read back at id 0.
		Notification n = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertNull(n.sound);
		assertArrayEquals(new long[] { 2000, 2000 }, n.vibrate);
		assertEquals(Color.RED, n.ledARGB);
	}

	@Test
	public void aProfileChangeReachesTheOwnVCard() throws Exception {
		String user = TestApp.signIn("Asha");
		TestApp.startService();
		profile screen = Robolectric.setupActivity(profile.class);
		// Name and status are typed through their dialogs; clicking last seen turns it off, which
		// the vCard shows as LASTSEENENABLE "0".
		type(screen, "profile_name", "Asha K");
		type(screen, "profile_status", "At work");
		click(screen, "profile_last_seen");

		XMPPTCPConnection other = TestServers.login(TestApp.newAccount("Ravi"), TestApp.PASSWORD);
		try {
			VCardManager vcards = VCardManager.getInstanceFor(other);
			// Another account reads Asha's vCard. The poll waits for the last-seen change to reach
			// the server, then the name is checked as the first name and the status as
			// SORT-STRING.
			TestApp.waitFor(() -> "0".equals(vcards.loadVCard(user + "@localhost").getField("LASTSEENENABLE")));
			VCard vc = vcards.loadVCard(user + "@localhost");
			assertEquals("Asha K", vc.getFirstName());
			assertEquals("At work", vc.getField("SORT-STRING"));
		} finally {
			other.disconnect();
		}
		assertEquals("Asha K", NiftyApplication.getNifty_name());
		assertEquals("At work", NiftyApplication.getDatabaseAdapter().getLogin().get(0).getStatus());
		// The stored login password stays unchanged by the profile edits.
		assertEquals(TestApp.PASSWORD, NiftyApplication.getDatabaseAdapter().getLogin().get(0).getPassword());
	}

	@Test
	public void blockedContactsComeFromThePrivacyList() throws Exception {
		String user = TestApp.signIn("Meera");
		XMPPTCPConnection own = TestServers.login(user, TestApp.PASSWORD);
		// Meera's own privacy list, named by her user name, denies 916@localhost; it is created
		// before the service starts.
		PrivacyListManager.getInstanceFor(own).createPrivacyList(user,
				Arrays.asList(new PrivacyItem(PrivacyItem.Type.jid, "916@localhost", false, 1)));
		own.disconnect();
		// A local contact with that JID supplies the title the blocked list shows.
		contactsGetSet contact = new contactsGetSet();
		contact.setJid("916@localhost");
		contact.setDisplay_name("Kiran");
		NiftyApplication.getDatabaseAdapter().insertContacts(contact);
		TestApp.startService();

		contacts_setting screen = Robolectric.setupActivity(contacts_setting.class);
		PreferenceCategory blocked = (PreferenceCategory) screen.findPreference("blocked");
		// The blocked category fills after the list is fetched, so it is polled.
		TestApp.waitFor(() -> blocked.getPreferenceCount() == 1);
		assertEquals("Kiran", blocked.getPreference(0).getTitle());
	}

	@Test
	public void aBackupFromChatSettingsIsWhatARestoreFinds() throws Exception {
		NiftyApplication.getsharedpreferences().edit().putString("pin", "1").commit();
		// Only onCreate runs, which is enough for the backup to work with the database.
		Robolectric.buildService(NiftyService.class).create();
		DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid("917@localhost");
		m.setKey_id("b1");
		m.setMedia_wa_type("0");
		m.setData("kept in the backup");
		db.setInsertMessages(m);

		// The backup row writes a file to local_database_dir; exactly one file is expected.
		click(Robolectric.setupActivity(Chat_Settings.class), "backup");
		File[] backups = new File(Constants.local_database_dir).listFiles();
		assertEquals(1, backups.length);
		// Read as ISO-8859-1 so every byte maps to a char; the message text must not appear in
		// plain form.
		assertFalse(new String(java.nio.file.Files.readAllBytes(backups[0].toPath()), "ISO-8859-1")
				.contains("kept in the backup"));
		// The message is deleted so that only the restore can bring it back.
		db.setDeleteMessages_by_msgid("b1");
		assertTrue(new encry_decry(RuntimeEnvironment.getApplication()).restoreFile());
		assertEquals("kept in the backup", db.getMessages_by_key_id("b1").getData());
	}

	@Test
	public void aDeletedAccountCanNoLongerLogIn() throws Exception {
		String user = TestApp.signIn("Ravi");
		TestApp.startService();
		delete_account_settings screen = Robolectric.setupActivity(delete_account_settings.class);
		click(screen, "delete_account");
		// Confirms the delete in the latest dialog; the screen then finishes in the background, so
		// it is polled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> screen.isFinishing());

		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The local login rows and the pin are both gone.
		assertTrue(NiftyApplication.getDatabaseAdapter().getLogin().isEmpty());
		assertFalse(NiftyApplication.getsharedpreferences().contains("pin"));
		// Any exception from the login counts as a pass; a login that succeeds disconnects and
		// fails the test.
		try {
			TestServers.login(user, TestApp.PASSWORD).disconnect();
			fail("logged in");
		} catch (Exception e) {
		}
	}
}
