package com.mirovo.listeners;

import android.content.Intent;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.service.NiftyService;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * A delivery receipt: the own message (receiptId = its key_id) reached the target, status 0.
 */
public class RecieptRecievedListenersImpl implements ReceiptReceivedListener {
	NiftyService service;
	DatabaseHelper dbadapter;

	public RecieptRecievedListenersImpl(NiftyService service) {
		this.service = service;
		this.dbadapter = NiftyApplication.getDatabaseAdapter();
	}

	@Override
	public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
		MessageGetSet msg = dbadapter.getMessages_by_key_id(receiptId);
		if (msg == null || msg.getKey_from_me() != 0) {
			return;
		}
		dbadapter.setUpdateMessage_status(receiptId, 0);
		Intent intent = new Intent("chat");
		intent.putExtra("jid", msg.getKey_remote_jid());
		service.sendBroadcast(intent);
	}
}
