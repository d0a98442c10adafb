/*
 * One process-wide instance, created lazily, holds a conversation list, inbox lines and a counter;
 * they accumulate until clear resets all three together.
 */
package com.mirovo.util;

import com.mirovo.getset.Notification_GetSet;

import java.util.ArrayList;

/**
 * Collects the messages of the one message notification: the distinct conversations, a message
 * counter and the inbox lines. A conversation screen clears it when it opens.
 */
public class NotificationHandler {
	private static NotificationHandler instance;
	private ArrayList<String> conversations = new ArrayList<String>();
	private ArrayList<String> inbox_messages = new ArrayList<String>();
	private int counter = 0;

	public static synchronized NotificationHandler Instance() {
		if (instance == null)
			instance = new NotificationHandler();
		return instance;
	}

	public synchronized void addConversation(String jid) {
		// Each jid is kept once, so the list's size counts distinct conversations even when
		// several messages come from one.
		if (!conversations.contains(jid))
			conversations.add(jid);
	}

	public ArrayList<String> getConversation() {
		return conversations;
	}

	public synchronized void addCounter() {
		counter++;
	}

	public int getCounter() {
		return counter;
	}

	public synchronized void addNotificationMessages(Notification_GetSet notification) {
		// Group lines read "sender @ group: message" and other lines read "sender: message".
		if (notification.is_group)
			inbox_messages.add(notification.name + " @ " + notification.group_name + ": "
					+ notification.message);
		else
			inbox_messages.add(notification.name + ": " + notification.message);
	}

	/**
	 * Both getters return the live lists, not copies, so callers see later additions and the
	 * effect of clear.
	 */
	public ArrayList<String> getInboxMessages() {
		return inbox_messages;
	}

	public synchronized void clear() {
		conversations.clear();
		inbox_messages.clear();
		counter = 0;
	}
}
