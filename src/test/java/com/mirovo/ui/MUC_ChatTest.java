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
import android.net.Uri;
import android.widget.EditText;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Utils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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

@RunWith(RobolectricTestRunner.class)
public class MUC_ChatTest {
	String user, friend, room;
	XMPPTCPConnection other;
	MultiUserChat group;
	DatabaseHelper db = NiftyApplication.getDatabaseAdapter();

	/** The other party creates a group and makes the app's user an owner; the app joins it. */
	@Before
	public void setUp() throws Exception {
		user = TestApp.signIn("Asha");
		friend = TestApp.newAccount("Ravi");
		NiftyService service = TestApp.startService();
		other = TestServers.login(friend, TestApp.PASSWORD);
		room = "g" + friend + "@conference.localhost";
		group = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(room);
		group.create(friend + "@localhost");
		Form form = group.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", "Friends");
		form.setAnswer("muc#roomconfig_roomdesc", "{\"data\":{\"group_admin\":\"" + friend
				+ "@localhost\",\"group_type\":\"1\",\"group_topic\":\"Cricket\",\"timestamp\":\"1\"}}");
		group.sendConfigurationForm(form);
		group.grantOwnership(user + "@localhost");
		service.setJoinRoom(room);
	}

	@After
	public void tearDown() {
		other.disconnect();
		TestApp.stopService();
	}

	MUC_Chat open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MUC_Chat.class);
		intent.putExtra("jid", room).putExtra("name", "Friends");
		final MUC_Chat chat = Robolectric.buildActivity(MUC_Chat.class, intent).setup().get();
		TestApp.waitFor(() -> chat.adapter != null);
		return chat;
	}

	static String text(MUC_Chat chat, int position, int id) {
		return ChatTest.text(chat.list_chat.getAdapter().getView(position, null, chat.list_chat), id);
	}

	/** Waits for n group messages with property ID at the other member, keyed by their media_type. */
	Map<String, Message> receive(final int n) throws Exception {
		final Map<String, Message> got = new HashMap<String, Message>();
		TestApp.waitFor(() -> {
			Message m = group.pollMessage();
			if (m != null && JivePropertiesManager.getProperty(m, "ID") != null)
				got.put("" + JivePropertiesManager.getProperty(m, "media_type"), m);
			return got.size() == n;
		});
		return got;
	}

	MessageGetSet received(String type, String data) {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(room);
		m.setKey_from_me(1);
		m.setKey_id("" + System.nanoTime());
		m.setStatus(1);
		m.setTimestamp(System.currentTimeMillis());
		m.setMedia_wa_type(type);
		m.setData(data);
		m.setRemote_resource(friend + "@localhost");
		db.setInsertMessages(m);
		return m;
	}

	@Test
	public void groupConversationShowsMembersMessagesAndNoticesAndSendsToTheRoom() throws Exception {
		MessageGetSet hi = received("0", "Hi all");
		received("10", "Trip");
		MUC_Chat chat = open();

		// the notices setJoinRoom stored, then the member's message and notice
		assertEquals(4, chat.list_chat.getCount());
		assertEquals(friend + " created group \"Friends\"", text(chat, 0, R.id.txt_notice));
		assertEquals(friend + " added you", text(chat, 1, R.id.txt_notice));
		assertEquals(friend, text(chat, 2, R.id.username));
		assertEquals("Hi all", text(chat, 2, R.id.txt_msg));
		assertEquals(friend + " changed the subject to \"Trip\"", text(chat, 3, R.id.txt_notice));
		assertEquals(0, db.getMessages_by_key_id(hi.getKey_id()).getStatus());

		ChatTest.type(chat, "Hello group");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Files.write(photo.toPath(), ChatTest.png());
		shadowOf(chat).clickMenuItem(R.id.menu_attach);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));

		Map<String, Message> got = receive(2);
		Message text = got.get("null");
		assertEquals("Hello group", Utils.DecryptMessage(text.getBody()));
		assertEquals(5, JivePropertiesManager.getProperty(text, "ID"));
		MessageGetSet own = db.getMessages_by_key_id(text.getStanzaId());
		assertEquals(user + "@localhost", own.getRemote_resource());
		assertEquals("Hello group", text(chat, 4, R.id.txt_msg));
		assertArrayEquals(ChatTest.png(), new URL("" + JivePropertiesManager.getProperty(got.get("1"), "path"))
				.openStream().readAllBytes());
	}

	@Test
	public void groupInfoShowsTypeAndTopicAndAnEditedTopicReachesTheRoomAndItsMembers() throws Exception {
		MUC_Chat chat = open();
		shadowOf(chat).clickMenuItem(R.id.menu_group_info);
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(room, intent.getStringExtra("jid"));
		ADV_Group_Info info = Robolectric.buildActivity(ADV_Group_Info.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Broadcast group", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_type));
		assertEquals("Cricket", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_topic));

		info.findViewById(R.id.btn_edit_topic).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Football");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("Football", receive(1).get("null").getBody());
		assertTrue(MultiUserChatManager.getInstanceFor(other).getRoomInfo(room).getDescription()
				.contains("\"group_topic\":\"Football\""));
		assertEquals("Football", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_topic));

		// the user still speaks under the own nick: the next message is marked sent by its echo
		ChatTest.type(chat, "Who plays?");
		Message next = receive(1).get("null");
		assertEquals(room + "/" + user + "@localhost", next.getFrom());
		TestApp.waitFor(() -> db.getMessages_by_key_id(next.getStanzaId()).getStatus() == 2);
	}

	@Test
	public void aTopicEditKeepsTheGroupsOptionsAndGroupInfoOpensWithoutAStoredTypeOrBinding() throws Exception {
		// a custom-option group, as setJoinRoom stores it
		NiftyApplication.getsharedpreferences().edit().putString(room + "_group_type", "4")
				.putString(room + "_group_question_options", "Bat,Ball").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADV_Group_Info.class).putExtra("jid", room);
		ADV_Group_Info info = Robolectric.buildActivity(ADV_Group_Info.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		info.findViewById(R.id.btn_edit_topic).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Football");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Football", receive(1).get("null").getBody());
		assertTrue(MultiUserChatManager.getInstanceFor(other).getRoomInfo(room).getDescription()
				.contains("\"topic_option\":\"Bat,Ball\""));

		NiftyApplication.getsharedpreferences().edit().remove(room + "_group_type").commit();
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), NiftyService.class));
		info = Robolectric.buildActivity(ADV_Group_Info.class, intent).setup().get();
		assertEquals("Select group type", ChatTest.text(info.getWindow().getDecorView(), R.id.txt_group_type));
		// a tap while the service is not bound opens no dialog
		info.findViewById(R.id.btn_edit_topic).performClick();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
