package com.mirovo.listeners;

import android.content.Intent;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;

import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;

/**
 * Message events on an own message (packetID = its key_id) set the tick the one-to-one adapter shows:
 * offline (stored by the server) 1, delivered 0, displayed -1 (read).
 */
public class MessageEventNooficationList implements MessageEventNotificationListener {
	NiftyService service;

	public MessageEventNooficationList(NiftyService service) {
		this.service = service;
	}

	@Override
	public void deliveredNotification(String from, String packetID) {
		setStatus(packetID, 0);
	}

	@Override
	public void displayedNotification(String from, String packetID) {
		setStatus(packetID, -1);
	}

	@Override
	public void composingNotification(String from, String packetID) {
	}

	@Override
	public void offlineNotification(String from, String packetID) {
		setStatus(packetID, 1);
	}

	@Override
	public void cancelledNotification(String from, String packetID) {
	}

	void setStatus(String key_id, int status) {
		setStatus(service, key_id, status);
	}

	/** Sets the tick of the own row with that key_id and has its conversation reloaded. */
	static void setStatus(NiftyService service, String key_id, int status) {
		DatabaseHelper dbadapter = NiftyApplication.getDatabaseAdapter();
		MessageGetSet msg = dbadapter.getMessages_by_key_id(key_id);
		if (msg == null || msg.getKey_from_me() != 0) {
			return;
		}
		dbadapter.setUpdateMessage_status(key_id, status);
		Intent intent = new Intent("chat");
		intent.putExtra("jid", msg.getKey_remote_jid());
		service.sendBroadcast(intent);
	}
}
