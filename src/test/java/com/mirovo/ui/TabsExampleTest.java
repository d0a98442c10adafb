/*
 * Checks the chats list in TabsExample, built from rows that setUp writes straight into the
 * database. One chat is with Ravi, whose last message is a received image at time 1000. The other
 * is the group "Trip", whose last message is the user's own text at time 2000 and which has a 7 px
 * PNG icon. Tests open the screen with setupActivity and read the ListView's children. They tap
 * rows, send broadcasts and use the toolbar menu. Each test instance draws fresh numbers, so its
 * jids do not meet rows from other instances.
 */
package com.mirovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.util.Constants;
import com.mirovo.util.NotificationHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TabsExampleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
	/**
	 * Ravi's jid is "91", a new number and the app's host suffix. setUp takes the part before "@"
	 * as the contact's number.
	 */
	private final String ravi = "91" + TestServers.newNumber() + NiftyApplication.getHost();
	private final String room = "trip" + TestServers.newNumber() + "@conference.localhost";
	private TabsExample activity;

	/** As the service leaves them: an older secret chat with Ravi ending in an unread image, a newer group ending in own text. */
	@Before
	public void setUp() throws Exception {
		TestApp.signIn("Asha");
		contact(ravi, ravi.split("@")[0], "Ravi");
		// From_me 1 with status 1 marks a received row, as row() does in the group test. Media
		// type "1" with no data is shown as "Image", at time 1000.
		int id = message(ravi, 1, 1, "1", null, 1000, 0);
		db.setInsertChat_list_chat(ravi, id, 0);
		contact(room, "", "Trip");
		// The group's list entry is created first and then pointed at its last message: from_me 0,
		// status 0, type "0", "hello all" at time 2000, is_sec_chat 1.
		db.setInsertChat_list(room, 0, "1");
		db.setUpdateChat_lits(room, message(room, 0, 0, "0", "hello all", 2000, 1));
		new File(NiftyApplication.PROFILE_PIC_DIR).mkdirs();
		// The icon file is named from the room's local part. Its 7 px width tells it apart from
		// the default avatar.
		try (FileOutputStream icon = new FileOutputStream(NiftyApplication.PROFILE_PIC_DIR + room.split("@")[0] + ".png")) {
			Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
		}
	}

	private void contact(String jid, String number, String name) {
		contactsGetSet c = new contactsGetSet();
		c.setJid(jid);
		c.setNumber(number);
		c.setDisplay_name(name);
		db.insertContacts(c);
	}

	/**
	 * Stores a message row and returns its database id, which the chat list entries point at.
	 */
	private int message(String jid, int fromMe, int status, String type, String data, long time, int secChat) {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(jid);
		m.setKey_from_me(fromMe);
		m.setStatus(status);
		m.setMedia_wa_type(type);
		m.setData(data);
		m.setTimestamp(time);
		m.setIs_sec_chat(secChat);
		return (int) db.setInsertMessages(m);
	}

	/**
	 * Keeps the activity in a field so that tests can read the intents it started.
	 */
	private ListView open() {
		activity = Robolectric.setupActivity(TabsExample.class);
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnTheChatsNewestFirstAndClearsTheMessageNotification() {
		// A pending conversation and a posted notification exist before the screen opens, so the
		// test can see both cleared when it does.
		NotificationHandler.Instance().addConversation(ravi);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(0, new Notification());

		ListView list = open();

		View group = list.getChildAt(0), chat = list.getChildAt(1);
		// The group at time 2000 is above Ravi's chat at time 1000. Its unseen count is empty,
		// while Ravi's unread image gives 1.
		assertEquals("Trip|hello all|", text(group, R.id.name) + "|" + text(group, R.id.last_message) + "|" + text(group, R.id.unseen_count));
		assertEquals(7, ((BitmapDrawable) ((ImageView) group.findViewById(R.id.avtarimg)).getDrawable()).getBitmap().getWidth());
		assertEquals("Ravi|Image|1", text(chat, R.id.name) + "|" + text(chat, R.id.last_message) + "|" + text(chat, R.id.unseen_count));
		// Ravi has no icon file, so his row shows the R.drawable.avtar resource.
		assertEquals(R.drawable.avtar, shadowOf(((ImageView) chat.findViewById(R.id.avtarimg)).getDrawable()).getCreatedFromResId());
		assertTrue(NotificationHandler.Instance().getConversation().isEmpty());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aTapOpensMucChatForAGroupAndChatForAOneToOneRow() {
		ListView list = open();

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent muc = shadowOf(activity).getNextStartedActivity();
		assertEquals(MUC_Chat.class.getName(), muc.getComponent().getClassName());
		assertEquals(room + "|Trip", muc.getStringExtra("jid") + "|" + muc.getStringExtra("name"));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		// The one-to-one intent also carries is_owner "1" and sets the IS_SECRET_CHAT flag.
		assertEquals(ravi + "|Ravi|1", chat.getStringExtra("jid") + "|" + chat.getStringExtra("name") + "|" + chat.getStringExtra("is_owner"));
		assertTrue(chat.getBooleanExtra("IS_SECRET_CHAT", false));
	}

	@Test
	public void theChatsReloadOnTheBroadcastsOfChangedRows() {
		ListView list = open();
		String[] actions = { "chat", "group_list", "Add_New_Contact", "Profile_Update", Constants.BROADCAST_UPDATE_GROUP_ICON };
		for (int i = 0; i < actions.length; i++) {
			// Before each broadcast one more chat list row is stored, so the count is the 2 rows
			// from setUp plus i + 1. For example, after "chat" (i = 0) it is 3.
			db.setInsertChat_list_chat("91" + TestServers.newNumber() + NiftyApplication.getHost(), 0, 1);
			app.sendBroadcast(new Intent(actions[i]));
			ShadowLooper.idleMainLooper();
			assertEquals(actions[i], 3 + i, list.getAdapter().getCount());
		}
	}

	@Test
	public void theMenuOpensSettings() {
		open();
		((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
		assertEquals(settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
