/*
 * Attaches one shared ChatStateListenerImpl, built once from the service and uid, as the message
 * listener of every chat Smack creates, whether local or remote; getMessageListener returns that
 * same instance.
 */
package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;

public class ChatManagerListenerImpl implements ChatManagerListener {
	String uid;

	NiftyService service;
	ChatStateListenerImpl mChatStateListenerImpl;
		
	public ChatManagerListenerImpl(NiftyService service,String uid) {
		this.service = service;	
		this.uid=uid;
		mChatStateListenerImpl=new ChatStateListenerImpl(service,uid);
	}

	@Override
	public void chatCreated(final Chat chat,final boolean createdLocally) {

		// One shared instance, so every chat reports to the same listener.
		chat.addMessageListener(mChatStateListenerImpl);
	}
	
    public ChatStateListenerImpl getMessageListener()
    {
    	return mChatStateListenerImpl;
    }

}
