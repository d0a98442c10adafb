/*
 * Keeps five tables (login, contacts, messages, chat_list and group_members) and gives each its
 * own group of methods below. Rows come back through readContacts, readMessages and readChatList,
 * which map columns by position and close their cursor, while counts and maxima go through
 * longForQuery. contacts holds one row per jid and marks rooms with a NULL number. chat_list rows
 * point at their chat's newest message through msg_id: setInsertMessages returns a new _id and
 * getLastMsgid finds it later, for setInsertChat_list or setUpdateChat_lits to store, and
 * getAllChat_List joins on that link to order the list.
 */
package com.mirovo.database;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.mirovo.getset.Chat_list_GetSet;
import com.mirovo.getset.GroupParticipantGetSet;
import com.mirovo.getset.LoginGetSet;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;

/**
 * The app's one database. NiftyApplication holds the single instance; it is used from many
 * threads, so every public method is synchronized.
 * key_from_me 1 is a received row, 0 an own row; is_sec_chat 0 is a secret chat, 1 a normal one.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mirovo.db";
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
	 * when this one is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The query helpers use these names, but onCreate and the raw SQL strings repeat them as
	 * literals, so renaming a table means changing both.
	 */
	private static final String TABLE_LOGIN = "login";
	private static final String TABLE_CONTACTS = "contacts";
	private static final String TABLE_MESSAGES = "messages";
	private static final String TABLE_CHAT_LIST = "chat_list";
	private static final String TABLE_GROUP_MEMBERS = "group_members";

	/**
	 * The file is not opened here; the first getReadableDatabase or getWritableDatabase call opens
	 * it, and runs onCreate if the file is new.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// getLogin reads columns 1 to 7 in exactly this order, and column 0 is _id.
		db.execSQL("CREATE TABLE login (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, password TEXT,"
				+ " status TEXT, nifty_name TEXT, nifty_email TEXT, avatar BLOB, is_last_seen_enable INTEGER)");
		// One row per jid (a room is a row too): inserting a jid that is already there is ignored.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT NOT NULL UNIQUE,"
				+ " display_name TEXT, number TEXT, is_mirovo_user INTEGER, raw_contact_id TEXT, phone_label TEXT,"
				+ " phone_type TEXT, unseen_msg_count INTEGER, photo_ts BLOB, status TEXT, nifty_name TEXT,"
				+ " nifty_email TEXT, is_last_seen_enable INTEGER, is_in_contact_list INTEGER)");
		// The chat adapters read these rows by column index: keep the order (spares hold free indices).
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_remote_jid TEXT,"
				+ " key_from_me INTEGER, key_id TEXT, status INTEGER, needs_push INTEGER, data TEXT, timestamp INTEGER,"
				+ " media_url TEXT, media_mime_type TEXT, media_wa_type TEXT, media_size INTEGER, media_name TEXT,"
				+ " spare13 TEXT, latitude REAL, longitude REAL, spare16 TEXT, remote_resource TEXT,"
				+ " received_timestamp INTEGER, spare19 TEXT, spare20 TEXT, spare21 TEXT, row_data BLOB, spare23 TEXT,"
				+ " media_duration INTEGER, origin INTEGER, is_sec_chat INTEGER, self_des_time INTEGER, is_owner INTEGER)");
		// msg_id is the _id of the chat's last message; timestamp is the group creation time.
		db.execSQL("CREATE TABLE chat_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT NOT NULL, msg_id INTEGER,"
				+ " is_sec_chat INTEGER, timestamp TEXT)");
		// There is no unique key on gjid and jid, so adding a member twice leaves two rows, and
		// updateGroupMembers then changes both.
		db.execSQL("CREATE TABLE group_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, gjid TEXT, jid TEXT,"
				+ " admin INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---- login ----

	public synchronized ArrayList<LoginGetSet> getLogin() {
		ArrayList<LoginGetSet> list = new ArrayList<LoginGetSet>();
		// Ordered by _id. Because insertLogin clears the table before inserting, the list holds at
		// most one row, and it is empty after deleteLogin.
		Cursor c = getReadableDatabase().query(TABLE_LOGIN, null, null, null, null, null, "_id");
		while (c.moveToNext()) {
			LoginGetSet login = new LoginGetSet();
			login.setUserName(c.getString(1));
			login.setPassword(c.getString(2));
			login.setStatus(c.getString(3));
			login.setNifty_name(c.getString(4));
			login.setNifty_email(c.getString(5));
			login.setAvatar(c.getBlob(6));
			login.setIsLastSeenEnable(c.getInt(7));
			list.add(login);
		}
		c.close();
		return list;
	}

	/** Stores the account, replacing any earlier one (readers take getLogin().get(0)). */
	public synchronized void insertLogin(String userName, String password, String status, String nifty_name,
			String nifty_email, byte[] avatar, int isLastSeenEnable) {
		ContentValues cv = new ContentValues();
		cv.put("user_name", userName);
		cv.put("password", password);
		cv.put("status", status);
		cv.put("nifty_name", nifty_name);
		cv.put("nifty_email", nifty_email);
		cv.put("avatar", avatar);
		cv.put("is_last_seen_enable", isLastSeenEnable);
		// The delete and the insert run in one synchronized call, so no other call through this
		// helper can run between them.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_LOGIN, null, null);
		db.insert(TABLE_LOGIN, null, cv);
	}

	public synchronized void deleteLogin() {
		getWritableDatabase().delete(TABLE_LOGIN, null, null);
	}

	// ---- contacts ----

	/** Phone-book and app contacts by name; rooms (no number) are left out. */
	public synchronized ArrayList<contactsGetSet> getAllContacts() {
		// NOCASE makes the order case-insensitive, so bob sorts before Carl.
		return readContacts(getReadableDatabase().query(TABLE_CONTACTS, null, "number IS NOT NULL", null, null,
				null, "display_name COLLATE NOCASE"));
	}

	public synchronized ArrayList<contactsGetSet> getAllContacts_Fileter(String text) {
		// The pattern matches the text anywhere in the name: an finds both Anna and Dan. A percent
		// sign or underscore in text acts as a wildcard.
		return readContacts(getReadableDatabase().query(TABLE_CONTACTS, null,
				"number IS NOT NULL AND display_name LIKE ?", new String[] { "%" + text + "%" }, null, null,
				"display_name COLLATE NOCASE"));
	}

	public synchronized ArrayList<contactsGetSet> getContacts() {
		// Calling another synchronized method from here is allowed, because Java monitors are
		// reentrant.
		return getAllContacts();
	}

	public synchronized contactsGetSet getContact(String jid) {
		ArrayList<contactsGetSet> list = readContacts(getReadableDatabase().query(TABLE_CONTACTS, null, "jid=?",
				new String[] { jid }, null, null, null));
		// The jid column is unique, so the query yields at most one row.
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized String getDisplay_name(String jid) {
		contactsGetSet contact = getContact(jid);
		// Null both when there is no row and when the stored name is NULL.
		return contact == null ? null : contact.getDisplay_name();
	}

	/** Adds the contact unless its jid is stored already (that row stays as it is). */
	public synchronized void insertContacts(contactsGetSet contact) {
		ContentValues cv = new ContentValues();
		cv.put("jid", contact.getJid());
		cv.put("display_name", contact.getDisplay_name());
		// A room is stored with number "": kept as NULL, which marks it as a group (no phone number).
		cv.put("number", "".equals(contact.getNumber()) ? null : contact.getNumber());
		cv.put("is_mirovo_user", contact.getIs_mirovo_user());
		cv.put("raw_contact_id", contact.getRaw_contact_id());
		cv.put("phone_label", contact.getPhone_label());
		cv.put("phone_type", contact.getPhone_type());
		cv.put("unseen_msg_count", contact.getUnseen_msg_count());
		cv.put("photo_ts", contact.getPhoto_ts());
		cv.put("status", contact.getStatus());
		cv.put("nifty_name", contact.getNifty_name());
		cv.put("nifty_email", contact.getNifty_email());
		cv.put("is_last_seen_enable", contact.getIsLastSeenEnable());
		cv.put("is_in_contact_list", contact.getIsInContactList());
		// With CONFLICT_IGNORE, a duplicate jid or a null jid makes the insert return -1 without
		// raising an error, and this method drops that result.
		getWritableDatabase().insertWithOnConflict(TABLE_CONTACTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized boolean isjidExist(String jid) {
		return longForQuery("SELECT COUNT(*) FROM contacts WHERE jid=?", jid) > 0;
	}

	public synchronized boolean isMiroVoUser(String jid) {
		// Matches only when the flag is exactly 1.
		return longForQuery("SELECT COUNT(*) FROM contacts WHERE jid=? AND is_mirovo_user=1", jid) > 0;
	}

	public synchronized boolean isPhoneNoExist(String jid) {
		// Looks the value up as a jid, through the same query as isjidExist.
		return isjidExist(jid);
	}

	public synchronized void setDeleteContact(String jid) {
		getWritableDatabase().delete(TABLE_CONTACTS, "jid=?", new String[] { jid });
	}

	/**
	 * Writes a contact's vCard data (app user flag, status, photo, last-seen flag) and the other
	 * fields the caller has set; inserts the contact when its jid is not stored yet.
	 */
	public synchronized void setUpdate_Contact_List(contactsGetSet contact) {
		ContentValues cv = new ContentValues();
		// These four columns are always written, so a null or 0 on the object overwrites the
		// stored value; the optional fields below are written only when they are non-null.
		cv.put("is_mirovo_user", contact.getIs_mirovo_user());
		cv.put("status", contact.getStatus());
		cv.put("photo_ts", contact.getPhoto_ts());
		cv.put("is_last_seen_enable", contact.getIsLastSeenEnable());
		if (contact.getDisplay_name() != null)
			cv.put("display_name", contact.getDisplay_name());
		if (contact.getNumber() != null)
			cv.put("number", contact.getNumber());
		if (contact.getRaw_contact_id() != null)
			cv.put("raw_contact_id", contact.getRaw_contact_id());
		if (contact.getNifty_name() != null)
			cv.put("nifty_name", contact.getNifty_name());
		if (contact.getNifty_email() != null)
			cv.put("nifty_email", contact.getNifty_email());
		// update returns the number of rows changed. 0 means the jid is not stored, and the whole
		// object is then inserted instead.
		if (getWritableDatabase().update(TABLE_CONTACTS, cv, "jid=?", new String[] { contact.getJid() }) == 0)
			insertContacts(contact);
	}

	/** Writes the vCard fields of a stored contact; returns the number of rows changed. */
	public synchronized int setUpdateVcard(contactsGetSet contact) {
		ContentValues cv = new ContentValues();
		cv.put("status", contact.getStatus());
		cv.put("is_last_seen_enable", contact.getIsLastSeenEnable());
		cv.put("nifty_email", contact.getNifty_email());
		cv.put("nifty_name", contact.getNifty_name());
		cv.put("photo_ts", contact.getPhoto_ts());
		// Unlike setUpdate_Contact_List, nothing is inserted here: an unknown jid returns 0, and
		// null fields overwrite the stored ones.
		return getWritableDatabase().update(TABLE_CONTACTS, cv, "jid=?", new String[] { contact.getJid() });
	}

	public synchronized void setUpdateContact_onob(String jid, String name, String number) {
		ContentValues cv = new ContentValues();
		cv.put("display_name", name);
		// A null number stores NULL, which drops the contact out of getAllContacts in the same way
		// as a room.
		cv.put("number", number);
		getWritableDatabase().update(TABLE_CONTACTS, cv, "jid=?", new String[] { jid });
	}

	/** Stores the unread count on the contact row (one count per jid). */
	public synchronized void setUpdateContact_unseen_msg_chat(String jid, int unseen, int is_sec_chat) {
		ContentValues cv = new ContentValues();
		cv.put("unseen_msg_count", unseen);
		getWritableDatabase().update(TABLE_CONTACTS, cv, "jid=?", new String[] { jid });
	}

	/** A room's name is its contact row's display name. */
	public synchronized void setUpdateSubject(String jid, String subject) {
		ContentValues cv = new ContentValues();
		cv.put("display_name", subject);
		getWritableDatabase().update(TABLE_CONTACTS, cv, "jid=?", new String[] { jid });
	}

	// ---- messages ----

	/** Inserts the row and returns its _id. */
	public synchronized long setInsertMessages(MessageGetSet message) {
		ContentValues cv = new ContentValues();
		cv.put("key_remote_jid", message.getKey_remote_jid());
		cv.put("key_from_me", message.getKey_from_me());
		cv.put("key_id", message.getKey_id());
		cv.put("status", message.getStatus());
		cv.put("needs_push", message.getNeeds_push());
		cv.put("data", message.getData());
		cv.put("timestamp", message.getTimestamp());
		cv.put("media_url", message.getMedia_url());
		cv.put("media_mime_type", message.getMedia_mime_type());
		cv.put("media_wa_type", message.getMedia_wa_type());
		cv.put("media_size", message.getMedia_size());
		cv.put("media_name", message.getMedia_name());
		cv.put("latitude", message.getLatitude());
		cv.put("longitude", message.getLongitude());
		cv.put("remote_resource", message.getRemote_resource());
		cv.put("received_timestamp", message.getReceived_timestamp());
		cv.put("row_data", message.getRow_data());
		cv.put("media_duration", message.getMedia_duration());
		cv.put("origin", message.getOrigin());
		cv.put("is_sec_chat", message.getIs_sec_chat());
		cv.put("self_des_time", message.getSelf_des_time());
		cv.put("is_owner", message.getIs_owner());
		// Columns not put here, the spares and _id, get NULL or the next id. insert returns -1
		// when the row cannot be written.
		return getWritableDatabase().insert(TABLE_MESSAGES, null, cv);
	}

	/** The message with this _id, or null. */
	public synchronized MessageGetSet getMessages_by_msg_id(String id) {
		// id is the decimal _id, for example 17; the column's integer affinity lets the text
		// argument match.
		ArrayList<MessageGetSet> list = readMessages(getReadableDatabase().query(TABLE_MESSAGES, null, "_id=?",
				new String[] { id }, null, null, null));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The newest message with this key_id, or null (also for a null key_id). */
	public synchronized MessageGetSet getMessages_by_key_id(String key_id) {
		if (key_id == null)
			return null;
		// key_id has no unique constraint, so several rows may share one; sorting by _id
		// descending with limit 1 picks the one inserted last.
		ArrayList<MessageGetSet> list = readMessages(getReadableDatabase().query(TABLE_MESSAGES, null, "key_id=?",
				new String[] { key_id }, null, null, "_id DESC", "1"));
		return list.isEmpty() ? null : list.get(0);
	}

	/** Own rows (key_from_me 0) not sent yet (status 3), oldest first. */
	public synchronized ArrayList<MessageGetSet> getUnsendMessages() {
		// Oldest first, so the pending messages come out in the order they were stored.
		return readMessages(getReadableDatabase().query(TABLE_MESSAGES, null, "key_from_me=0 AND status=3", null,
				null, null, "_id"));
	}

	public synchronized void setDeleteMessages(String jid) {
		// Removes the jid's rows of both kinds, secret and normal.
		getWritableDatabase().delete(TABLE_MESSAGES, "key_remote_jid=?", new String[] { jid });
	}

	/** Deletes by key_id, the key getMessages_by_key_id reads the same value with. */
	public synchronized void setDeleteMessages_by_msgid(String key_id) {
		// There is no null check here: Android throws IllegalArgumentException when a selection
		// argument is null.
		getWritableDatabase().delete(TABLE_MESSAGES, "key_id=?", new String[] { key_id });
	}

	public synchronized int setUpdateMessage_status(String key_id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		// Returns how many rows carry that key_id, and 0 when none do.
		return getWritableDatabase().update(TABLE_MESSAGES, cv, "key_id=?", new String[] { key_id });
	}

	public synchronized void setUpdateMessage_need_push(String key_id, int needs_push) {
		ContentValues cv = new ContentValues();
		cv.put("needs_push", needs_push);
		getWritableDatabase().update(TABLE_MESSAGES, cv, "key_id=?", new String[] { key_id });
	}

	public synchronized int setUpdateMessage_Media_url(String id, String url) {
		ContentValues cv = new ContentValues();
		cv.put("media_url", url);
		return getWritableDatabase().update(TABLE_MESSAGES, cv, "_id=?", new String[] { id });
	}

	/** The downloads pass the key_id, the file download the _id: either matches. */
	public synchronized void setUpdateMessage_MediaName(String id, String name) {
		ContentValues cv = new ContentValues();
		cv.put("media_name", name);
		// With id 17, the update changes the row whose _id is 17 and also any row whose key_id is
		// the text 17.
		getWritableDatabase().update(TABLE_MESSAGES, cv, "key_id=? OR _id=?", new String[] { id, id });
	}

	public synchronized void setUpdateMessage_Origin(String id, int origin) {
		ContentValues cv = new ContentValues();
		cv.put("origin", origin);
		getWritableDatabase().update(TABLE_MESSAGES, cv, "_id=?", new String[] { id });
	}

	/** _id of the newest message of jid, 0 when there is none. */
	public synchronized int getLastMsgid(String jid) {
		// If the jid's rows have _id 3, 8 and 12, the result is 12.
		return (int) longForQuery("SELECT IFNULL(MAX(_id),0) FROM messages WHERE key_remote_jid=?", jid);
	}

	public synchronized int getLastMsgid_chat(String jid, int is_sec_chat) {
		return (int) longForQuery("SELECT IFNULL(MAX(_id),0) FROM messages WHERE key_remote_jid=? AND is_sec_chat=?",
				jid, is_sec_chat);
	}

	/** Received rows (key_from_me 1) still unread (status 1). */
	public synchronized int getunseen_msg(String jid, int is_sec_chat) {
		// The count covers only the given chat kind, so a jid's secret and normal chats are
		// counted separately.
		return (int) longForQuery("SELECT COUNT(*) FROM messages WHERE key_remote_jid=? AND is_sec_chat=?"
				+ " AND key_from_me=1 AND status=1", jid, is_sec_chat);
	}

	/** All message rows of a group conversation, every column in table order, oldest first. */
	public synchronized Cursor getMessagesCursor(String jid) {
		// The caller owns this cursor and must close it, and reads it after this method has
		// released the lock.
		return getReadableDatabase().query(TABLE_MESSAGES, null, "key_remote_jid=?", new String[] { jid }, null,
				null, "_id ASC");
	}

	/** The same for a one-to-one conversation, normal (1) or secret (0). */
	public synchronized Cursor getMessagesCursor_chat(String jid, int is_sec_chat) {
		return getReadableDatabase().query(TABLE_MESSAGES, null, "key_remote_jid=? AND is_sec_chat=?",
				new String[] { jid, "" + is_sec_chat }, null, null, "_id ASC");
	}

	// ---- chat list ----

	public synchronized boolean isExistinChatList(String jid) {
		// Counts rows of either chat kind.
		return longForQuery("SELECT COUNT(*) FROM chat_list WHERE jid=?", jid) > 0;
	}

	public synchronized boolean isExistinChatList_chat(String jid, int is_sec_chat) {
		return longForQuery("SELECT COUNT(*) FROM chat_list WHERE jid=? AND is_sec_chat=?", jid, is_sec_chat) > 0;
	}

	/** A group's row; timestamp is the group creation time. */
	public synchronized void setInsertChat_list(String jid, int msgId, String timestamp) {
		ContentValues cv = new ContentValues();
		cv.put("jid", jid);
		cv.put("msg_id", msgId);
		// Group rows are always written as normal chats, kind 1.
		cv.put("is_sec_chat", 1);
		cv.put("timestamp", timestamp);
		getWritableDatabase().insert(TABLE_CHAT_LIST, null, cv);
	}

	public synchronized void setInsertChat_list_chat(String jid, int msgId, int is_sec_chat) {
		ContentValues cv = new ContentValues();
		cv.put("jid", jid);
		cv.put("msg_id", msgId);
		cv.put("is_sec_chat", is_sec_chat);
		// No timestamp is put, so the column stays NULL for one-to-one rows.
		getWritableDatabase().insert(TABLE_CHAT_LIST, null, cv);
	}

	public synchronized void setUpdateChat_lits(String jid, int msgId) {
		ContentValues cv = new ContentValues();
		cv.put("msg_id", msgId);
		// Changes every chat_list row of the jid, whatever its kind.
		getWritableDatabase().update(TABLE_CHAT_LIST, cv, "jid=?", new String[] { jid });
	}

	public synchronized void setUpdateChat_lits_chat(String jid, int msgId, int is_sec_chat) {
		ContentValues cv = new ContentValues();
		cv.put("msg_id", msgId);
		// Changes only the row of the given chat kind.
		getWritableDatabase().update(TABLE_CHAT_LIST, cv, "jid=? AND is_sec_chat=?",
				new String[] { jid, "" + is_sec_chat });
	}

	public synchronized void setDeleteChatList(String jid) {
		// Removes the rows of both kinds for the jid.
		getWritableDatabase().delete(TABLE_CHAT_LIST, "jid=?", new String[] { jid });
	}

	public synchronized Chat_list_GetSet getChat_List(String jid) {
		// When a jid has rows of both kinds, the one inserted first is returned.
		ArrayList<Chat_list_GetSet> list = readChatList(getReadableDatabase().rawQuery(
				"SELECT jid, msg_id, is_sec_chat, timestamp FROM chat_list WHERE jid=? ORDER BY _id",
				new String[] { jid }));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The chat-list rows, the one with the newest last message first; rows without a message last. */
	public synchronized ArrayList<Chat_list_GetSet> getAllChat_List() {
		// The LEFT JOIN keeps rows whose msg_id matches no message, such as msg_id 0. Their
		// m.timestamp is NULL, which SQLite sorts lowest, so those rows come last. For example, A
		// at 200, B at 500 and C with msg_id 0 come out as B, A, C; ties fall back to the newest
		// chat_list row first.
		return readChatList(getReadableDatabase().rawQuery("SELECT c.jid, c.msg_id, c.is_sec_chat, c.timestamp"
				+ " FROM chat_list c LEFT JOIN messages m ON m._id = c.msg_id ORDER BY m.timestamp DESC, c._id DESC",
				null));
	}

	// ---- group members ----

	public synchronized void addGroupMembers(GroupParticipantGetSet member) {
		ContentValues cv = new ContentValues();
		cv.put("gjid", member.getGjid());
		cv.put("jid", member.getJid());
		cv.put("admin", member.getAdmin());
		// No duplicate check is made; see the note on the group_members table.
		getWritableDatabase().insert(TABLE_GROUP_MEMBERS, null, cv);
	}

	public synchronized int updateGroupMembers(String gjid, String jid, int admin) {
		ContentValues cv = new ContentValues();
		cv.put("admin", admin);
		// Returns 0 when the member is not stored; no row is added in that case.
		return getWritableDatabase().update(TABLE_GROUP_MEMBERS, cv, "gjid=? AND jid=?", new String[] { gjid, jid });
	}

	public synchronized void deleteGroup(String gjid) {
		// Only the member rows go. The group's chat_list row, its messages and its contacts row
		// are left as they are.
		getWritableDatabase().delete(TABLE_GROUP_MEMBERS, "gjid=?", new String[] { gjid });
	}

	// ---- reading rows ----

	/** One number from a query; a null value binds as NULL and so matches no row. */
	private long longForQuery(String sql, Object... args) {
		// The statement's placeholders are numbered from 1, which is why the loop binds at i + 1.
		SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
		try {
			for (int i = 0; i < args.length; i++)
				DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
			// Reads the first column of the first row. COUNT and IFNULL(MAX) always return exactly
			// one row, so the no-row exception cannot arise with these queries.
			return statement.simpleQueryForLong();
		} finally {
			// The finally block closes the statement even when binding or the query throws.
			statement.close();
		}
	}

	/**
	 * Positions follow the contacts CREATE TABLE, with 0 as _id, so this only fits queries that
	 * select all columns. The cursor is closed before returning.
	 */
	private static ArrayList<contactsGetSet> readContacts(Cursor c) {
		ArrayList<contactsGetSet> list = new ArrayList<contactsGetSet>();
		while (c.moveToNext()) {
			contactsGetSet contact = new contactsGetSet();
			contact.setJid(c.getString(1));
			contact.setDisplay_name(c.getString(2));
			contact.setNumber(c.getString(3));
			contact.setIs_mirovo_user(c.getInt(4));
			contact.setRaw_contact_id(c.getString(5));
			contact.setPhone_label(c.getString(6));
			contact.setPhone_type(c.getString(7));
			contact.setUnseen_msg_count(c.getInt(8));
			contact.setPhoto_ts(c.getBlob(9));
			contact.setStatus(c.getString(10));
			contact.setNifty_name(c.getString(11));
			contact.setNifty_email(c.getString(12));
			contact.setIsLastSeenEnable(c.getInt(13));
			contact.setIsInContactList(c.getInt(14));
			list.add(contact);
		}
		c.close();
		return list;
	}

	/**
	 * The spare columns 13, 16, 19 to 21 and 23 are skipped; every other index matches its column
	 * in the messages CREATE TABLE.
	 */
	private static ArrayList<MessageGetSet> readMessages(Cursor c) {
		ArrayList<MessageGetSet> list = new ArrayList<MessageGetSet>();
		while (c.moveToNext()) {
			MessageGetSet message = new MessageGetSet();
			message.set_id(c.getInt(0));
			message.setKey_remote_jid(c.getString(1));
			message.setKey_from_me(c.getInt(2));
			message.setKey_id(c.getString(3));
			message.setStatus(c.getInt(4));
			message.setNeeds_push(c.getInt(5));
			message.setData(c.getString(6));
			message.setTimestamp(c.getLong(7));
			message.setMedia_url(c.getString(8));
			message.setMedia_mime_type(c.getString(9));
			message.setMedia_wa_type(c.getString(10));
			message.setMedia_size(c.getInt(11));
			message.setMedia_name(c.getString(12));
			message.setLatitude(c.getDouble(14));
			message.setLongitude(c.getDouble(15));
			message.setRemote_resource(c.getString(17));
			message.setReceived_timestamp(c.getLong(18));
			message.setRow_data(c.getBlob(22));
			message.setMedia_duration(c.getLong(24));
			message.setOrigin(c.getInt(25));
			message.setIs_sec_chat(c.getInt(26));
			message.setSelf_des_time(c.getInt(27));
			message.setIs_owner(c.getInt(28));
			list.add(message);
		}
		c.close();
		return list;
	}

	/**
	 * Positions follow the SELECT lists in getChat_List and getAllChat_List (jid, msg_id,
	 * is_sec_chat, timestamp), not the table order, so those lists must keep this order.
	 */
	private static ArrayList<Chat_list_GetSet> readChatList(Cursor c) {
		ArrayList<Chat_list_GetSet> list = new ArrayList<Chat_list_GetSet>();
		while (c.moveToNext()) {
			Chat_list_GetSet chat = new Chat_list_GetSet();
			chat.setJid(c.getString(0));
			chat.setMsg_id(c.getInt(1));
			chat.setIs_sec_chat(c.getInt(2));
			chat.setTimestamp(c.getString(3));
			list.add(chat);
		}
		c.close();
		return list;
	}
}
