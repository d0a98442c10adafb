/*
 * Runs NiftyService against the test XMPP server, with plain Smack clients as the other parties.
 * Checks what the app's listeners make of arriving stanzas: message rows, contacts, chat list
 * entries, broadcasts, notifications, blocking, group invitations and topics, and resending of
 * unsent rows. Each test signs a user in, logs the others in through login(), starts the service
 * and then waits with TestApp.waitFor while the main looper runs. Stanzas carry Jive properties,
 * built by message() and groupMessage().
 */
package com.mirovo.listeners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.mirovo.TestApp;
import com.mirovo.TestServers;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.Chat_list_GetSet;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Constants;
import com.mirovo.util.Utils;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The listeners as NiftyService registers them, with plain Smack clients as the other parties. */
@RunWith(RobolectricTestRunner.class)
public class ListenersTest {
	/**
	 * Domain suffix that turns a user id into a bare jid.
	 */
	static final String HOST = "@localhost";
	/**
	 * The application's database, which the service writes and the tests read.
	 */
	DatabaseHelper db = NiftyApplication.getDatabaseAdapter();
	List<XMPPTCPConnection> others = new ArrayList<XMPPTCPConnection>();

	@After
	public void tearDown() {
		// tearDown stops the service first, because presence from the other parties would start
		// vCard loads.
		TestApp.stopService(); // the other parties go after the app: their presence would start vCard loads
		for (XMPPTCPConnection c : others)
			c.disconnect();
	}

	/**
	 * Logs a party in and records its connection so tearDown disconnects it after the service has
	 * stopped.
	 */
	XMPPTCPConnection login(String user) throws Exception {
		XMPPTCPConnection c = TestServers.login(user, TestApp.PASSWORD);
		others.add(c);
		return c;
	}

	@Test
	public void oneToOneMessagesBecomeRowsOnceWithChatListContactAndNotification() throws Exception {
		String user = TestApp.signIn("Asha");
		String friend = TestApp.newAccount("Kiran");
		XMPPTCPConnection other = login(friend);
		TestApp.startService();
		String jid = friend + HOST;
		String to = user + HOST;
		byte[] thumb = { 1, 2, 3 };

		// Four stanzas: a secret-chat text with self-destruct time 5, a plain text, a delivery
		// receipt for the plain text, and an image whose thumbnail travels as a Base64 property.
		// Text bodies go through Utils.EncryptMessage and read back decrypted.
		other.sendStanza(message(to, "s" + friend, Utils.EncryptMessage("secret"), "media_type", 0, "is_sec_chat", 0,
				"self_desc_time", 5, "is_owner", 0));
		other.sendStanza(message(to, "t" + friend, Utils.EncryptMessage("hello"), "media_type", 0));
		Message receipt = message(to, "r" + friend, null);
		receipt.addExtension(new DeliveryReceipt("t" + friend));
		other.sendStanza(receipt);
		other.sendStanza(message(to, "m" + friend, "", "media_type", "1", "path", "http://localhost:8085/uploads/a.jpg",
				"mime_type", "image/jpeg", "thumb_image", android.util.Base64.encodeToString(thumb, 0),
				"media_duration", 0L, "media_size", 2500));
		// one "chat" broadcast a message, the receipt makes none
		TestApp.waitFor(() -> broadcasts("chat", jid) == 3 && "Kiran".equals(db.getContact(jid).getNifty_name()));
		// A single chat listener on the service's connection keeps each message to one row.
		assertEquals(1, ChatManager.getInstanceFor(NiftyService.connection).getChatListeners().size());

		MessageGetSet text = db.getMessages_by_key_id("t" + friend);
		assertEquals("hello", text.getData());
		assertEquals(jid, text.getKey_remote_jid());
		assertEquals(1, text.getKey_from_me());
		// Received rows are stored with key_from_me 1 and status 1, the unread state that the
		// unseen count counts.
		assertEquals(1, text.getStatus());
		MessageGetSet media = db.getMessages_by_key_id("m" + friend);
		assertEquals("1", media.getMedia_wa_type());
		assertEquals("http://localhost:8085/uploads/a.jpg", media.getMedia_url());
		assertEquals("image/jpeg", media.getMedia_mime_type());
		assertArrayEquals(thumb, media.getRow_data());
		assertEquals(2500, media.getMedia_size());
		assertNull(media.getMedia_name()); // the adapter offers the download
		MessageGetSet secret = db.getMessages_by_key_id("s" + friend);
		// The secret message keeps is_sec_chat 0 and its self-destruct time. The two cursors below
		// then split the three rows into two normal rows and one secret row.
		assertEquals(0, secret.getIs_sec_chat());
		assertEquals(5, secret.getSelf_des_time());
		assertEquals(2, count(db.getMessagesCursor_chat(jid, 1)));
		assertEquals(1, count(db.getMessagesCursor_chat(jid, 0)));
		// Two unread: the text and the image; the secret-chat row is not counted.
		assertEquals(2, db.getContact(jid).getUnseen_msg_count());
		// The chat list's first entry points at the image, the last message stored, and a
		// secret-chat entry exists as well.
		Chat_list_GetSet first = db.getAllChat_List().get(0);
		assertEquals(jid, first.getJid());
		assertEquals(media.get_id(), first.getMsg_id());
		assertTrue(db.isExistinChatList_chat(jid, 0));
		assertEquals(1, notifications());
	}

