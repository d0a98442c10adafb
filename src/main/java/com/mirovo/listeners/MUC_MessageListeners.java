/*
 * Handles group messages as two branches picked by the ID property. For 7 the body is stored as
 * the room's question and nothing else happens; any ID other than 5 is ignored. For 5 the stored
 * row with the stanza id decides what happens. An echo of the user's own message only changes
 * status. A message already stored is skipped. A new one is built by ChatStateListenerImpl.getRow,
 * which marks it is_sec_chat 1. It is then counted as unread, put on the chat list, broadcast and
 * notified.
 */
package com.mirovo.listeners;

import android.content.Context;
import android.content.Intent;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;

import java.util.Date;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;

/**
 * Group messages (from room/nick, the nick being the sender's bare jid): ID 5 content becomes a received
 * row, the echo of an own message marks it sent (2), ID 7 carries a new topic.
 */
public class MUC_MessageListeners implements MessageListener {
	Context context;
	NiftyService service;
	DatabaseHelper dbadapter;

	public MUC_MessageListeners(Context context, NiftyService service) {
		this.context = context;
		this.service = service;
		this.dbadapter = NiftyApplication.getDatabaseAdapter();
	}

	@Override
	public void processMessage(Message message) {
		String room = XmppStringUtils.parseBareJid(message.getFrom());
		String sender = XmppStringUtils.parseResource(message.getFrom());
		// Compared as "7".equals(id) and "5".equals(id), so a message with no ID property is null
		// and reaches the return below without an exception.
		String id = ChatStateListenerImpl.getProperty(message, "ID");
		if ("7".equals(id)) {
			NiftyApplication.getsharedpreferences_Editor().putString(room + "_group_question", message.getBody()).commit();
			return;
		}
		if (!"5".equals(id)) {
			return;
		}
		MessageGetSet row = dbadapter.getMessages_by_key_id(message.getStanzaId());
		// An own message is recognised when the nick equals getUserID() and getHost() joined as
		// they stand. Only a stored row still at status 3 moves to 2, so a second echo of the same
		// message changes nothing and broadcasts nothing.
		if (sender.equals(NiftyApplication.getUserID() + NiftyApplication.getHost())) {
			if (row != null && row.getStatus() == 3) {
				dbadapter.setUpdateMessage_status(row.getKey_id(), 2);
				sendBroadcast("chat", room);
			}
			return;
		}
		// Rooms are rejoined with history: a message stored already stays as it is
		if (row != null) {
			return;
		}
		// Either property name is accepted; when both are missing, getRow stores the type "0".
		String type = ChatStateListenerImpl.getProperty(message, "media_wa_type");
		if (type == null) {
			type = ChatStateListenerImpl.getProperty(message, "media_type");
		}
		// key_remote_jid is the room, so the whole group shares one conversation; the sending
		// member is kept in remote_resource.
		MessageGetSet msg = ChatStateListenerImpl.getRow(message, room, type);
		msg.setRemote_resource(sender);
		dbadapter.setInsertMessages(msg);

		// The unread count is read and written with is_sec_chat 1, the flag getRow sets on every
		// received row.
		dbadapter.setUpdateContact_unseen_msg_chat(room, dbadapter.getunseen_msg(room, 1), 1);
		int msg_id = dbadapter.getLastMsgid(room);
		if (dbadapter.isExistinChatList(room)) {
			dbadapter.setUpdateChat_lits(room, msg_id);
		} else {
			// A room that is new to the chat list gets the current time in milliseconds as a
			// decimal string.
			dbadapter.setInsertChat_list(room, msg_id, "" + new Date().getTime());
		}
		sendBroadcast("chat", room);
		sendBroadcast("group_list", room);
		service.issueNotification_Room(msg.getKey_id());
	}

	/**
	 * These broadcasts go through the Context passed in, not through the service.
	 */
	void sendBroadcast(String action, String jid) {
		Intent intent = new Intent(action);
		intent.putExtra("jid", jid);
		context.sendBroadcast(intent);
	}
}
