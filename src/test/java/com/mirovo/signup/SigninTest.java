/*
 * Runs the sign-in and sign-up screens as a user does, against the XMPP test server and a web
 * service on local port 8085 that keeps uploaded messages. open starts the service and fills in
 * India and a number, and openRegistered then clicks Next and waits for the password field. login
 * and next type and click on the same screen. A successful path ends in assertContinued, which
 * expects Contact_server as the last started service and TabsExample as the next activity.
 * newInstall deletes the database while the backup files stay, so restore paths start from a fresh
 * state.
 */
package com.mirovo.signup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.Contact_server;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;
import com.mirovo.ui.TabsExample;
import com.mirovo.ui.adapters.CopyOfChatAdapter;
import com.mirovo.util.Constants;
import com.mirovo.util.encry_decry;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in and sign-up as a user runs them against the two servers: terms, signin's checks, a new
 * number's sign-up, a login with its restore paths, forgot password.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = NiftyApplication.getsharedpreferences();
	private final DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
	/**
	 * Set by open and read by assertContinued, which runs only after open.
	 */
	private NiftyService service;

	@After
	public void tearDown() {
		TestApp.stopService();
	}

	@Test
	public void agreeingToTheTermsOpensSignin() {
		I_agree terms = Robolectric.setupActivity(I_agree.class);
		// Agreeing starts signin and finishes the terms screen.
		terms.findViewById(R.id.btn_agree).performClick();
		assertEquals(signin.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void countriesComeFromTheAssetsAndMistakesAreShown() throws Exception {
		signin screen = Robolectric.setupActivity(signin.class);
		Spinner spinner = (Spinner) screen.findViewById(R.id.spn_country);
		// Six rows: a "Select country" prompt at 0, then the countries read from assets, with
		// India at 1 and code 91.
		assertEquals(6, spinner.getCount());
		assertEquals("Select country", text(spinner.getAdapter().getView(0, null, spinner), R.id.txt_country_name));
		View india = spinner.getAdapter().getView(1, null, spinner);
		assertEquals("India", text(india, R.id.txt_country_name));
		assertEquals("91", text(india, R.id.txt_country_code));

		// Each Next with a missing or bad field shows an alert: first no country, then no number,
		// then a five-digit number.
		next(screen);
		assertTrue(alert(app.getString(R.string.please_select_country)));
		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("91", text(screen.getWindow().getDecorView(), R.id.txt_code));
		next(screen);
		assertTrue(alert(app.getString(R.string.please_enter_phone_number)));
		((EditText) screen.findViewById(R.id.txt_mobileno)).setText("12345");
		next(screen);
		assertTrue(alert("Invalid phone number"));
		((EditText) screen.findViewById(R.id.txt_mobileno)).setText(TestServers.newNumber());
		// With the network flag off, a valid number gives a toast; the flag is set back right
		// after the click so later steps have a network.
		NiftyApplication.setIsNetAvailable(false);
		next(screen);
		NiftyApplication.setIsNetAvailable(true);
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewNumberSignsUpWithThePasswordTyped() throws Exception {
		// A number with no account: user is the number with 91 in front, and the password is built
		// from it, so 9876543210 gives pw9876543210.
		String number = TestServers.newNumber(), user = "91" + number, password = "pw" + number;
		signin screen = open(number);
		// An unregistered number makes signin finish and start signup_3, with the number and
		// country code as extras.
		next(screen);
		TestApp.waitFor(screen::isFinishing);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(signup_3.class.getName(), intent.getComponent().getClassName());
		assertEquals(number, intent.getStringExtra("mobileno"));
		assertEquals("91", intent.getStringExtra("country_code"));
		assertEquals("91", sp.getString(Constants.COUNTRY_CODE_LABEL, null));

		signup_3 signup = Robolectric.buildActivity(signup_3.class, intent).setup().get();
		((EditText) signup.findViewById(R.id.txt_password)).setText(password);
		signup.findViewById(R.id.btn_next).performClick();
		TestApp.waitFor(signup::isFinishing);
		// Reading the vCard with the typed password proves the account was created with it.
		VCard vCard = vCard(user, password);
		assertEquals("1", vCard.getField("LASTSEENENABLE"));
		assertEquals(user + "@localhost", vCard.getJabberId());
		// The typed password is kept as pin in shared preferences.
		assertEquals(password, sp.getString("pin", null));
		assertEquals(user, db.getLogin().get(0).getUserName());
		assertContinued(signup);
	}

	@Test
	public void aRegisteredNumberLogsInWithItsPasswordOnly() throws Exception {
		String user = TestApp.newAccount("Asha");
		signin screen = openRegistered(user);
		// A registered number turns the button into Login and shows forgot password.
		assertEquals("Login", ((Button) screen.findViewById(R.id.btn_next)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_forgot_password).getVisibility());

		// A wrong password shows the mismatch alert and stores no pin.
		login(screen, "wrong");
		TestApp.waitFor(() -> alert(app.getString(R.string.phoneno_or_password_not_matched)));
		assertFalse(sp.contains("pin"));

		login(screen, TestApp.PASSWORD);
		// The right password leads to the restore prompt, with pin, country code and the account's
		// name saved before it.
		TestApp.waitFor(() -> alert(app.getString(R.string.are_you_want_to_restore_conversation)));
		assertEquals(TestApp.PASSWORD, sp.getString("pin", null));
		assertEquals("91", sp.getString(Constants.COUNTRY_CODE_LABEL, null));
		assertEquals("Asha", db.getLogin().get(0).getNifty_name());
		// Declining the restore continues to the main screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertContinued(screen);
	}

	@Test
	public void aLoginGoesOnWhenItsVCardDoesNotLoad() throws Exception {
		String user = TestApp.newAccount("Kiran");
		signin screen = openRegistered(user);
		// the vCard request goes unanswered: the reply comes from another address
		NiftyService.connection.setPacketReplyTimeout(3000);
		// Every outgoing VCard stanza is readdressed before it is sent.
		NiftyService.connection.addPacketInterceptor(p -> p.setTo("nobody@localhost"), new StanzaTypeFilter(VCard.class));
		login(screen, TestApp.PASSWORD);
		TestApp.waitFor(() -> alert(app.getString(R.string.are_you_want_to_restore_conversation)));
		assertEquals(TestApp.PASSWORD, sp.getString("pin", null));
		// The vCard on the server still carries the account's first name.
		assertEquals("Kiran", vCard(user, TestApp.PASSWORD).getFirstName());
	}

	@Test
	public void forgotPasswordIsRequestedOnceInFiveMinutes() throws Exception {
		signin screen = openRegistered(TestApp.newAccount("Ravi"));
		screen.findViewById(R.id.txt_forgot_password).performClick();
		TestApp.waitFor(() -> alert(app.getString(R.string.you_will_recieve_sms)));
		// a minute later
		sp.edit().putLong("forgot_password", sp.getLong("forgot_password", 0) - 60).commit();
		screen.findViewById(R.id.txt_forgot_password).performClick();
		assertEquals(app.getString(R.string.password_already_send_on_your_mobile_number),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLocalBackupIsRestoredAfterTheLogin() throws Exception {
		String user = "91" + TestServers.newNumber();
		TestServers.register(user, TestApp.PASSWORD); // no vCard yet: signin saves one
		// A login row with an old password and one message go into the encrypted local backup,
		// then newInstall drops the database so only the backup holds them.
		db.insertLogin(user, "old password", null, null, null, null, 1);
		db.setInsertMessages(message("910000000002@localhost", "backup" + user));
		new encry_decry(app).saveFile();
		newInstall();

		signin screen = openRegistered(user);
		login(screen, TestApp.PASSWORD);
		// With a local backup present, signin finishes and starts Restore_Backup instead of
		// showing the prompt.
		TestApp.waitFor(screen::isFinishing);
		assertEquals("1", vCard(user, TestApp.PASSWORD).getField("LASTSEENENABLE"));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Restore_Backup.class.getName(), intent.getComponent().getClassName());
		Restore_Backup restore = Robolectric.buildActivity(Restore_Backup.class, intent).setup().get();
		// Restoring brings the message back, and the login row must carry the password just used,
		// not the one from the backup.
		restore.findViewById(R.id.btn_restore).performClick();
		assertEquals("910000000002@localhost", db.getMessages_by_key_id("backup" + user).getKey_remote_jid());
		assertEquals(TestApp.PASSWORD, db.getLogin().get(0).getPassword());
		assertContinued(restore);
	}

	@Test
	public void anUploadedImageIsRestoredFromTheCloudOnANewInstall() throws Exception {
		String user = TestApp.newAccount("Meera"), peer = "91" + TestServers.newNumber() + "@localhost";
		NiftyApplication.setUserID(user);
		MessageGetSet image = message(peer, "img" + user);
		// Status 3 and needs_push 1 mark the image as not yet sent; its three bytes of row data
		// must come back unchanged after the cloud restore.
		image.setStatus(3);
		image.setNeeds_push(1);
		image.setMedia_wa_type("1");
		image.setMedia_mime_type("image/jpeg");
		image.setMedia_name(image.getKey_id() + ".jpg");
		image.setRow_data(new byte[] { 1, 2, 3 });
		long id = db.setInsertMessages(image);
		new File(Constants.local_image_dir).mkdirs();
		// Creates the empty image file the upload reads from local_image_dir.
		new FileOutputStream(Constants.local_image_dir + image.getMedia_name()).close();
		XMPPTCPConnection c = TestServers.login(user, TestApp.PASSWORD);
		// The adapter's upload task gets the message's row id and the peer; afterwards the web
		// service lists the message's key id.
		new CopyOfChatAdapter(app, null, false, peer, new HashMap<String, Integer>(), c, null, null).new uploa_image()
				.execute("" + id, peer);
		// Polls the web service until the upload is listed.
		TestApp.waitFor(() -> cloud(user).contains(image.getKey_id()));
		c.disconnect();
		newInstall();

		signin screen = openRegistered(user);
		login(screen, TestApp.PASSWORD);
		TestApp.waitFor(() -> alert(app.getString(R.string.are_you_want_to_restore_conversation)));
		// Accepting the restore prompt starts Restore_Backup_Cloud, which finishes once it has
		// restored the messages.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Restore_Backup_Cloud.class.getName(), intent.getComponent().getClassName());
		Restore_Backup_Cloud restore = Robolectric.buildActivity(Restore_Backup_Cloud.class, intent).setup().get();
		TestApp.waitFor(restore::isFinishing);
		Cursor conversation = db.getMessagesCursor_chat(peer, 1);
		assertTrue(conversation.moveToFirst());
		// Cursor columns by index, as the assertions expect them: 10 the media type, 6 a path
		// ending in the file name, 22 the row data.
		assertEquals("1", conversation.getString(10));
		assertTrue(conversation.getString(6).endsWith("/" + image.getMedia_name()));
		assertArrayEquals(image.getRow_data(), conversation.getBlob(22));
		// No restored message is left queued for sending.
		assertTrue(db.getUnsendMessages().isEmpty());
		assertEquals(peer, db.getAllChat_List().get(0).getJid());
		assertContinued(restore);
	}

	/** signin bound to the running service (connected, nobody logged in), India chosen, the number typed. */
	private signin open(String number) throws Exception {
		// Keeps the started service in the field for assertContinued.
		service = TestApp.startService();
		signin screen = Robolectric.setupActivity(signin.class);
		((Spinner) screen.findViewById(R.id.spn_country)).setSelection(1);
		((EditText) screen.findViewById(R.id.txt_mobileno)).setText(number);
		// Idles so the country selection has filled in its code before the test goes on.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** The registration check of a registered number, which then shows the password field. */
	private signin openRegistered(String user) throws Exception {
		// Drops the 91 prefix to type the bare number; the check answers later, so the password
		// field is polled.
		signin screen = open(user.substring(2));
		next(screen);
		TestApp.waitFor(() -> screen.findViewById(R.id.txt_password).getVisibility() == View.VISIBLE);
		return screen;
	}

	private static void login(signin screen, String password) {
		((EditText) screen.findViewById(R.id.txt_password)).setText(password);
		next(screen);
	}

	/**
	 * Runs posted main-thread work after the click; server replies can come later, so callers poll
	 * for their results.
	 */
	private static void next(signin screen) {
		screen.findViewById(R.id.btn_next).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** After a sign-in, as signin's "No" branch: the service's listeners, Contact_server, TabsExample. */
	private void assertContinued(Activity screen) throws Exception {
		// Polled because the roster appears only after the login finishes in the background.
		TestApp.waitFor(() -> service.getRoster() != null);
		List<Intent> services = shadowOf(app).getAllStartedServices();
		// Only the most recently started service is checked.
		assertEquals(Contact_server.class.getName(), services.get(services.size() - 1).getComponent().getClassName());
		assertEquals(TabsExample.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** The app's data gone (a new install); backups in the external files directory stay. */
	private void newInstall() {
		// Closed before deletion so no handle stays open on the deleted database file.
		db.close();
		app.deleteDatabase(db.getDatabaseName());
	}

	/**
	 * A text message, media type 0, stamped with the current time in milliseconds.
	 */
	private static MessageGetSet message(String jid, String key_id) {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(jid);
		m.setKey_id(key_id);
		m.setMedia_wa_type("0");
		m.setTimestamp(System.currentTimeMillis());
		return m;
	}

	/** Answers the restore prompt. */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static boolean alert(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// True only when the latest dialog is showing with exactly this message; adding it to an
		// empty string turns the CharSequence into a String for the compare.
		return d != null && d.isShowing() && message.equals("" + shadowOf(d).getMessage());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static VCard vCard(String user, String password) throws Exception {
		// Logs in as the user to read the own vCard from the server, disconnecting even when the
		// load throws.
		XMPPTCPConnection c = TestServers.login(user, password);
		try {
			return VCardManager.getInstanceFor(c).loadVCard();
		} finally {
			c.disconnect();
		}
	}

	/** The messages the web service keeps for the account. */
	private static String cloud(String user) throws Exception {
		// Posts the JID with its @ written as %40 and returns the whole reply; the \A delimiter
		// makes next() read to the end of the stream.
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8085/get_messages.php").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("jid=" + user + "%40localhost").getBytes());
		return new Scanner(http.getInputStream()).useDelimiter("\\A").next();
	}
}
