package com.mirovo.listeners;

import com.mirovo.service.NiftyService;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * A delivery receipt: the own message (receiptId = its key_id) reached the target, status 0.
 */
public class RecieptRecievedListenersImpl implements ReceiptReceivedListener {
	NiftyService service;

	public RecieptRecievedListenersImpl(NiftyService service) {
		this.service = service;
	}

	@Override
	public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
		MessageEventNooficationList.setStatus(service, receiptId, 0);
	}
}
