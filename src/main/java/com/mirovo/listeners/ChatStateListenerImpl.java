package com.mirovo.listeners;

import android.content.Intent;
import android.util.Base64;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.Utils;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.util.XmppStringUtils;

/**
 * Stores an incoming one-to-one message as a received row (key_from_me 1, status 1 unread), updates
 * the unread count and chat list, broadcasts "chat" and raises the notification.
 */
public class ChatStateListenerImpl implements ChatMessageListener {
	NiftyService service;
	String uid;
	DatabaseHelper dbadapter;

	public ChatStateListenerImpl(NiftyService service, String uid) {
		this.service = service;
		this.uid = uid;
		this.dbadapter = NiftyApplication.getDatabaseAdapter();
	}

	@Override
	public void processMessage(Chat chat, Message message) {
		// The app sends type chat; a room's invitation (type normal, with a body) is no chat message
		if (message.getType() != Message.Type.chat) {
			return;
		}
		// Receipts and event notifications carry neither a body nor properties
		if (message.getBody() == null && JivePropertiesManager.getPropertiesNames(message).isEmpty()) {
			return;
		}
		String from = XmppStringUtils.parseBareJid(message.getFrom());
		if (NiftyApplication.getBlocked_user().contains(from)) {
			return;
		}
		// A message sent again (a resend after a lost receipt) is stored once, by its stanza id
		if (dbadapter.getMessages_by_key_id(message.getStanzaId()) != null) {
			return;
		}
		MessageGetSet msg = getRow(message, from, getProperty(message, "media_type"));
		if (getProperty(message, "is_sec_chat") != null) {
			msg.setIs_sec_chat(Integer.parseInt(getProperty(message, "is_sec_chat")));
		}
		if (getProperty(message, "self_desc_time") != null) {
			msg.setSelf_des_time(Integer.parseInt(getProperty(message, "self_desc_time")));
		}
		if (getProperty(message, "is_owner") != null) {
			msg.setIs_owner(Integer.parseInt(getProperty(message, "is_owner")));
		}
		if (!dbadapter.isjidExist(from)) {
			// The notification reads the contact row: it is there before Add_New_Contact fills in the vCard
			contactsGetSet contact = new contactsGetSet();
			contact.setJid(from);
			contact.setNumber(from.split("@")[0]);
			contact.setDisplay_name(from.split("@")[0]);
			contact.setIs_mirovo_user(1);
			dbadapter.insertContacts(contact);
			service.Add_New_Contact(from);
		}
		dbadapter.setInsertMessages(msg);

		int unseen_msg = dbadapter.getunseen_msg(from, msg.getIs_sec_chat());
		int msg_id = dbadapter.getLastMsgid_chat(from, msg.getIs_sec_chat());
		dbadapter.setUpdateContact_unseen_msg_chat(from, unseen_msg, msg.getIs_sec_chat());
		if (dbadapter.isExistinChatList_chat(from, msg.getIs_sec_chat())) {
			dbadapter.setUpdateChat_lits_chat(from, msg_id, msg.getIs_sec_chat());
		} else {
			dbadapter.setInsertChat_list_chat(from, msg_id, msg.getIs_sec_chat());
		}

		Intent intent = new Intent("chat");
		intent.putExtra("jid", from);
		service.sendBroadcast(intent);
		service.issueNotification(from, msg.getKey_id());
	}

	/** A Jive property as text (values come as Integer, String, Long or Double), null when absent. */
	static String getProperty(Message message, String name) {
		Object value = JivePropertiesManager.getProperty(message, name);
		return value == null ? null : String.valueOf(value);
	}

	/** The received row the chat adapters read: key_id the stanza id, body decrypted, media fields from the properties. */
	static MessageGetSet getRow(Message message, String jid, String type) {
		MessageGetSet msg = new MessageGetSet();
		msg.setKey_remote_jid(jid);
		msg.setKey_from_me(1);
		msg.setKey_id(message.getStanzaId());
		msg.setStatus(1);
		msg.setNeeds_push(1);
		msg.setData(Utils.DecryptMessage(message.getBody()));
		msg.setTimestamp(System.currentTimeMillis());
		msg.setReceived_timestamp(System.currentTimeMillis());
		msg.setMedia_wa_type(type == null ? "0" : type);
		msg.setMedia_url(getProperty(message, "path"));
		msg.setMedia_mime_type(getProperty(message, "mime_type"));
		msg.setMedia_name(getProperty(message, "media_name"));
		if (getProperty(message, "media_size") != null) {
			msg.setMedia_size(Integer.parseInt(getProperty(message, "media_size")));
		}
		if (getProperty(message, "media_duration") != null) {
			msg.setMedia_duration(Long.parseLong(getProperty(message, "media_duration")));
		}
		if (getProperty(message, "lat") != null) {
			msg.setLatitude(Double.parseDouble(getProperty(message, "lat")));
			msg.setLongitude(Double.parseDouble(getProperty(message, "lon")));
		}
		if (getProperty(message, "thumb_image") != null) {
			msg.setRow_data(Base64.decode(getProperty(message, "thumb_image"), Base64.DEFAULT));
		}
		// A received file shows its download button while origin is 1
		if (msg.getMedia_wa_type().equals("6")) {
			msg.setOrigin(1);
		}
		msg.setIs_sec_chat(1);
		return msg;
	}
}