	@Test
	public void aChangedPrivacyListBlocksTheSender() throws Exception {
		String user = TestApp.signIn("Asha");
		String blocked = TestApp.newAccount("Spam");
		String friend = TestApp.newAccount("Kiran");
		XMPPTCPConnection self = login(user);
		XMPPTCPConnection spam = login(blocked);
		XMPPTCPConnection other = login(friend);
		TestApp.startService();

		// The user's own second client writes a privacy list, named after the user id, that denies
		// the spam account. The service stores the blocked jid both in memory and in preferences.
		PrivacyListManager.getInstanceFor(self).createPrivacyList(user,
				Arrays.asList(new PrivacyItem(PrivacyItem.Type.jid, blocked + HOST, false, 1)));
		TestApp.waitFor(() -> NiftyApplication.getBlocked_user().contains(blocked + HOST));
		assertEquals(blocked + HOST, NiftyApplication.getsharedpreferences().getString(Constants.BLOCKED_USERS, ""));

		spam.sendStanza(message(user + HOST, "x" + blocked, "buy", "media_type", 0));
		PingManager.getInstanceFor(spam).pingMyServer(); // the server has routed it before the next one
		// The friend's message is sent after the spam one has been routed, so once the friend's
		// row is stored, a spam row would exist too had it not been blocked.
		other.sendStanza(message(user + HOST, "y" + friend, "hi", "media_type", 0));
		TestApp.waitFor(() -> db.getMessages_by_key_id("y" + friend) != null);
		assertNull(db.getMessages_by_key_id("x" + blocked));
	}

	@Test
	public void aNewRosterEntryBecomesAContactAndItsPresenceReloadsTheVCard() throws Exception {
		String user = TestApp.signIn("Asha");
		String friend = TestApp.newAccount("Kiran");
		XMPPTCPConnection other = login(friend);
		TestApp.startService();

		// The friend adds the user to its roster. The app must insert the friend as a contact,
		// load its vCard name and broadcast Profile_Update for it.
		Roster.getInstanceFor(other).createEntry(user + HOST, "Asha", null);
		TestApp.waitFor(() -> db.isjidExist(friend + HOST) && "Kiran".equals(db.getContact(friend + HOST).getNifty_name())
				&& broadcasts("Profile_Update", friend + HOST) > 0);
	}

