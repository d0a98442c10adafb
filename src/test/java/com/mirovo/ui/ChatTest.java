/*
 * Robolectric tests that drive the Chat activity against local test servers. setUp signs in as
 * Asha, creates a second account for Ravi as the conversation partner and starts the service, and
 * tearDown stops it. Each test seeds message rows through the shared database helper, opens Chat
 * with an intent naming the partner, and then checks three things: the bound list rows, the rows
 * stored in the database, and the stanzas that a second XMPP connection logged in as the partner
 * collects. The helpers build and insert rows, open the activity and wait for its adapter, bind a
 * list position to a fresh view, and make a small PNG for thumbnails and avatars.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.ui.adapters.CopyOfChatAdapter;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Constants;
import com.mirovo.util.NotificationHandler;
import com.mirovo.util.Utils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	String friend, jid;
	/**
	 * Initialised when the test instance is built, before setUp signs in, so it holds whatever
	 * adapter the application has at that moment.
	 */
	DatabaseHelper db = NiftyApplication.getDatabaseAdapter();

	@Before
	public void setUp() throws Exception {
		// The order matters: the partner account and the service are set up only after Asha is
		// signed in.
		TestApp.signIn("Asha");
		friend = TestApp.newAccount("Ravi");
		jid = friend + "@localhost";
		TestApp.startService();
	}

	@After
	public void tearDown() {
		TestApp.stopService();
	}

	/** A row of the conversation with jid: received (status 1, unread) or own (status 0). */
	MessageGetSet row(boolean received, String type) {
		// The key_from_me flag and status get the same value: 1 for a received row, 0 for an own
		// row.
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(jid);
		m.setKey_from_me(received ? 1 : 0);
		// nanoTime gives rows inserted within the same millisecond distinct key ids. The alarm
		// lookup in the secret-chat test matches on this id.
		m.setKey_id("" + System.nanoTime());
		m.setStatus(received ? 1 : 0);
		m.setTimestamp(System.currentTimeMillis());
		m.setMedia_wa_type(type);
		// Every row starts with is_sec_chat 1. The secret-chat test sets 0 on the timed row it
		// inserts, matching what Chat stores for its own secret messages.
		m.setIs_sec_chat(1);
		return m;
	}

	/**
	 * Returns setInsertMessages' result, which the tests pass as a string to
	 * getMessages_by_msg_id, so it is the row's id.
	 */
	long insert(MessageGetSet m) {
		return db.setInsertMessages(m);
	}

	/**
	 * Builds Chat with the extras the contacts list sends and runs it through setup, which covers
	 * create, start and resume. It then polls until chat.adapter is non-null, so callers can bind
	 * rows straight away.
	 */
	Chat open(boolean secret) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class);
		intent.putExtra("jid", jid).putExtra("name", "Ravi").putExtra("avatar", png()).putExtra("IS_SECRET_CHAT", secret)
				.putExtra("is_owner", "1");
		final Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();
		TestApp.waitFor(() -> chat.adapter != null);
		return chat;
	}

	/**
	 * Passing a null convertView inflates a new row and runs the adapter's whole bind path on
	 * every call. The transfer test depends on this to bind the same position more than once.
	 */
	static View row(Chat chat, int position) {
		return chat.list_chat.getAdapter().getView(position, null, chat.list_chat);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * An 8 by 8 ARGB bitmap compressed to PNG at quality 100. The same bytes serve as thumbnail,
	 * avatar and uploaded image.
	 */
	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void rowsOfEveryKindShowAndAreMarkedRead() throws Exception {
		contactsGetSet contact = new contactsGetSet();
		contact.setJid(jid);
		contact.setDisplay_name("Ravi");
		contact.setIs_mirovo_user(1);
		contact.setUnseen_msg_count(7);
		db.insertContacts(contact);
		NotificationHandler.Instance().addConversation(jid);

		// The media_wa_type codes in use, as the row assertions bear out: "0" text, "1" image, "2"
		// video, "3" audio, "4" location, "5" contact card, "6" file.
		MessageGetSet m = row(true, "0");
		m.setData("Hello");
		insert(m);
		m = row(true, "1");
		m.setRow_data(png());
		m.setMedia_url("http://localhost:8085/uploads/x/1.jpg");
		long image = insert(m);
		m = row(true, "2");
		m.setRow_data(png());
		// A duration of 5000 ms shows as "00:05".
		m.setMedia_duration(5000);
		// 2500000 bytes / 1048576 = 2.384, which shows as "2.38 MB".
		m.setMedia_size(2500000);
		insert(m);
		m = row(true, "3");
		// 65000 ms is 1 minute 5 seconds, which shows as "01:05".
		m.setMedia_duration(65000);
		// 1500 / 1024 = 1.46, which shows as "1.5 kB".
		m.setMedia_size(1500);
		insert(m);
		m = row(true, "4");
		m.setData("");
		// With empty data, the map tag becomes lat, lon and a trailing comma: "12.97,77.59,".
		m.setLatitude(12.97);
		m.setLongitude(77.59);
		m.setRow_data(png());
		insert(m);
		m = row(true, "5");
		m.setMedia_name("Kiran");
		m.setData("BEGIN:VCARD\nVERSION:3.0\nFN:Kiran\nTEL:+919845000000\nEND:VCARD");
		insert(m);
		m = row(true, "6");
		m.setMedia_name("report.pdf");
		// 2048 / 1024 shows as "2.0 kB".
		m.setMedia_size(2048);
		// The download test waits for origin to turn from 1 to 0 as its sign that a file download
		// has finished.
		m.setOrigin(1);
		insert(m);
		m = row(false, "0");
		m.setData("Hi");
		insert(m);
		m = row(true, "1");
		m.setMedia_name("gone.jpg"); // downloaded once, no longer on disk, and without a thumbnail
		insert(m);

		// Opening the chat is what marks the shown rows read, clears the contact's unseen count of
		// 7 and removes the conversation added to NotificationHandler.
		Chat chat = open(false);

		assertEquals("Ravi", chat.getSupportActionBar().getTitle());
		// Nine inserted rows give nine list items, in insertion order: text, image, video, audio,
		// location, card, file, own text, missing image.
		assertEquals(9, chat.list_chat.getCount());
		assertEquals("Hello", text(row(chat, 0), R.id.txt_msg));
		assertNotNull(((ImageView) row(chat, 1).findViewById(R.id.image)).getDrawable());
		// The image at position 1 has a media_url but no media_name yet, so it offers its download
		// button.
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.btn_download_image).getVisibility());
		View video = row(chat, 2);
		assertNotNull(((ImageView) video.findViewById(R.id.video)).getDrawable());
		assertEquals("00:05", text(video, R.id.txt_duration));
		assertEquals("2.38 MB", text(video, R.id.txt_size));
		assertEquals("01:05", text(row(chat, 3), R.id.txt_audio_length));
		assertEquals("1.5 kB", text(row(chat, 3), R.id.txt_audio_size));
		assertEquals("12.97,77.59,", row(chat, 4).findViewById(R.id.map_image).getTag());
		assertEquals("report.pdf", text(row(chat, 6), R.id.txt_file_name));
		assertEquals("2.0 kB", text(row(chat, 6), R.id.txt_file_size));
		assertEquals("Hi", text(row(chat, 7), R.id.txt_msg));
		// Position 8 has a media_name but no file and no thumbnail, and the test expects it to
		// hide the download button rather than offer a new download.
		assertEquals(View.GONE, row(chat, 8).findViewById(R.id.btn_download_image).getVisibility());
		// shown rows are read, the unread count and the notification are cleared
		assertEquals(0, db.getMessages_by_msg_id("" + image).getStatus());
		// The contact's unseen count was seeded as 7 and must be 0 after the chat is shown.
		assertEquals(0, db.getContact(jid).getUnseen_msg_count());
		assertTrue(NotificationHandler.Instance().getConversation().isEmpty());

		// the card opens contact_view, which adds a received card to the phone's contacts
		View card = row(chat, 5);
		assertEquals("Kiran", text(card, R.id.btn_view_contact));
		// Robolectric records the started intent instead of launching it, so the test builds
		// contact_view itself from that intent.
		card.findViewById(R.id.btn_view_contact).performClick();
		Intent shown = shadowOf(chat).getNextStartedActivity();
		assertEquals(contact_view.class.getName(), shown.getComponent().getClassName());
		contact_view view = Robolectric.buildActivity(contact_view.class, shown).setup().get();
		assertTrue(text(view.getWindow().getDecorView(), R.id.txt_vcard).contains("TEL:+919845000000"));
		// The insert intent's NAME and PHONE must come from the card's FN and TEL lines.
		view.findViewById(R.id.btn_add_contact).performClick();
		Intent add = shadowOf(view).getNextStartedActivity();
		assertEquals("Kiran", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+919845000000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** Uploads bytes to the web service as the other party (owner) would and returns their URL. */
	static String upload(String owner, String name, byte[] bytes) throws Exception {
		// RequestParams posts a File, so the bytes are first written to the cache directory under
		// the given name.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), bytes);
		RequestParams params = new RequestParams();
		params.put("uploaded_file", f);
		// Every upload goes as mType "6", whatever the media kind. The tests only need the
		// returned URL.
		params.put("mType", "6");
		params.put("mID", "" + System.nanoTime());
		params.put("jID", owner);
		final String[] url = new String[1];
		// SyncHttpClient runs the request on the calling thread and calls the handler before post
		// returns, so url[0] is already set when it is read below.
		new SyncHttpClient().post("http://localhost:8085/media_upload.php", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers, byte[] body) {
				// The regex keeps only the value of the JSON "url" field and turns escaped "\/"
				// back into "/". If the request fails, url[0] stays null.
				url[0] = new String(body).replaceAll(".*\"url\":\"([^\"]+)\".*", "$1").replace("\\/", "/");
			}

			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
			}
		});
		return url[0];
	}

	@Test
	public void receivedMediaDownloadOnTapOrByTheAutoDownloadSettings() throws Exception {
		// Only videos and files are set to auto-download. The test expects images and audio to
		// wait for a tap.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("media_auto_download_videos", true).putBoolean("media_auto_download_files", true).commit();
		byte[] image = png(), video = "video bytes".getBytes(), audio = "audio bytes".getBytes(),
				file = "file bytes".getBytes();
		// This first audio row, at position 0, is the one the test cancels.
		MessageGetSet m = row(true, "3");
		m.setMedia_url(upload(friend, "e.amr", audio));
		// Ids are captured as final locals so the waitFor lambdas can read them.
		final long cancelledId = insert(m);
		m = row(true, "1");
		m.setRow_data(png());
		m.setMedia_url(upload(friend, "a.png", image));
		final long imageId = insert(m);
		m = row(true, "2");
		m.setRow_data(png());
		m.setMedia_url(upload(friend, "b.mp4", video));
		final long videoId = insert(m);
		m = row(true, "3");
		m.setMedia_url(upload(friend, "c.amr", audio));
		final long audioId = insert(m);
		m = row(true, "6");
		m.setMedia_name("notes.txt");
		m.setOrigin(1);
		m.setMedia_url(upload(friend, "d.txt", file));
		final long fileId = insert(m);

		Chat chat = open(false);
		View cancelled = row(chat, 0);
		// Tapping download and then cancelling right away must leave the row without a media_name,
		// as the last assertion checks.
		cancelled.findViewById(R.id.btn_audio_upload).performClick();
		cancelled.findViewById(R.id.btn_audio_cancel_upload).performClick();
		// video and file by the settings, image and audio on tap
		TestApp.waitFor(() -> db.getMessages_by_msg_id("" + videoId).getMedia_name() != null
				&& db.getMessages_by_msg_id("" + fileId).getOrigin() == 0);
		// Checked only once the automatic video and file downloads are done, to show that the
		// image did not download on its own.
		assertEquals(null, db.getMessages_by_msg_id("" + imageId).getMedia_name());
		// Positions follow insertion order: 1 is the image and 3 is the second audio row.
		row(chat, 1).findViewById(R.id.btn_download_image).performClick();
		row(chat, 3).findViewById(R.id.btn_audio_upload).performClick();
		TestApp.waitFor(() -> db.getMessages_by_msg_id("" + imageId).getMedia_name() != null
				&& db.getMessages_by_msg_id("" + audioId).getMedia_name() != null);

		// The image is only checked to exist on disk. Video and audio are compared byte for byte
		// with what was uploaded, found under the media_name stored after download.
		assertTrue(new File(Constants.local_image_dir + db.getMessages_by_msg_id("" + imageId).getMedia_name()).isFile());
		assertArrayEquals(video, Files.readAllBytes(new File(Constants.local_video_dir
				+ db.getMessages_by_msg_id("" + videoId).getMedia_name()).toPath()));
		assertArrayEquals(audio, Files.readAllBytes(new File(Constants.local_audio_dir
				+ db.getMessages_by_msg_id("" + audioId).getMedia_name()).toPath()));
		// The file keeps its media_name "notes.txt" in local_files_dir, so its path is fixed
		// rather than read from the database.
		assertArrayEquals(file, Files.readAllBytes(new File(Constants.local_files_dir + "notes.txt").toPath()));
		// the downloaded rows offer play and view
		assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.btn_video_play).getVisibility());
		assertEquals(View.VISIBLE, row(chat, 3).findViewById(R.id.btn_audio_play).getVisibility());
		assertEquals(View.VISIBLE, row(chat, 4).findViewById(R.id.btn_view_file).getVisibility());
		// The cancelled audio row still has no media_name after the other downloads have finished.
		assertEquals(null, db.getMessages_by_msg_id("" + cancelledId).getMedia_name());
	}

	/** Binds rows with the AsyncTasks started on the main thread held back, as when earlier tasks still run; returns those. */
	static List<Runnable> started(Callable<?> binds) throws Exception {
		final List<Runnable> held = new ArrayList<Runnable>();
		// Runnables submitted from the main looper are kept and never run. Submissions from other
		// threads go to SERIAL_EXECUTOR, so work started in the background still proceeds.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (Looper.myLooper() == Looper.getMainLooper())
				held.add(r);
			else
				AsyncTask.SERIAL_EXECUTOR.execute(r);
		});
		try {
			binds.call();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The size of this list is the number of AsyncTasks started from the main thread during
		// binds, including any started while the activity opens.
		return held;
	}

	@Test
	public void rowsBoundAgainBeforeTheirTransferRunsStartItOnce() throws Exception {
		// With image auto-download on, binding the received image row starts its download without
		// a tap.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("media_auto_download_images", true).commit();
		MessageGetSet m = row(true, "1");
		m.setRow_data(png());
		m.setMedia_url("http://localhost:8085/uploads/x/1.jpg");
		insert(m);
		// The own image must exist on disk so that its upload task has a real file to send.
		new File(Constants.local_image_dir).mkdirs();
		Files.write(new File(Constants.local_image_dir + "own.png").toPath(), png());
		m = row(false, "1");
		m.setMedia_name("own.png");
		m.setRow_data(png());
		// Status 3 with needs_push 1 marks the own row as unsent, the same status the offline test
		// reads from getUnsendMessages.
		m.setStatus(3);
		m.setNeeds_push(1);
		insert(m);
		// Each row is bound twice with fresh views. Exactly two held tasks means the second
		// binding started neither a new download nor a new upload.
		assertEquals(2, started(() -> {
			Chat chat = open(false);
			for (int i = 0; i < 2; i++) {
				row(chat, 0);
				row(chat, 1);
			}
			return null;
		}).size()); // one download and one upload
	}

	@Test
	public void playingAReceivedAudioMovesItsSeekBar() throws Exception {
		// The audio file is created and its 10000 ms duration registered with ShadowMediaPlayer
		// for that exact path, so the player can prepare it.
		new File(Constants.local_audio_dir).mkdirs();
		Files.write(new File(Constants.local_audio_dir + "voice.amr").toPath(), "audio".getBytes());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.local_audio_dir + "voice.amr"),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		MessageGetSet m = row(true, "3");
		m.setMedia_name("voice.amr");
		m.setMedia_duration(10000);
		insert(m);
		Chat chat = open(false);

		View audio = chat.list_chat.getChildAt(0); // shown, as its seek bar posts its progress
		audio.findViewById(R.id.btn_audio_play).performClick();
		// Two seconds of main-looper time lets playback progress reach at least 1000 ms.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		SeekBar seek = (SeekBar) audio.findViewById(R.id.seek_audio_play);
		// The seek bar's maximum is the player's duration, 10000 ms.
		assertEquals(10000, seek.getMax());
		assertTrue(seek.getProgress() >= 1000);

		// the list binds the row again (a refresh, a scroll): play still pauses what it plays
		chat.list_chat.getAdapter().getView(0, audio, chat.list_chat);
		audio.findViewById(R.id.btn_audio_play).performClick();
		// While paused, the progress must stay fixed through another two seconds of looper time,
		// and the button must show the play icon again.
		int paused = seek.getProgress();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(paused, seek.getProgress());
		assertEquals(R.drawable.ic_action_audio_play,
				shadowOf(((ImageView) audio.findViewById(R.id.btn_audio_play)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Setting the text and clicking send is the full send path. Chat reads the message from
	 * edt_msg.
	 */
	static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.edt_msg)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** Waits for n messages with Jive properties at the other party, keyed by their media_type. */
	static Map<String, Message> receive(final PacketCollector collector, final int n) throws Exception {
		// Messages without a media_type property are dropped. Two messages with the same
		// media_type overwrite each other, so n must count distinct types.
		final Map<String, Message> got = new HashMap<String, Message>();
		TestApp.waitFor(() -> {
			// pollResult returns null when nothing has arrived. waitFor then polls again.
			Message m = (Message) collector.pollResult();
			if (m != null && JivePropertiesManager.getProperty(m, "media_type") != null)
				got.put("" + JivePropertiesManager.getProperty(m, "media_type"), m);
			return got.size() == n;
		});
		return got;
	}

	@Test
	public void typedTextAndContactCardsAreSentAtOnceAndKeptUnsentOffline() throws Exception {
		// A second connection logs in as the partner and receives what Chat sends.
		XMPPTCPConnection other = TestServers.login(friend, TestApp.PASSWORD);
		try {
			// The collector is created before anything is sent, so no early stanza is missed.
			PacketCollector collector = other.createPacketCollector(StanzaTypeFilter.MESSAGE);
			Chat chat = open(false);
			type(chat, "Hello Ravi");
			Message m = receive(collector, 1).get("0");
			// The body travels encrypted, and DecryptMessage turns it back into the typed text.
			assertEquals("Hello Ravi", Utils.DecryptMessage(m.getBody()));
			// The stanza id is the key_id under which Chat stored its own row.
			MessageGetSet sent = db.getMessages_by_key_id(m.getStanzaId());
			assertEquals(0, sent.getKey_from_me());
			// The own row has key_from_me 0 and status 1 once it has been sent.
			assertEquals(1, sent.getStatus());
			assertEquals("Hello Ravi", text(row(chat, 0), R.id.txt_msg));

			// a phone contact picked from the menu goes as a contact card
			RoboCursor phone = new RoboCursor();
			// A one-row cursor with display name and number is served for the picked contact's
			// URI. The pick activity's result is then fed back to Chat with that URI.
			phone.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
			phone.setResults(new Object[][] { { "Kiran", "+919845000000" } });
			Uri picked = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1");
			shadowOf(chat.getContentResolver()).setCursor(picked, phone);
			shadowOf(chat).clickMenuItem(R.id.menu_contact);
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(picked));
			m = receive(collector, 1).get("5");
			assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Kiran\nTEL:+919845000000\nEND:VCARD", Utils.DecryptMessage(m.getBody()));
			assertEquals("Kiran", JivePropertiesManager.getProperty(m, "media_name")); // the received card's label
			assertEquals("Kiran", text(row(chat, 1), R.id.btn_view_contact));

			// Disconnecting the service's connection makes the next send fail, so the message
			// stays unsent.
			NiftyService.connection.disconnect();
			type(chat, "Later");
			// Three rows: the text, the card, and "Later" shown even though it was not delivered.
			assertEquals(3, chat.list_chat.getCount());
			// The first unsent row is "Later", with status 3.
			assertEquals(3, db.getUnsendMessages().get(0).getStatus());
			assertEquals("Later", db.getUnsendMessages().get(0).getData());
		} finally {
			other.disconnect();
		}
	}

	@Test
	public void ownMediaAndLocationUploadAndArriveAtTheOtherParty() throws Exception {
		// Same partner login as the text test. Here all four file kinds and a location must
		// arrive.
		XMPPTCPConnection other = TestServers.login(friend, TestApp.PASSWORD);
		try {
			PacketCollector collector = other.createPacketCollector(StanzaTypeFilter.MESSAGE);
			Chat chat = open(false);
			String video = Constants.local_video_dir + "clip.mp4";
			// The frame and the 5000 ms duration are registered for the clip's path under
			// local_video_dir. The sent video is expected to carry that duration and a thumbnail.
			ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
			ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
			String[] names = { "photo.png", "clip.mp4", "voice.amr", "notes.txt" };
			byte[][] files = { png(), "video".getBytes(), "audio".getBytes(), "notes".getBytes() };
			// For each kind, the file is written to the cache, the attach menu is clicked, the
			// request is checked to be GET_CONTENT, and the file's URI is returned as the result.
			for (int i = 0; i < 4; i++) {
				File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), names[i]);
				Files.write(f.toPath(), files[i]);
				shadowOf(chat).clickMenuItem(R.id.menu_attach);
				Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
				assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
				shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
				ShadowLooper.idleMainLooper(); // the new row is shown, which starts its upload
			}
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(12.97);
			here.setLongitude(77.59);
			// The last known GPS location is set, so menu_location can send 12.97, 77.59 without
			// waiting for a fix.
			shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			shadowOf(chat).clickMenuItem(R.id.menu_location);

			// Five messages are expected: media types "1", "2", "3" and "6" from the attachments,
			// and "4" from the location.
			Map<String, Message> got = receive(collector, 5);
			String[] types = { "1", "2", "3", "6" };
			for (int i = 0; i < 4; i++) {
				Message m = got.get(types[i]);
				// Each "path" property is a URL on the web service. Fetching it must return the
				// bytes that were attached.
				assertArrayEquals(files[i], new URL("" + JivePropertiesManager.getProperty(m, "path")).openStream().readAllBytes());
				assertEquals(types[i], db.getMessages_by_key_id(m.getStanzaId()).getMedia_wa_type());
			}
			// The duration arrives as a Long, 5000L, taken from the registered metadata.
			assertEquals(5000L, JivePropertiesManager.getProperty(got.get("2"), "media_duration"));
			assertNotNull(JivePropertiesManager.getProperty(got.get("2"), "thumb_image"));
			assertEquals("notes.txt", JivePropertiesManager.getProperty(got.get("6"), "media_name"));
			assertEquals(12.97, JivePropertiesManager.getProperty(got.get("4"), "lat"));
			assertEquals(77.59, JivePropertiesManager.getProperty(got.get("4"), "lon"));
			for (String sent : new String[] { "4", "6" }) // no longer unsent, so not sent again at the next start
				TestApp.waitFor(() -> db.getMessages_by_key_id(got.get(sent).getStanzaId()).getStatus() != 3);
		} finally {
			other.disconnect();
		}
	}

	@Test
	public void secretChatTimerIsANoticeMessagesCarryAndTimedReceivedMessagesAreDeleted() throws Exception {
		XMPPTCPConnection other = TestServers.login(friend, TestApp.PASSWORD);
		try {
			PacketCollector collector = other.createPacketCollector(StanzaTypeFilter.MESSAGE);
			Chat chat = open(true);
			// Item 2 of the self-destruct dialog is the 5 second choice, as the notice text that
			// follows confirms.
			shadowOf(chat).clickMenuItem(R.id.menu_self_destruct);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
			assertEquals("Self-destruct timer set to 5 seconds", text(row(chat, 0), R.id.txt_notice));
			type(chat, "Secret");
			Message m = receive(collector, 1).get("0");
			// The secret chat's stanza carries is_sec_chat 0, the timer of 5 and is_owner 1, which
			// matches the "1" extra that open passes. The stored row also has is_sec_chat 0.
			assertEquals(0, JivePropertiesManager.getProperty(m, "is_sec_chat"));
			assertEquals(5, JivePropertiesManager.getProperty(m, "self_desc_time"));
			assertEquals(1, JivePropertiesManager.getProperty(m, "is_owner"));
			assertEquals(0, db.getMessages_by_key_id(m.getStanzaId()).getIs_sec_chat());

			// a received message with a timer goes when its alarm fires
			MessageGetSet r = row(true, "0");
			r.setData("Vanishing");
			r.setIs_sec_chat(0);
			// A received row with a 2 second self-destruct time, marked secret the same way Chat
			// marks its own.
			r.setSelf_des_time(2);
			long id = insert(r);
			chat.sendBroadcast(new Intent("chat").putExtra("jid", jid)); // as the listener does
			// The broadcast is handled on the main looper, and only after idling does the list
			// reload.
			ShadowLooper.idleMainLooper();
			// Three rows: the timer notice, "Secret", and "Vanishing".
			assertEquals(3, chat.list_chat.getCount());
			// The test finds the alarm whose saved intent's message_id equals the row's key_id and
			// fires its PendingIntent directly instead of waiting two seconds.
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) chat.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
				if (r.getKey_id().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message_id")))
					alarm.operation.send();
			ShadowLooper.idleMainLooper();
			// Once the alarm has fired, the row is gone from the database and the list is down to
			// two rows.
			assertEquals(null, db.getMessages_by_msg_id("" + id));
			assertEquals(2, chat.list_chat.getCount());
		} finally {
			other.disconnect();
		}
	}

	@Test
	public void selectedRowsAreHighlightedCountedAndDeleted() throws Exception {
		// Three received text rows at positions 0, 1 and 2.
		for (String t : new String[] { "one", "two", "three" }) {
			MessageGetSet m = row(true, "0");
			m.setData(t);
			insert(m);
		}
		Chat chat = open(false);
		chat.list_chat.setItemChecked(0, true); // as a long press does
		chat.list_chat.setItemChecked(2, true);
		// Checked rows get the chat_list_selector colour as background, and unchecked rows are
		// transparent.
		int highlight = chat.getResources().getColor(R.color.chat_list_selector);
		assertEquals(highlight, ((ColorDrawable) row(chat, 2).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(chat, 1).getBackground()).getColor());
		// The list's private mChoiceActionMode field is read by reflection. The mode's title is
		// the number of checked rows.
		ActionMode mode = ReflectionHelpers.getField(chat.list_chat, "mChoiceActionMode");
		assertEquals("2", mode.getTitle());

		// The first item of the action menu deletes the checked rows, leaving only "two".
		mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
		ShadowLooper.idleMainLooper();
		assertEquals(1, chat.list_chat.getCount());
		assertEquals("two", text(row(chat, 0), R.id.txt_msg));
		// The adapter's selection count goes back to 0 after the delete.
		assertEquals(0, ((CopyOfChatAdapter) chat.adapter).getSelectedCount());
	}
}
