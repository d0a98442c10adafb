/*
 * Robolectric tests for the contacts tab of TabsExample. setUp signs in as Asha and stores two
 * contacts with fresh numbers: Kiran, an app user with a status and a photo, and Zoya, a phone
 * contact only. open() hands the activity NiftyService's binder, switches to the second tab, idles
 * the looper and returns the contacts list. The tests then check that list's rows and search, what
 * a tap or the invite popup starts, and the sync spinner, with one test refreshing against a fake
 * contacts provider. tearDown stops the service and sets Contacts.connection to null, so no test
 * inherits a connection.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Constants;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test instance gets two new numbers from TestServers, each prefixed with "91".
	 */
	private final String kiran = "91" + TestServers.newNumber(), zoya = "91" + TestServers.newNumber();
	private TabsExample activity;

	/** The phone's contacts, as the contacts provider serves them. */
	static class PhoneBook extends ContentProvider {
		/**
		 * Every query returns this same cursor, whatever URI, projection or selection is asked
		 * for. Inserts, updates and deletes change nothing.
		 */
		final MatrixCursor rows = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.RAW_CONTACT_ID });
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Signed in, with an app user Kiran (status, photo) and a phone contact Zoya stored. */
	@Before
	public void setUp() throws Exception {
		TestApp.signIn("Asha");
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		contact(kiran, "Kiran", 1, "at work", photo.toByteArray());
		contact(zoya, "Zoya", 0, null, null);
	}

	@After
	public void tearDown() {
		TestApp.stopService();
		Contacts.connection = null;
	}

	/**
	 * The jid is the number followed by NiftyApplication.getHost(). A null status or photo is
	 * stored as given.
	 */
	private void contact(String number, String name, int user, String status, byte[] photo) {
		contactsGetSet c = new contactsGetSet();
		c.setJid(number + NiftyApplication.getHost());
		c.setNumber(number);
		c.setDisplay_name(name);
		c.setIs_mirovo_user(user);
		c.setStatus(status);
		c.setPhoto_ts(photo);
		NiftyApplication.getDatabaseAdapter().insertContacts(c);
	}

	/** TabsExample on its Contacts tab; the fragment's binding gets NiftyService's binder as on a device. */
	private ListView open() {
		// A bind to NiftyService gets the binder from a built service's onBind, so the fragment's
		// bindService connects as it would on a device.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NiftyService.class),
				Robolectric.buildService(NiftyService.class).get().onBind(null));
		activity = Robolectric.setupActivity(TabsExample.class);
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Idling the main looper lets the list fill before its children are read.
		ShadowLooper.idleMainLooper();
		return (ListView) activity.findViewById(R.id.list_experience);
	}

	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Checks that the intent is a chooser and returns the intent it wraps in EXTRA_INTENT.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void listsTheContactsWithStatusPhotoAndTheInviteButtonForOthers() {
		ListView list = open();

		// Kiran is shown at position 0 and Zoya at position 1.
		View user = list.getChildAt(0), other = list.getChildAt(1);
		assertEquals("Kiran", ((TextView) user.findViewById(R.id.name)).getText().toString());
		assertEquals("at work", ((TextView) user.findViewById(R.id.status)).getText().toString());
		// A width of 8 shows the stored 8 by 8 photo was decoded, rather than a default image.
		assertEquals(8, ((BitmapDrawable) ((ImageView) user.findViewById(R.id.avtarimg)).getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, user.findViewById(R.id.btn_more).getVisibility());
		assertEquals("Zoya", ((TextView) other.findViewById(R.id.name)).getText().toString());
		// Zoya has no photo, so her row falls back to the avtar drawable and offers the invite
		// button.
		assertEquals(R.drawable.avtar, shadowOf(((ImageView) other.findViewById(R.id.avtarimg)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, other.findViewById(R.id.btn_more).getVisibility());
	}

	@Test
	public void searchFiltersTheListAsYouType() {
		ListView list = open();
		SearchView search = (SearchView) MenuItemCompat.getActionView(
				((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_search));

		// "zo" matches only Zoya. An empty query brings back both contacts.
		search.setQuery("zo", false);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zoya", ((contactsGetSet) list.getAdapter().getItem(0)).getDisplay_name());
		search.setQuery("", false);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aTapOpensChatWithAnAppUserAndTheInviteChooserForOthers() {
		ListView list = open();

		// Tapping the app user starts Chat with jid, name and is_owner "1", not secret, and with
		// the avatar bytes. The contacts screen then finishes.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = next();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(kiran + NiftyApplication.getHost() + "|Kiran|1",
				chat.getStringExtra("jid") + "|" + chat.getStringExtra("name") + "|" + chat.getStringExtra("is_owner"));
		assertEquals(false, chat.getBooleanExtra("IS_SECRET_CHAT", true));
		assertTrue(chat.getByteArrayExtra("avatar").length > 0);
		assertTrue(activity.isFinishing());

		// Tapping a contact who is not an app user starts a chooser wrapping ACTION_SEND.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(Intent.ACTION_SEND, chosen(next()).getAction());
	}

	@Test
	public void theInviteButtonOffersSmsMailAndMore() {
		ListView list = open();
		list.getChildAt(1).findViewById(R.id.btn_more).performClick();
		// The popup's content is a ListView whose items are, in order, SMS, mail and plain text.
		ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();

		items.performItemClick(null, 0, 0);
		Intent sms = next();
		assertEquals("vnd.android-dir/mms-sms|" + zoya, sms.getType() + "|" + sms.getStringExtra("address"));
		// The SMS goes to Zoya's number, and its body starts with the signed-in user's name.
		assertTrue(sms.getStringExtra("sms_body").startsWith("Asha "));
		items.performItemClick(null, 1, 0);
		assertEquals("message/rfc822", chosen(next()).getType());
		items.performItemClick(null, 2, 0);
		assertEquals("text/plain", chosen(next()).getType());
	}

	@Test
	public void theSpinnerOfARunningContactSyncGoesWhenTheSyncEnds() {
		// A sync status of false means a sync is running, so the refresh item shows a spinner
		// action view.
		NiftyApplication.getsharedpreferences().edit().putBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, false).commit();
		open();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_refresh_contacts);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		// as Contact_Re_Sync_Service ends
		NiftyApplication.getsharedpreferences().edit().putBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, true).commit();
		// The "Profile_Update" broadcast makes the tab read the status again. After the looper
		// idles, the spinner is gone.
		app.sendBroadcast(new Intent("Profile_Update"));
		ShadowLooper.idleMainLooper();
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void refreshFindsTheAppUsersAmongThePhoneContacts() throws Exception {
		// Dev is a registered account whose name is used as its number. Mona is a fresh number
		// that no account uses.
		String dev = TestApp.newAccount("Dev"), mona = TestServers.newNumber();
		PhoneBook phone = new PhoneBook();
		// Dev's number is written as "+91 " followed by two space-separated groups after its first
		// two characters. The refresh must rebuild exactly dev + host from that.
		phone.rows.addRow(new Object[] { "Dev", "+91 " + dev.substring(2, 7) + " " + dev.substring(7), 1 });
		// Mona's number starts with "0". The refresh must store her as "91" followed by her
		// number.
		phone.rows.addRow(new Object[] { "Mona", "0" + mona, 2 });
		// Registers PhoneBook under the contacts authority, so the refresh reads these two rows.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", phone);
		// The service must be running before open, because the refresh goes through it.
		TestApp.startService();
		final ListView list = open();
		Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
		final MenuItem refresh = menu.findItem(R.id.menu_refresh_contacts);

		menu.performIdentifierAction(R.id.menu_refresh_contacts, 0);
		// Four rows in total: Kiran, Zoya, Dev and Mona.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 4);
		assertNull(MenuItemCompat.getActionView(refresh)); // the spinner goes

		// Dev is shown at position 0 and Mona at position 2.
		contactsGetSet found = (contactsGetSet) list.getAdapter().getItem(0), other = (contactsGetSet) list.getAdapter().getItem(2);
		assertEquals("Dev|" + dev + NiftyApplication.getHost() + "|1|status of Dev",
				found.getDisplay_name() + "|" + found.getJid() + "|" + found.getIs_mirovo_user() + "|" + found.getStatus());
		assertEquals("Mona|91" + mona + NiftyApplication.getHost() + "|0",
				other.getDisplay_name() + "|" + other.getJid() + "|" + other.getIs_mirovo_user());

		// a second refresh, which finds nothing new, runs and clears its spinner too
		menu.performIdentifierAction(R.id.menu_refresh_contacts, 0);
		// The spinner appears right after the second refresh starts and must go once that refresh
		// ends.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		TestApp.waitFor(() -> MenuItemCompat.getActionView(refresh) == null);
	}
}