	@Test
	public void anInvitationStoresTheGroupAndMembersMessagesArrive() throws Exception {
		String user = TestApp.signIn("Asha");
		String admin = TestApp.newAccount("Ravi");
		XMPPTCPConnection other = login(admin);
		NiftyService service = TestApp.startService();
		// room() returns only after the app has joined and the group is in the chat list.
		MultiUserChat muc = room(other, user);
		String room = muc.getRoom();

		// The group's contact row takes the room name from the configuration form and has no
		// number.
		contactsGetSet group = db.getContact(room);
		assertEquals("Friends", group.getDisplay_name());
		assertNull(group.getNumber());
		// Ordering by admin puts the inviting admin first of the two members.
		Cursor members = db.getReadableDatabase().rawQuery("SELECT jid FROM group_members WHERE gjid=? ORDER BY admin DESC",
				new String[] { room });
		assertEquals(2, members.getCount());
		members.moveToFirst();
		assertEquals(admin + HOST, members.getString(0));
		// The topic comes from GROUP_TOPIC in the room's JSON description and is stored under the
		// room jid + "_group_question".
		assertEquals("Weekend", NiftyApplication.getsharedpreferences().getString(room + "_group_question", null));
		// After the join, the room holds two rows, with message types 9 and 7.
		assertEquals("9,7", types(room));
		// Joining also bookmarks the room on the service's connection.
		assertTrue(bookmarked(service, room));

		// A member's message is stored as received, with the sender's bare jid as remote resource
		// and decrypted text. It becomes the chat list's message, with one chat broadcast and one
		// notification.
		muc.sendMessage(groupMessage(room, "g" + admin, Utils.EncryptMessage("hi all"), "ID", 5, "media_wa_type", "0"));
		TestApp.waitFor(() -> db.getMessages_by_key_id("g" + admin) != null && notifications() == 1);
		MessageGetSet msg = db.getMessages_by_key_id("g" + admin);
		assertEquals("hi all", msg.getData());
		assertEquals(admin + HOST, msg.getRemote_resource());
		assertEquals(1, msg.getKey_from_me());
		assertEquals(msg.get_id(), db.getChat_List(room).getMsg_id());
		assertEquals(1, broadcasts("chat", room));
	}

	@Test
	public void topicAndSubjectChangesReachTheGroupAndARejoinAddsNothing() throws Exception {
		String user = TestApp.signIn("Asha");
		String admin = TestApp.newAccount("Ravi");
		XMPPTCPConnection other = login(admin);
		// groups bookmarked before: one on a server not reachable now, one the server no longer has
		String away = "g1@conference.nohost.invalid", gone = "g" + TestServers.newNumber() + "@conference.localhost";
		// Bookmarks are saved from the user's own second client before the service starts, each
		// with a contact row like the one setJoinRoom stores.
		BookmarkManager bookmarks = BookmarkManager.getBookmarkManager(login(user));
		for (String g : new String[] { away, gone }) {
			bookmarks.addBookmarkedConference(g, g, true, "", null);
			db.insertContacts(group(g));
		}
		NiftyService service = TestApp.startService();
		// On start, the group on the unreachable server keeps its bookmark and its row, while the
		// group the server no longer has loses both.
		assertTrue(bookmarked(service, away) && db.isjidExist(away));
		assertFalse(bookmarked(service, gone) || db.isjidExist(gone));
		MultiUserChat muc = room(other, user);
		String room = muc.getRoom();

		muc.sendMessage(groupMessage(room, "a" + admin, "New topic", "ID", 7));
		// The message with ID 7 replaces the stored topic with its body.
		TestApp.waitFor(() -> "New topic".equals(NiftyApplication.getsharedpreferences().getString(room + "_group_question", null)));
		muc.changeSubject("Family");
		// The room subject becomes the group's display name.
		TestApp.waitFor(() -> "Family".equals(db.getDisplay_name(room)));
		muc.sendMessage(groupMessage(room, "b" + admin, "one", "ID", 5));
		TestApp.waitFor(() -> db.getMessages_by_key_id("b" + admin) != null);

		service.Re_connecting_groups(); // rejoins with the history since the bookmark and the subject again
		muc.sendMessage(groupMessage(room, "c" + admin, "two", "ID", 5));
		TestApp.waitFor(() -> db.getMessages_by_key_id("c" + admin) != null);
		assertTrue(bookmarked(service, away) && db.isjidExist(away));
		// The rejoin replays history and the subject, yet the room holds only five rows: no
		// earlier row is stored twice.
		assertEquals("9,7,10,0,0", types(room));
		Cursor c = db.getMessagesCursor(room);
		c.moveToPosition(2);
		// The third row holds the subject "Family" in its data column and the admin as remote
		// resource.
		assertEquals("Family", c.getString(6));
		assertEquals(admin + HOST, c.getString(17));
	}

