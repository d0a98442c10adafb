/*
 * Drives the group chat screen and the group info screen under Robolectric against a live XMPP
 * server, with a second plain Smack client acting as the other member. Before each test, Asha is
 * signed in with the service running, and Ravi's client creates a room named from his number and
 * configures it with a JSON description. Ravi then grants the user ownership, and the service
 * joins the room through setJoinRoom. Tests seed rows straight into the app's database with row()
 * and received(), open MUC_Chat through open(), and check what the list binds and what receive()
 * collects at the other member. tearDown ends both connections so that neither carries into the
 * next test.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Constants;
import com.mirovo.util.Utils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MUC_ChatTest {
	/**
	 * user and friend hold the "91"-prefixed user ids of the signed-in user and the other member.
	 * room is the bare room address, "g" plus friend's id at the conference service, so each run
	 * gets a room of its own.
	 */
	String user, friend, room;
	/**
	 * The other member's own logged-in connection, which owns the room and receives the group's
	 * messages through group.
	 */
	XMPPTCPConnection other;
	/**
	 * The room as seen from other. receive() polls its message queue.
	 */
	MultiUserChat group;
	/**
	 * The app's database, which the screens under test also read. Rows inserted here are what
	 * MUC_Chat loads when it opens.
	 */
	DatabaseHelper db = NiftyApplication.getDatabaseAdapter();

	/** The other party creates a group and makes the app's user an owner; the app joins it. */
	@Before
	public void setUp() throws Exception {
		user = TestApp.signIn("Asha");
		friend = TestApp.newAccount("Ravi");
		NiftyService service = TestApp.startService();
		other = TestServers.login(friend, TestApp.PASSWORD);
		// The room name comes from friend's id, which TestServers builds from the clock and a
		// counter, so rooms from earlier runs never clash with this one.
		room = "g" + friend + "@conference.localhost";
		group = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(room);
		// The room stays locked after create until the configuration form below is sent, so the
		// form must come before anyone else joins.
		group.create(friend + "@localhost");
		Form form = group.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", "Friends");
		// The app reads this JSON description for the group's admin, type, topic and timestamp.
		// The group info test shows group_type "1" as "Broadcast group" and group_topic as
		// "Cricket".
		form.setAnswer("muc#roomconfig_roomdesc", "{\"data\":{\"group_admin\":\"" + friend
				+ "@localhost\",\"group_type\":\"1\",\"group_topic\":\"Cricket\",\"timestamp\":\"1\"}}");
		group.sendConfigurationForm(form);
		// Ownership is granted before the app joins, so the app is an owner when it later changes
		// the room's description through the topic edit.
		group.grantOwnership(user + "@localhost");
		// The room joined here is the one open() shows. The notices this call stores become rows 0
		// and 1, which puts the seeded rows at positions 2 and up.
		service.setJoinRoom(room);
	}

	@After
	public void tearDown() {
		// Both connections end here. Without stopService, the service's static connection and any
		// AsyncTasks it queued would run on into the next test.
		other.disconnect();
		TestApp.stopService();
	}

	/**
	 * Opens the group chat with the room's jid and display name as extras and runs the activity
	 * through setup. It then waits, idling the main looper, until the adapter is set, because the
	 * adapter is not yet there when setup returns. Callers can index list_chat once this returns.
	 */
	MUC_Chat open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MUC_Chat.class);
		intent.putExtra("jid", room).putExtra("name", "Friends");
		final MUC_Chat chat = Robolectric.buildActivity(MUC_Chat.class, intent).setup().get();
		TestApp.waitFor(() -> chat.adapter != null);
		return chat;
	}

	/**
	 * Binds the row at position into a new view (convertView null, so every call inflates afresh)
	 * and reads the text of the view id via ChatTest.text.
	 */
	static String text(MUC_Chat chat, int position, int id) {
		return ChatTest.text(chat.list_chat.getAdapter().getView(position, null, chat.list_chat), id);
	}

	/** Waits for n group messages with property ID at the other member, keyed by their media_type. */
	Map<String, Message> receive(final int n) throws Exception {
		// Each waitFor pass pulls at most one message from group's queue. Messages without an ID
		// property are dropped.
		final Map<String, Message> got = new HashMap<String, Message>();
		TestApp.waitFor(() -> {
			Message m = group.pollMessage();
			// The key is "" plus media_type, so a message without that property is keyed "null".
			// Two messages of the same type overwrite one another, which means n counts distinct
			// types. For example, receive(2) after a text and a photo returns once the keys "null"
			// and "1" are both present.
			if (m != null && JivePropertiesManager.getProperty(m, "ID") != null)
				got.put("" + JivePropertiesManager.getProperty(m, "media_type"), m);
			return got.size() == n;
		});
		return got;
	}

	/** A row of the room from the other member, or the user's own unsent one, not stored yet. */
	MessageGetSet row(boolean received, String type) {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(room);
		m.setKey_from_me(received ? 1 : 0);
		m.setKey_id("" + System.nanoTime());
		m.setStatus(received ? 1 : 3);
		m.setNeeds_push(received ? 0 : 1);
		m.setTimestamp(System.currentTimeMillis());
		m.setMedia_wa_type(type);
		m.setRemote_resource((received ? friend : user) + "@localhost");
		return m;
	}

	/**
	 * Stores a row from the other member with the given data. For type "0" the data is the message
	 * text; for type "10" it is the subject that the list shows as a notice.
	 */
	MessageGetSet received(String type, String data) {
		MessageGetSet m = row(true, type);
		m.setData(data);
		db.setInsertMessages(m);
		return m;
	}

	@Test
	public void groupConversationShowsMembersMessagesAndNoticesAndSendsToTheRoom() throws Exception {
		// hi is kept so the test can check its stored status after the screen opens.
		MessageGetSet hi = received("0", "Hi all");
		received("10", "Trip");
		MUC_Chat chat = open();

		// the notices setJoinRoom stored, then the member's message and notice
		assertEquals(4, chat.list_chat.getCount());
		// Rows 0 and 1 are the notices stored by setJoinRoom. Row 2 is the type "0" message with
		// the sender's name, and row 3 is the type "10" subject change.
		assertEquals(friend + " created group \"Friends\"", text(chat, 0, R.id.txt_notice));
		assertEquals(friend + " added you", text(chat, 1, R.id.txt_notice));
		assertEquals(friend, text(chat, 2, R.id.username));
		assertEquals("Hi all", text(chat, 2, R.id.txt_msg));
		assertEquals(friend + " changed the subject to \"Trip\"", text(chat, 3, R.id.txt_notice));
		// After the chat opens, the received message's stored status has changed from the 1 set by
		// row() to 0.
		assertEquals(0, db.getMessages_by_key_id(hi.getKey_id()).getStatus());

		ChatTest.type(chat, "Hello group");
		// The photo file exists before the picker result arrives, so the screen can read it from
		// the returned Uri.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Files.write(photo.toPath(), ChatTest.png());
		shadowOf(chat).clickMenuItem(R.id.menu_attach);
		// The attach menu starts an activity for a result. Feeding that same request back with
		// RESULT_OK and the file's Uri acts as if the user had picked the photo.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));

		// The text carries no media_type, so it is keyed "null"; the photo is keyed "1".
		Map<String, Message> got = receive(2);
		Message text = got.get("null");
		// The text arrives encrypted in the body, and Utils.DecryptMessage restores it.
		assertEquals("Hello group", Utils.DecryptMessage(text.getBody()));
		assertEquals(5, JivePropertiesManager.getProperty(text, "ID"));
		// The user's own row is found by the stanza id it was sent with, and it records the user's
		// bare-domain jid as its sender.
		MessageGetSet own = db.getMessages_by_key_id(text.getStanzaId());
		assertEquals(user + "@localhost", own.getRemote_resource());
		assertEquals("Hello group", text(chat, 4, R.id.txt_msg));
		// The photo message carries a URL in its "path" property, and the bytes downloaded from it
		// match the PNG that was attached.
		assertArrayEquals(ChatTest.png(), new URL("" + JivePropertiesManager.getProperty(got.get("1"), "path"))
				.openStream().readAllBytes());
	}

	@Test
	public void rowsBoundAgainBeforeTheirTransferRunsStartItOnceAndAnOwnImageWithoutItsFileShowsItsThumbnail()
			throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("media_auto_download_images", true).commit();
		// A received image with no data, which the auto-download setting above should fetch when
		// its row is bound.
		received("1", null);
		new File(Constants.local_image_dir).mkdirs();
		// own.png exists on the device, so the user's unsent image row below has a file to upload.
		Files.write(new File(Constants.local_image_dir + "own.png").toPath(), ChatTest.png());
		MessageGetSet m = row(false, "1");
		m.setMedia_name("own.png");
		m.setRow_data(ChatTest.png());
		db.setInsertMessages(m);
		m = row(false, "1");
		m.setMedia_name("gone.png"); // sent, then removed from the device
		m.setRow_data(ChatTest.png());
		// Status 2 is the sent status the topic test waits for. Together with the missing file, it
		// leaves this row out of the transfers counted below.
		m.setStatus(2);
		db.setInsertMessages(m);

		// The array lets the lambda hand back the activity it creates.
		final MUC_Chat[] chat = new MUC_Chat[1];
		assertEquals(2, ChatTest.started(() -> {
			chat[0] = open();
			// Rows 2 and 3 are each bound twice with new views, yet only two transfers start in
			// all.
			for (int i = 0; i < 2; i++) {
				chat[0].list_chat.getAdapter().getView(2, null, chat[0].list_chat);
				chat[0].list_chat.getAdapter().getView(3, null, chat[0].list_chat);
			}
			return null;
		}).size()); // one download and one upload
		// Row 4 is the sent image whose file is gone. Its image view is filled from the stored row
		// data.
		ImageView gone = (ImageView) chat[0].list_chat.getAdapter().getView(4, null, chat[0].list_chat)
				.findViewById(R.id.image);
		assertEquals(8, ((BitmapDrawable) gone.getDrawable()).getBitmap().getWidth()); // the 8 px thumbnail
	}

	@Test
	public void receivedMediaDownloadUnlessCancelledAndPlayUntilPausedAndACancelledUploadIsNotSent() throws Exception {
		MessageGetSet m = row(true, "6");
		m.setMedia_name("50% off.txt");
		// Origin 1 before the download. The test later waits for the row's origin to become 0 to
		// know the download has ended.
		m.setOrigin(1);
		// ChatTest.upload puts the bytes on the server as friend and returns the URL that the row
		// downloads from.
		m.setMedia_url(ChatTest.upload(friend, "f.txt", "offer".getBytes()));
		// The id returned by the insert is used later to look the row up by message id.
		final long file = db.setInsertMessages(m);
		m = row(true, "3");
		m.setMedia_url(ChatTest.upload(friend, "a.amr", "audio".getBytes()));
		// Kept so the final check can find this row by its key id.
		final MessageGetSet cancelled = m;
		db.setInsertMessages(m);
		new File(Constants.local_audio_dir).mkdirs();
		Files.write(new File(Constants.local_audio_dir + "voice.amr").toPath(), "voice".getBytes());
		// Gives the media player a 10000 ms length for voice.amr, so playback has room to advance
		// in the checks below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.local_audio_dir + "voice.amr"),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		m = row(true, "3");
		m.setMedia_name("voice.amr");
		db.setInsertMessages(m);
		Files.write(new File(Constants.local_audio_dir + "mine.amr").toPath(), "mine".getBytes());
		m = row(false, "3");
		m.setMedia_name("mine.amr");
		m.setMedia_mime_type("audio/amr");
		// The rows are now: notices at 0 and 1, the file at 2, the audio with a URL at 3,
		// voice.amr at 4, and the user's own mine.amr at 5.
		db.setInsertMessages(m);
		final MUC_Chat[] shown = new MUC_Chat[1];
		// the user cancels the own audio's upload while it waits for the tasks before it, then a download
		List<Runnable> waiting = ChatTest.started(() -> {
			shown[0] = open();
			shown[0].list_chat.getAdapter().getView(5, null, shown[0].list_chat)
					.findViewById(R.id.btn_audio_cancel_upload).performClick();
			return null;
		});
		// The held tasks now run one after another on AsyncTask's serial executor, so each runs
		// after the clicks above, in the order it was queued.
		for (Runnable task : waiting)
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		MUC_Chat chat = shown[0];
		ListAdapter adapter = chat.list_chat.getAdapter();

		// Row 3's transfer is started and cancelled at once. Its media_name must still be null at
		// the end of the test.
		View audio = adapter.getView(3, null, chat.list_chat);
		audio.findViewById(R.id.btn_audio_upload).performClick();
		audio.findViewById(R.id.btn_audio_cancel_upload).performClick();

		adapter.getView(2, null, chat.list_chat).findViewById(R.id.btn_download_file).performClick();
		// The file row is done once its origin drops from 1 to 0. The file keeps its name, space
		// and "%" included, in local_files_dir.
		TestApp.waitFor(() -> db.getMessages_by_msg_id("" + file).getOrigin() == 0);
		assertArrayEquals("offer".getBytes(), Files.readAllBytes(new File(Constants.local_files_dir + "50% off.txt").toPath()));

		// play, the list binds the row again, and play pauses it
		audio = adapter.getView(4, null, chat.list_chat);
		// Idling the looper for 2 s advances the player, so the seek bar must pass 1000.
		audio.findViewById(R.id.btn_audio_play).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		SeekBar seek = (SeekBar) audio.findViewById(R.id.seek_audio_play);
		assertTrue(seek.getProgress() >= 1000);
		// Rebinding passes the same view as convertView, so the second click reaches the same row,
		// which must pause rather than restart.
		adapter.getView(4, audio, chat.list_chat);
		audio.findViewById(R.id.btn_audio_play).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		int paused = seek.getProgress();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The progress stays unchanged across two more idle seconds, which shows that playback
		// stopped.
		assertEquals(paused, seek.getProgress());

		// Drains the AsyncTask queue before the checks, so any transfer the cancels did not stop
		// has had its chance to finish.
		TestApp.finishAsyncTasks();
		Thread.sleep(1000); // time for a transfer that went on to end
		ShadowLooper.idleMainLooper();
		assertEquals(null, db.getMessages_by_key_id(cancelled.getKey_id()).getMedia_name());
		ChatTest.type(chat, "Done"); // reaches the other member after anything sent before
		// receive(1) returns at the first message with an ID. Had the cancelled own audio been
		// sent, it would arrive first under key "3", and the keys would not be "[null]".
		assertEquals("[null]", "" + receive(1).keySet());
	}

	/** Taps the group info's topic edit, types topic and confirms; returns the dialog. */
	static AlertDialog editTopic(ADV_Group_Info info, String topic) {
		// The returned dialog lets callers later check whether a further tap opened a new one.
		info.findViewById(R.id.btn_edit_topic).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(topic);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void groupInfoShowsTypeAndTopicAndAnEditedTopicReachesTheRoomAndItsMembers() throws Exception {
		MUC_Chat chat = open();
		shadowOf(chat).clickMenuItem(R.id.menu_group_info);
		// The group info screen is started with the room's jid as its extra.
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(room, intent.getStringExtra("jid"));
		ADV_Group_Info info = Robolectric.buildActivity(ADV_Group_Info.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// group_type "1" from setUp's room description is shown as "Broadcast group", and
		// group_topic as "Cricket".
		assertEquals("Broadcast group", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_type));
		assertEquals("Cricket", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_topic));

		AlertDialog dialog = editTopic(info, "Football");

		// The new topic reaches the other member as a plain message body, unlike chat text, which
		// needs DecryptMessage.
		assertEquals("Football", receive(1).get("null").getBody());
		// The edit also rewrites the room description's JSON, so the group_topic stored on the
		// server changes as well.
		assertTrue(MultiUserChatManager.getInstanceFor(other).getRoomInfo(room).getDescription()
				.contains("\"group_topic\":\"Football\""));
		assertEquals("Football", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_topic));

		// the user still speaks under the own nick: the next message is marked sent by its echo
		ChatTest.type(chat, "Who plays?");
		Message next = receive(1).get("null");
		// The sender is the room address with the user's bare-domain jid as the nick, the same
		// nick the user had before the topic edit.
		assertEquals(room + "/" + user + "@localhost", next.getFrom());
		// The row becomes status 2 once the room echoes the message back.
		TestApp.waitFor(() -> db.getMessages_by_key_id(next.getStanzaId()).getStatus() == 2);
	}

	@Test
	public void aTopicEditKeepsTheGroupsOptionsAndGroupInfoOpensWithoutAStoredTypeOrBinding() throws Exception {
		// a custom-option group, as setJoinRoom stores it
		NiftyApplication.getsharedpreferences().edit().putString(room + "_group_type", "4")
				.putString(room + "_group_question_options", "Bat,Ball").commit();
		// Here the group info opens straight from an intent carrying only the jid, without
		// MUC_Chat having been opened.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADV_Group_Info.class).putExtra("jid", room);
		ADV_Group_Info info = Robolectric.buildActivity(ADV_Group_Info.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = editTopic(info, "Football");
		assertEquals("Football", receive(1).get("null").getBody());
		// The rewritten description keeps the stored options under topic_option, alongside the new
		// topic.
		assertTrue(MultiUserChatManager.getInstanceFor(other).getRoomInfo(room).getDescription()
				.contains("\"topic_option\":\"Bat,Ball\""));

		// Removing the stored type and making the service unbindable undoes what startService
		// registered, for the second opening.
		NiftyApplication.getsharedpreferences().edit().remove(room + "_group_type").commit();
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), NiftyService.class));
		info = Robolectric.buildActivity(ADV_Group_Info.class, intent).setup().get();
		// With no stored group type, the screen shows the prompt text instead of a type name.
		assertEquals("Select group type", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_type));
		// a tap while the service is not bound opens no dialog
		info.findViewById(R.id.btn_edit_topic).performClick();
		// The latest dialog is still the one from the first edit, so the tap opened none.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
