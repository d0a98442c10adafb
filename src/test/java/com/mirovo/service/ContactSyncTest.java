/*
 * Tests the contact sync services under Robolectric against the test XMPP server. A content
 * provider registered under the contacts authority serves the phone's contacts from a static row
 * list. Each test fills that list through phone(), signs in and starts the service through
 * TestApp, and runs a sync service by hand. It then checks the local database, the roster and the
 * broadcasts the application recorded. Completion is read from the CONTACT_GROUP_SYNC_STATUS
 * preference, and started() takes the queued start intent of a follow-on service so the test can
 * run it on its own thread.
 */
package com.mirovo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.util.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Three scenarios: the sync run at login, a re-sync started by a change to the phone's contacts,
 * and a roster entry added from the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
	/** The phone's contacts: rows of display name, number, raw contact id. */
	public static class Phones extends ContentProvider {
		/**
		 * Static, so it outlives each provider instance; setUp clears it before every test so no
		 * rows leak from an earlier test.
		 */
		static List<Object[]> rows = new ArrayList<>();

		public boolean onCreate() { return true; }
		/**
		 * Answers only Phone.CONTENT_URI and returns null for any other URI. Projection, selection
		 * and sort order are ignored, so every row comes back, and each row's values must follow
		 * the column order DISPLAY_NAME, NUMBER, RAW_CONTACT_ID.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			if (!uri.equals(Phone.CONTENT_URI))
				return null;
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.RAW_CONTACT_ID });
			for (Object[] r : rows)
				c.addRow(r);
			return c;
		}
		public String getType(Uri uri) { return null; }
		/**
		 * Writes are not supported: insert gives null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The host is appended to a number to form its JID, as in asha + host.
	 */
	private final DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
	private final String host = NiftyApplication.getHost();

	@Before
	public void setUp() {
		Phones.rows.clear();
		// Registers the provider under ContactsContract.AUTHORITY so queries of Phone.CONTENT_URI
		// through the application's resolver reach Phones.
		Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		TestApp.stopService();
	}

	@Test
	public void loginSyncStoresThePhoneContactsMarksAppUsersAndLoadsTheirVCards() throws Exception {
		TestApp.signIn("Me");
		TestApp.startService();
		// Four registered accounts plus two fresh numbers with no account; none and plain must
		// never be marked as app users.
		String asha = TestApp.newAccount("Asha"), ravi = TestApp.newAccount("Ravi");
		String dev = TestApp.newAccount("Dev"), neha = TestApp.newAccount("Neha");
		String none = TestServers.newNumber(), plain = TestServers.newNumber();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG gives Asha a known avatar to compare byte for byte after the login sync.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		XMPPTCPConnection c = TestServers.login(asha, TestApp.PASSWORD);
		VCard v = VCardManager.getInstanceFor(c).loadVCard();
		v.setAvatar(png.toByteArray());
		v.setEmailWork("asha@example.org");
		VCardManager.getInstanceFor(c).saveVCard(v);
		// Each number is written in a different local format and must still match its account.
		// Asha's drops the first two characters for a leading 0: an account 919876543210 is
		// written 09876543210. Ravi's is '+91 ', five digits, a dash, then the rest.
		phone("Asha", "0" + asha.substring(2));
		phone("Ravi", "+91 " + ravi.substring(2, 7) + "-" + ravi.substring(7));
		phone("Dev", "+" + dev);
		phone("Neha", "+" + neha);
		// None's 0091 prefix and Plain's bare number are both expected to be stored as 91 followed
		// by the number.
		phone("None", "0091" + none);
		phone("Plain", plain);

		// Runs the login sync on the test thread with a null intent; the sync flag can be set
		// after this returns, so it is polled.
		Robolectric.buildService(Contact_server.class).create().get().onHandleIntent(null);
		TestApp.waitFor(() -> syncDone());

		// The team contact must exist as an app user whose chat starts with the welcome text, read
		// from cursor column 6.
		String team = Constants.MIROVO_TEAMNO + host;
		assertEquals(1, db.getContact(team).getIs_mirovo_user());
		Cursor welcome = db.getMessagesCursor_chat(team, 1);
		assertTrue(welcome.moveToFirst());
		assertEquals("Welcome to MiroVo!", welcome.getString(6));
		contactsGetSet a = db.getContact(asha + host);
		assertEquals(1, a.getIs_mirovo_user());
		assertEquals("status of Asha", a.getStatus());
		assertArrayEquals(png.toByteArray(), a.getPhoto_ts());
		assertEquals("Asha", a.getNifty_name());
		assertEquals("asha@example.org", a.getNifty_email());
		// Last seen reads 0 after the login sync and 1 after the vCard sync below.
		assertEquals(0, a.getIsLastSeenEnable());
		assertEquals(1, db.getContact(ravi + host).getIs_mirovo_user());
		// Numbers without an account are stored but not marked as users.
		assertEquals(0, db.getContact("91" + none + host).getIs_mirovo_user());
		assertEquals(0, db.getContact("91" + plain + host).getIs_mirovo_user());
		assertTrue(broadcast("Add_New_Contact"));

		// SORT-STRING carries the status: changing it on the server is what the vCard sync must
		// pick up as "busy".
		v.setField("SORT-STRING", "busy");
		VCardManager.getInstanceFor(c).saveVCard(v);
		c.disconnect();
		// The login sync queued Vcard_Sync_Service; its start intent is taken from the shadow and
		// run on this thread.
		Intent vcards = started(Vcard_Sync_Service.class);
		Robolectric.buildService(Vcard_Sync_Service.class, vcards).create().get().onHandleIntent(vcards);
		a = db.getContact(asha + host);
		assertEquals("busy", a.getStatus());
		assertEquals(1, a.getIsLastSeenEnable());
		assertNotNull(a.getPhoto_ts());
		assertFalse(Arrays.equals(png.toByteArray(), a.getPhoto_ts())); // re-encoded by AvatarManager
		Roster roster = Roster.getInstanceFor(NiftyService.connection);
		for (String user : new String[] { asha, ravi, dev, neha }) { // each gets the request, none dropped as a flood
			XMPPTCPConnection contact = TestServers.login(user, TestApp.PASSWORD); // accepts the request waiting for it
			// Polls until the subscription type of the entry moves off none, which happens once
			// the contact has answered the request.
			TestApp.waitFor(() -> roster.getEntry(user + host).getType() != RosterPacket.ItemType.none);
			contact.disconnect();
		}
		assertTrue(broadcast("Profile_Update"));
	}

	@Test
	public void aChangedPhoneContactReSyncsThroughTheContentObserver() throws Exception {
		// Asha is already stored under an old name, so the re-sync must overwrite it. Ravi is new
		// and written with 0091 in place of his leading 91.
		TestApp.signIn("Me");
		TestApp.startService();
		String asha = TestApp.newAccount("Asha"), ravi = TestApp.newAccount("Ravi");
		contactsGetSet old = new contactsGetSet();
		old.setJid(asha + host);
		old.setDisplay_name("Old name");
		old.setNumber(asha);
		old.setIs_mirovo_user(1);
		db.insertContacts(old);
		phone("Asha", "+" + asha);
		phone("Ravi", "0091" + ravi.substring(2));

		// Notifying the Phone URI fires the app's content observer; idling the main looper
		// delivers it, after which Contact_Re_Sync_Service must have been started.
		app.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		Intent resync = started(Contact_Re_Sync_Service.class);
		Contact_Re_Sync_Service service = Robolectric.buildService(Contact_Re_Sync_Service.class, resync).create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(resync)); // as the IntentService's own thread
		worker.start();
		worker.join();
		assertTrue(syncDone()); // done there: its vCard and roster calls did not wait for the (idle) main thread

		assertEquals("Asha", db.getDisplay_name(asha + host));
		contactsGetSet r = db.getContact(ravi + host);
		assertEquals(1, r.getIs_mirovo_user());
		assertEquals("status of Ravi", r.getStatus());
		assertEquals(1, r.getIsLastSeenEnable());
		Roster roster = Roster.getInstanceFor(NiftyService.connection);
		// Ravi is added to the roster without blocking the re-sync, so the entry is polled.
		TestApp.waitFor(() -> roster.getEntry(ravi + host) != null);
		assertTrue(broadcast("Contact Update"));
	}

	@Test
	public void aNewRosterEntryBecomesAContact() throws Exception {
		String me = TestApp.signIn("Me");
		NiftyService service = TestApp.startService();
		String kiran = TestApp.newAccount("Kiran");
		XMPPTCPConnection other = TestServers.login(kiran, TestApp.PASSWORD);
		try {
			// Kiran adds Me from the other side, which puts Kiran into Me's roster.
			Roster.getInstanceFor(other).createEntry(me + host, "Me", null);
			Roster roster = Roster.getInstanceFor(NiftyService.connection);
			TestApp.waitFor(() -> roster.getEntry(kiran + host) != null);

			// Called directly with the new JID. The row is written later, so it is polled; its
			// number is stored without the host.
			service.Add_New_Contact(kiran + host);
			TestApp.waitFor(() -> db.getContact(kiran + host) != null);
			contactsGetSet k = db.getContact(kiran + host);
			assertEquals(1, k.getIs_mirovo_user());
			assertEquals(kiran, k.getNumber());
			assertEquals("Kiran", k.getNifty_name());
			assertEquals("status of Kiran", k.getStatus());
			assertEquals(1, k.getIsLastSeenEnable());
			assertTrue(broadcast("Add_New_Contact"));
		} finally {
			other.disconnect();
		}
	}

	/**
	 * Raw contact ids are 1-based positions in the list: the first row gets 1, the second 2, so no
	 * two rows share an id.
	 */
	private static void phone(String name, String number) {
		Phones.rows.add(new Object[] { name, number, Phones.rows.size() + 1 });
	}

	/**
	 * False until the sync writes the flag, since an absent key reads as false.
	 */
	private static boolean syncDone() {
		return NiftyApplication.getsharedpreferences().getBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, false);
	}

	/**
	 * Searches every broadcast recorded for the application, not only the latest.
	 */
	private boolean broadcast(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	/**
	 * Consumes the started-service queue up to and including the first intent for the given class.
	 * Intents for other services before it are dropped, and an empty queue fails the test.
	 */
	private Intent started(Class<?> service) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(service.getName()))
				return i;
		throw new AssertionError(service.getSimpleName() + " not started");
	}
}