	@Test
	public void unsentMessagesAreResentAfterLoginAndReconnectingAndTicksFollow() throws Exception {
		String user = TestApp.signIn("Asha");
		String online = TestApp.newAccount("Kiran");
		String offline = TestApp.newAccount("Meera");
		String admin = TestApp.newAccount("Ravi");
		XMPPTCPConnection kiran = login(online);
		// Kiran answers every message with a receipt, which moves an own row to status 0. Meera
		// never logs in, so her row stops at status 1.
		DeliveryReceiptManager.getInstanceFor(kiran).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
		XMPPTCPConnection ravi = login(admin);
		contact(online);
		own("g" + TestServers.newNumber() + "@conference.localhost", "a" + online); // to a group removed since
		own(online + HOST, "b" + online); // left unsent before the app was closed
		// A contact card row (type 5) and an uploaded file row (type 6, with its URL) must be
		// resent with their media properties.
		MessageGetSet card = unsent(online + HOST, "c" + online);
		card.setMedia_wa_type("5");
		card.setMedia_name("Kiran");
		db.setInsertMessages(card);
		MessageGetSet file = unsent(online + HOST, "f" + online); // uploaded, its message not sent
		file.setMedia_wa_type("6");
		file.setMedia_name("notes.txt");
		file.setMedia_url("http://localhost:8085/notes.txt");
		db.setInsertMessages(file);
		// Collectors are created before the service starts, so the stanzas resent right after
		// login are not missed.
		PacketCollector early = kiran.createPacketCollector(new StanzaIdFilter("b" + online));
		PacketCollector earlyCard = kiran.createPacketCollector(new StanzaIdFilter("c" + online));
		PacketCollector earlyFile = kiran.createPacketCollector(new StanzaIdFilter("f" + online));
		TestApp.startService();
		// Status 0 comes from Kiran's receipt, so the row was resent and delivered.
		TestApp.waitFor(() -> db.getMessages_by_key_id("b" + online).getStatus() == 0);
		assertEquals("text to b" + online, Utils.DecryptMessage(((Message) early.nextResult(1000)).getBody()));
		assertEquals("Kiran", JivePropertiesManager.getProperty(earlyCard.nextResult(10000), "media_name"));
		Message sentFile = earlyFile.nextResult(10000);
		assertEquals("6", JivePropertiesManager.getProperty(sentFile, "media_type"));
		assertEquals("http://localhost:8085/notes.txt", JivePropertiesManager.getProperty(sentFile, "path"));
		// The group is made after the first resend, so its pending row is left for the resend
		// after reconnecting.
		String room = room(ravi, user).getRoom();
		contact(offline);
		own(online + HOST, "k" + online);
		own(offline + HOST, "k" + offline);
		own(room, "k" + admin);
		PacketCollector toKiran = kiran.createPacketCollector(new StanzaIdFilter("k" + online));
		PacketCollector toRoom = ravi.createPacketCollector(new StanzaIdFilter("k" + admin));

		// The socket is closed through reflection rather than disconnect(), so the connection
		// breaks and Smack's reconnection runs.
		Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		TestApp.finishAsyncTasks(); // as a cut off vCard load would hold the resend
		((Socket) socket.get(NiftyService.connection)).close(); // the network drops
		// after the reconnection delay (10 s) the rows are resent in their order
		TestApp.waitFor(() -> db.getMessages_by_key_id("k" + online).getStatus() == 0); // receipt: target
		TestApp.waitFor(() -> db.getMessages_by_key_id("k" + offline).getStatus() == 1 // offline event: server
				&& db.getMessages_by_key_id("k" + admin).getStatus() == 2); // the room's echo: server
		assertEquals("text to k" + online, Utils.DecryptMessage(((Message) toKiran.nextResult(1000)).getBody()));
		assertEquals("text to k" + admin, Utils.DecryptMessage(((Message) toRoom.nextResult(1000)).getBody()));
	}

