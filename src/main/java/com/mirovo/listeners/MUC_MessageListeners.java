package com.mirovo.listeners;

import android.content.Context;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class MUC_MessageListeners implements MessageListener {
	public MUC_MessageListeners(Context context, NiftyService service) {
	}

	@Override
	public void processMessage(Message message) {
	}
}
