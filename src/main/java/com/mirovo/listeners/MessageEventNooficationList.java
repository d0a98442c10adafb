package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;

public class MessageEventNooficationList implements MessageEventNotificationListener {
	public MessageEventNooficationList(NiftyService service) {
	}

	@Override
	public void deliveredNotification(String from, String packetID) {
	}

	@Override
	public void displayedNotification(String from, String packetID) {
	}

	@Override
	public void composingNotification(String from, String packetID) {
	}

	@Override
	public void offlineNotification(String from, String packetID) {
	}

	@Override
	public void cancelledNotification(String from, String packetID) {
	}
}