	/** The other party makes a group as the app's group creation would, makes the user an owner and invites it. */
	MultiUserChat room(XMPPTCPConnection admin, String user) throws Exception {
		// A fresh room jid per call, so tests and runs do not share rooms.
		String room = "g" + TestServers.newNumber() + "@conference.localhost";
		String adminJid = admin.getUser().split("/")[0];
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(admin).getMultiUserChat(room);
		muc.create(adminJid);
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", "Friends");
		// The description is JSON under "data", holding the admin, group type, topic and
		// timestamp; the invitation test finds the topic "Weekend" stored.
		form.setAnswer("muc#roomconfig_roomdesc", new JSONObject().put("data", new JSONObject()
				.put(Constants.GROUP_ADMIN, adminJid).put(Constants.GROUP_TYPE, "1")
				.put(Constants.GROUP_TOPIC, "Weekend").put(Constants.TIMESTAMP, "1")).toString());
		muc.sendConfigurationForm(form);
		muc.grantOwnership(user + HOST);
		muc.invite(user + HOST, "join");
		// Waits until the app has joined: the room is in the chat list and points at a stored
		// message.
		TestApp.waitFor(() -> db.isExistinChatList(room) && db.getChat_List(room).getMsg_id() > 0);
		return muc;
	}

	/**
	 * properties are name/value pairs: each even position holds a name, followed by its value, so
	 * an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Message message(String to, String id, String body, Object... properties) {
		Message m = new Message(to, Message.Type.chat);
		m.setStanzaId(id);
		m.setBody(body);
		for (int i = 0; i < properties.length; i += 2)
			JivePropertiesManager.addProperty(m, (String) properties[i], properties[i + 1]);
		return m;
	}

	static Message groupMessage(String room, String id, String body, Object... properties) {
		Message m = message(room, id, body, properties);
		m.setType(Message.Type.groupchat);
		return m;
	}

	/**
	 * Fetches the bookmarks from the server over the service's connection and matches the room jid
	 * exactly.
	 */
	static boolean bookmarked(NiftyService service, String room) throws Exception {
		for (BookmarkedConference conf : BookmarkManager.getBookmarkManager(service.getConnection()).getBookmarkedConferences())
			if (conf.getJid().equals(room))
				return true;
		return false;
	}

	/** A group's contact row as setJoinRoom stores it. */
	static contactsGetSet group(String room) {
		contactsGetSet group = new contactsGetSet();
		group.setJid(room);
		// An empty number, as DatabaseHelperTest shows for rooms, reads back as null.
		group.setNumber("");
		group.setIs_mirovo_user(1);
		return group;
	}

	void contact(String user) {
		contactsGetSet contact = new contactsGetSet();
		contact.setJid(user + HOST);
		contact.setNumber(user);
		contact.setDisplay_name(user);
		contact.setIs_mirovo_user(1);
		db.insertContacts(contact);
	}

	/** An own text row as the chat screens store it while offline. */
	void own(String jid, String key) {
		db.setInsertMessages(unsent(jid, key));
	}

	/**
	 * Status 3 and needs_push 1 make the row count as unsent, as DatabaseHelperTest checks. The
	 * remote resource is the signed-in user's jid.
	 */
	MessageGetSet unsent(String jid, String key) {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(jid);
		m.setKey_id(key);
		m.setStatus(3);
		m.setNeeds_push(1);
		m.setData("text to " + key);
		m.setMedia_wa_type("0");
		m.setIs_sec_chat(1);
		m.setRemote_resource(NiftyApplication.getjid());
		return m;
	}

	/**
	 * Joins column 10 (media type) of the room's rows in cursor order, giving for example "9,7"; a
	 * room with no rows gives "".
	 */
	String types(String room) {
		Cursor c = db.getMessagesCursor(room);
		String s = "";
		while (c.moveToNext())
			s += (s.isEmpty() ? "" : ",") + c.getString(10);
		return s;
	}

	/**
	 * Closes the cursor after reading its count.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Counts the broadcasts Robolectric recorded during the test with this action and this jid
	 * extra.
	 */
	static int broadcasts(String action, String jid) {
		int n = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()) && jid.equals(intent.getStringExtra("jid")))
				n++;
		return n;
	}

	/**
	 * Number of notifications currently posted, read from Robolectric's NotificationManager
	 * shadow.
	 */
	static int notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().size();
	}
}
