/*
 * Exercises DatabaseHelper directly on Robolectric's SQLite. It covers one contact row per jid,
 * which own rows count as unsent, unread counts and chat list order, and the column positions of
 * the chat cursor. Messages come from a helper that derives each key id from its timestamp.
 */
package com.mirovo.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

import com.mirovo.getset.Chat_list_GetSet;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * Built on Robolectric's application for each test instance and released by close() after each
	 * test.
	 */
	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		db.close();
	}

	private static contactsGetSet contact(String jid, String number, int user) {
		contactsGetSet c = new contactsGetSet();
		c.setJid(jid);
		c.setDisplay_name(jid);
		c.setNumber(number);
		c.setIs_mirovo_user(user);
		return c;
	}

	/**
	 * Inserts a message with key id "k" plus time, so timestamps must differ within a test, and
	 * returns the row id. In these tests key_from_me 1 marks a received row and 0 an own one, and
	 * is_sec_chat 1 a normal row and 0 a secret one.
	 */
	private long message(String jid, int fromMe, int status, int isSec, long time) {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid(jid);
		m.setKey_from_me(fromMe);
		m.setKey_id("k" + time);
		m.setStatus(status);
		m.setNeeds_push(1);
		m.setMedia_wa_type("0");
		m.setIs_sec_chat(isSec);
		m.setTimestamp(time);
		return db.setInsertMessages(m);
	}

	@Test
	public void contactsKeepOneRowPerJid() {
		// Contact_server: every phone contact inserted unchecked, then app users deleted and re-inserted
		db.insertContacts(contact("911@localhost", "911", 0));
		// The same jid inserted twice still yields a single contact.
		db.insertContacts(contact("911@localhost", "911", 0));
		assertEquals(1, db.getAllContacts().size());
		contactsGetSet user = db.getContact("911@localhost");
		user.setIs_mirovo_user(1);
		// Deleting and then re-inserting is how an existing entry becomes an app user;
		// isMiroVoUser then reports true for it.
		db.setDeleteContact(user.getJid());
		db.insertContacts(user);
		// a room is a contacts row without a phone number, kept out of the contacts tab
		db.insertContacts(contact("room@conference.localhost", "", 1));

		assertEquals(1, db.getAllContacts().size());
		assertTrue(db.isMiroVoUser("911@localhost"));
		// The room inserted with an empty number reads back with a null number, and an unknown jid
		// gives null rather than an empty contact.
		assertNull(db.getContact("room@conference.localhost").getNumber());
		assertNull(db.getContact("912@localhost"));
	}

	@Test
	public void unsentMessagesAreOwnRowsWithStatus3() {
		message("team@localhost", 1, 1, 1, 10); // welcome row: received, unread, needs_push 1
		message("911@localhost", 0, 0, 1, 11);
		long own = message("911@localhost", 0, 3, 1, 12);

		// Only the own row with status 3 counts as unsent. The received welcome row and the own
		// row with status 0 are left out, so the list holds exactly the row id returned for status
		// 3.
		ArrayList<MessageGetSet> unsent = db.getUnsendMessages();
		assertEquals(1, unsent.size());
		assertEquals(own, unsent.get(0).get_id());
		// A null key id gives null, not an exception.
		assertNull(db.getMessages_by_key_id(null));
	}

	@Test
	public void unreadCountsAndChatList() {
		db.insertContacts(contact("911@localhost", "911", 1));
		message("911@localhost", 1, 1, 1, 10);
		message("911@localhost", 1, 1, 1, 11);
		message("911@localhost", 1, 0, 1, 12); // read
		message("911@localhost", 1, 1, 0, 13); // secret chat
		message("911@localhost", 0, 1, 1, 14); // own
		// Of the five rows, only the two received, unread (status 1), normal-chat rows are
		// counted. The read row, the secret-chat row and the own row are not, so the stored unseen
		// count is 2.
		db.setUpdateContact_unseen_msg_chat("911@localhost", db.getunseen_msg("911@localhost", 1), 1);
		assertEquals(2, db.getContact("911@localhost").getUnseen_msg_count());

		// The contact's entry points at its last normal-chat message. The room gets an entry with
		// timestamp "1500", which reads back unchanged, and the contact's entry is listed first.
		db.setInsertChat_list_chat("911@localhost", db.getLastMsgid_chat("911@localhost", 1), 1);
		db.setInsertChat_list("room@conference.localhost", 0, "1500");
		assertEquals("1500", db.getChat_List("room@conference.localhost").getTimestamp());
		assertEquals("911@localhost", db.getAllChat_List().get(0).getJid());

		// Once an own room message at time 20 becomes the room's last message, the room's entry
		// moves ahead of the contact's.
		message("room@conference.localhost", 0, 0, 1, 20);
		db.setUpdateChat_lits("room@conference.localhost", db.getLastMsgid("room@conference.localhost"));
		ArrayList<Chat_list_GetSet> list = db.getAllChat_List();
		assertEquals("room@conference.localhost", list.get(0).getJid());
		assertEquals("911@localhost", list.get(1).getJid());
	}

	@Test
	public void chatCursorHoldsFieldsAtAdapterIndices() {
		MessageGetSet m = new MessageGetSet();
		m.setKey_remote_jid("911@localhost");
		m.setKey_from_me(1);
		m.setKey_id("k1");
		m.setStatus(2);
		m.setData("hi");
		m.setTimestamp(1234L);
		m.setMedia_wa_type("3");
		m.setMedia_name("a.amr");
		m.setRemote_resource("912@localhost");
		m.setRow_data(new byte[] { 7 });
		m.setMedia_duration(5000L);
		m.setIs_sec_chat(0);
		m.setSelf_des_time(60);
		long id = db.setInsertMessages(m);
		message("911@localhost", 0, 0, 1, 5); // normal chat: not in the secret chat's cursor

		// With 0 the cursor selects the jid's secret-chat rows, so only the row inserted with
		// is_sec_chat 0 comes back.
		Cursor c = db.getMessagesCursor_chat("911@localhost", 0);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(id, c.getLong(0));
		assertEquals("_id", c.getColumnName(0));
		assertEquals("911@localhost", c.getString(1));
		assertEquals(1, c.getInt(2));
		assertEquals("k1", c.getString(3));
		assertEquals(2, c.getInt(4));
		assertEquals("hi", c.getString(6));
		assertEquals(1234L, c.getLong(7));
		assertEquals(3, c.getInt(10));
		assertEquals("a.amr", c.getString(12));
		assertEquals("912@localhost", c.getString(17));
		assertArrayEquals(new byte[] { 7 }, c.getBlob(22));
		assertEquals(5000L, c.getLong(24));
		assertEquals(60, c.getInt(27));
		c.close();
	}
}
