package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

public class ChatStateListenerImpl implements ChatMessageListener {
	public ChatStateListenerImpl(NiftyService service, String uid) {
	}

	@Override
	public void processMessage(Chat chat, Message message) {
	}
}
